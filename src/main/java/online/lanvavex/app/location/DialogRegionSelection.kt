/*
 * A dialog fragment that shows a quoted message with OK and Cancel buttons. Each button reports to
 * a delegate and then dismisses the dialog. The companion factory is the only code that sets the
 * message, the button texts and the delegate, and it stores them straight on the instance's
 * fields. If the fragment is created any other way, onCreateView finds no delegate and dismisses
 * at once. The inflated view is kept in customView and reused on later onCreateView calls.
 */
package online.lanvavex.app.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import online.lanvavex.app.R
import online.lanvavex.app.widgets.DialogAndroidAlert

class DialogRegionSelection : DialogFragment() {

    private lateinit var delegateAndroidDialog: DialogAndroidAlert.DelegateDialogAndroid
    private var customView: View? = null

    private var msg: String? = null
    private var textOk: String = ""
    private var textCancel: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no delegate the buttons would have nothing to call, so the dialog closes and no
        // view is returned.
        if (!::delegateAndroidDialog.isInitialized) {
            dismiss()
            return null
        }
        // The view is inflated and wired only once. Later calls reuse it, so the message and texts
        // set at that time stay in place.
        if (this.customView == null) {
            customView = inflater.inflate(R.layout.dialog_region_selection, container, false)
            val buttonOk = this.customView!!.findViewById<TextView>(R.id.dialog_ok)
            val buttonCancel = this.customView!!.findViewById<TextView>(R.id.dialog_cancel)

            val textViewMessage = this.customView!!.findViewById<TextView>(R.id.dialog_message_2)

            textViewMessage.text = "\"${msg}\""
            buttonOk.text = textOk
            buttonCancel.text = textCancel
            buttonOk.setOnClickListener {
                // The delegate is set, since a dialog not built through getDialogAlertAndroid
                // dismisses itself above. The callback runs before the dialog is dismissed.
                this.delegateAndroidDialog.onSuccess()
                this.dismiss()
            }
            // Cancel follows the same order as OK: the delegate's onCancel runs first, then the
            // dialog is dismissed.
            buttonCancel.setOnClickListener {
                this.delegateAndroidDialog.onCancel()
                this.dismiss()
            }
        }
        (this.customView!!.parent as? ViewGroup)?.removeView(this.customView)
        return this.customView!!
    }

    companion object {
        /**
         * The caller must still show the returned fragment.
         */
        fun getDialogAlertAndroid(
            message: String?,
            text_ok: String,
            text_cancel: String,
            delegate: DialogAndroidAlert.DelegateDialogAndroid
        ): DialogRegionSelection {
            val dialogRegionSelection = DialogRegionSelection()
            dialogRegionSelection.msg = message
            dialogRegionSelection.textOk = text_ok
            dialogRegionSelection.textCancel = text_cancel
            dialogRegionSelection.delegateAndroidDialog = delegate

            return dialogRegionSelection
        }
    }
}
