/*
 * Dialog click listener that dismisses its dialog for any button index.
 */
package app.jalnetec.tunnellight.activities

import android.content.DialogInterface

object HoldedAccountDismissListener: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

}
