/*
 * Singleton click listener that dismisses its dialog no matter which button index was pressed.
 */
package app.jalnetec.tunnellight.activities

import android.content.DialogInterface

object RestoredHoldedAccountDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

}
