/*
 * Shows a bottom-anchored dialog that asks the user to accept an agreement, with buttons to open
 * the agreement, to agree, and to cancel. getDialog builds the instance and fills in the two
 * callbacks and the minutes count. onCreateView then gives up when the agree callback is missing.
 * onViewCreated binds the info text and the three button listeners. onStart stretches the window
 * across the bottom of the screen on a transparent background.
 */
package online.lanvavex.app.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import online.lanvavex.app.Activities.LanvaVexDialogFragment
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.R

/**
 * Callbacks and minutes are set only through getDialog. An instance built any other way, such as
 * one recreated after a configuration change, has null callbacks and dismisses itself.
 */
class DialogWithAgreement : LanvaVexDialogFragment() {

    private var onAgreeClicked: (() -> Unit)? = null
    private var onAgreementClicked: (() -> Unit)? = null
    /**
     * Zero hides the info text in onViewCreated, and any other value is formatted into it.
     */
    private var freeBookMinutes = 0

    companion object {
        fun getDialog(
                onAgreeClicked: () -> Unit,
                onAgreementClicked: () -> Unit,
                freeBookMinutes: Int
        ): DialogWithAgreement {
            val dialog = DialogWithAgreement()
            dialog.onAgreeClicked = onAgreeClicked
            dialog.onAgreementClicked = onAgreementClicked
            dialog.freeBookMinutes = freeBookMinutes
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (onAgreeClicked == null) {
            dismiss()
            // Returning no view means the fragment framework does not call onViewCreated, so no
            // listeners are bound for this instance.
            return null
        }
        val context = context!!
        // The layout is inflated with no parent, so its root layout params are not applied;
        // onStart sizes the window instead.
        return LanvaVexLayoutInflater.from(context).inflate(R.layout.dialog_agreement, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The minutes, for example 15, are formatted into the string resource, which is then
        // parsed as HTML so its markup shows as styling.
        val clickToViewAgreementInfo = getString(R.string.familiarize_with_agreement, freeBookMinutes)
        val abTestEnabled = freeBookMinutes != 0
        if (!abTestEnabled) {
            requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewInfo).text =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(clickToViewAgreementInfo, Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml(clickToViewAgreementInfo)
        }

        // Opening the agreement does not dismiss, so the dialog is still showing when the user
        // returns.
        requireView().findViewById<Button>(R.id.actButton).setOnClickListener {
            onAgreementClicked?.invoke()
        }
        requireView().findViewById<Button>(R.id.buttonAgree).setOnClickListener {
            // The callback runs before dismiss, so it executes while the dialog is still attached.
            onAgreeClicked?.invoke()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()

        // The window attributes are changed and then assigned back, because the window applies
        // them only on assignment; a missing dialog or window ends in a NullPointerException.
        dialog?.window?.run {
            val layoutParams = attributes
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT


            attributes = layoutParams

            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: throw NullPointerException()
    }
}
