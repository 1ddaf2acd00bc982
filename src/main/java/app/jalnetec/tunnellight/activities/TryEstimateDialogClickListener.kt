/*
 * Dialog click listener object that takes a nullable DialogInterface and a button index.
 */
package app.jalnetec.tunnellight.activities

import android.content.DialogInterface

object TryEstimateDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {

    }

}
