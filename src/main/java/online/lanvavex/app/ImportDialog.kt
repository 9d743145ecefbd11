/*
 * Shows a full-screen, untitled dialog that cannot be cancelled, with the given text as its
 * subtitle and two buttons that close it and report the choice to a handler. The companion show
 * method has to be the entry point, because it fills the lateinit handler and text fields that
 * onCreateView reads. Each button dismisses the dialog before it calls onAccept or onFail.
 */
package online.lanvavex.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import online.lanvavex.app.Activities.LanvaVexDialogFragment

class ImportDialog : LanvaVexDialogFragment() {
    private lateinit var delegate: InspectConditionHandler
    private lateinit var idTitle: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the system rebuilds this fragment through its no-argument constructor, neither
        // field is set, so the dialog closes itself instead of throwing on an uninitialized
        // lateinit read.
        if (!::delegate.isInitialized || !::idTitle.isInitialized) {
            dismiss()
            return null
        }
        val rootView = inflater.inflate(R.layout.dialog_after_verefication_code, container, false)
        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT

            dialog.window!!.setLayout(width, height)
            val window = dialog.window
            val layoutParams = window!!.attributes
            // With no dimming and a transparent window background, all of the visuals come from
            // the inflated layout.
            layoutParams.dimAmount = 0.0f
            window.attributes = layoutParams
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        }

        val boldifyButtonText = { button: TextView ->
            button.setTypeface(button.typeface, Typeface.BOLD)
        }

        val buttonOk = rootView.findViewById<Button>(R.id.buttonInspectOk)
        boldifyButtonText(buttonOk)
        // The dialog is dismissed before the handler runs, so a handler that opens another dialog
        // finds this one already closing.
        buttonOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@ImportDialog.dismiss()
                delegate.onAccept()
            }
        })
        val buttonFail = rootView.findViewById<Button>(R.id.buttonInspectFail)
        boldifyButtonText(buttonFail)
        buttonFail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@ImportDialog.dismiss()
                delegate.onFail()
            }
        })

        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)
        subtitle.text = idTitle

        return rootView
    }

    /**
     * Applies the full-screen window size again on every resume, in addition to the setting made
     * in onCreateView.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog!!.window
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setLayout(width, height)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    interface InspectConditionHandler {
        fun onAccept()
        fun onFail()
    }

    companion object {
        fun show(fragmentManager: FragmentManager, delegate: ImportDialog.InspectConditionHandler, title: String):
                ImportDialog {
            val result = ImportDialog()
            result.delegate = delegate
            // Fragment show commits its transaction asynchronously, so idTitle, assigned just
            // after, is already set by the time onCreateView runs on the main thread;
            // setCancelable(false) stops back presses and outside touches from closing the dialog.
            result.show(fragmentManager, "")
            result.setCancelable(false)

            result.idTitle = title
            return result
        }
    }
}
