/*
 * Dialog button handler that closes the clicked dialog, whatever the button id.
 */
package online.lanvavex.app.presentation.activity

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, id: Int) {
        di.dismiss()
    }
}
