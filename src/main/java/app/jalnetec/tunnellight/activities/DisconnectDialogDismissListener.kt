/*
 * Shared dialog dismiss listener object, usable wherever an OnDismissListener is needed.
 */
package app.jalnetec.tunnellight.activities

import android.content.DialogInterface

object DisconnectDialogDismissListener : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {

    }

}
