/*
 * Dialog fragment that inflates its layout over a transparent window background and forwards taps
 * on the OK button to the caller's onOkClicked callback. The dialog does not dismiss itself on
 * that tap.
 */
package online.lanvavex.app.presentation.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import online.lanvavex.app.Activities.LanvaVexDialogFragment
import online.lanvavex.app.R

class AttachedCardDialog : LanvaVexDialogFragment() {

    /**
     * While this is null, tapping OK does nothing.
     */
    var onOkClicked: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The non-null assertion throws when the fragment is shown embedded instead of as a
        // dialog, since dialog is null then.
        dialog!!.window!!.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return inflater.inflate(R.layout.dialog_attached_card, container, false).apply {
            findViewById<Button>(R.id.btnOk).setOnClickListener {
                onOkClicked?.invoke()
            }
        }
    }
}
