/*
 * Builds an alert dialog with an optional title, either a text message or a caller-supplied view,
 * and up to two buttons. A companion factory fills the private fields before the fragment is
 * shown, and onCreateView turns them into the layout once and caches it in customView. Each button
 * click reports to the delegate and then dismisses.
 */
package online.lanvavex.app.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import online.lanvavex.app.R

class DialogAndroidAlert : DialogFragment() {

	private var title: String? = null
	private var msg: CharSequence? = null
	private var contentView: View? = null

	/** Shows [view] in the dialog's content area, below the title and above the buttons. */
	@JvmName("setContentArea")
	fun setCustomView(view: View) {
		contentView = view
	}
	private var textOk: String? = null
	private var textCancel: String? = null
	private var useColouredButtons = false
	
	/**
	 * When non-null, onCreateView returns this view as is and skips inflation and all field-driven
	 * setup, so a value set before showing replaces the whole layout.
	 */
	var customView: View? = null
	private var delegateAndroidDialog: DelegateDialogAndroid? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		// Every factory sets msg or contentView, so an instance with neither, such as one recreated
		// after a configuration change, was not built by a factory and dismisses itself.
		if (msg == null && contentView == null) {
			dismiss()
			return null
		}
		// The transparent window lets the inflated layout's own background define the dialog's
		// visible shape.
		dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		if (customView == null) {
			customView = inflater.inflate(R.layout.dialog_android, container, false)
			val buttonOk: TextView = customView!!.findViewById(R.id.dialog_ok)
			val buttonCancel: TextView = customView!!.findViewById(R.id.dialog_cancel)
			val dialogMessage: TextView = customView!!.findViewById(R.id.dialog_message)
			
			if (useColouredButtons) {
				// Colouring affects only the cancel button.
				buttonCancel.background = activity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_background_red) }
				buttonCancel.setTextColor(Color.WHITE)
			}

			if (!title.isNullOrEmpty()) {
				val dialogTitle = customView!!.findViewById<TextView>(R.id.dialogTitle)
				dialogTitle.visibility = View.VISIBLE
				dialogTitle.text = title
			}
			if (contentView != null) {
				customView!!.findViewById<FrameLayout>(R.id.dialogContentView).addView(contentView)
				dialogMessage.visibility = View.GONE
			} else {
				dialogMessage.text = msg
			}
			// A null or empty OK label hides that button as INVISIBLE, keeping its space, whereas
			// the cancel button is removed with GONE only when its label is null; an empty cancel
			// label still shows it.
			if (!textOk.isNullOrEmpty()) {
				buttonOk.text = textOk
				buttonOk.setOnClickListener {
					delegateAndroidDialog?.onSuccess()
					dismiss()
				}
			} else {
				buttonOk.visibility = View.INVISIBLE
			}

			if (textCancel != null) {
				buttonCancel.text = textCancel
				buttonCancel.setOnClickListener {
					delegateAndroidDialog?.onCancel()
					dismiss()
				}
			} else {
				buttonCancel.visibility = View.GONE
			}
		}
		(customView!!.parent as? ViewGroup)?.removeView(customView)
		return customView!!
	}

	/**
	 * Called only from the two button clicks above; dismissing the dialog any other way calls
	 * neither.
	 */
	interface DelegateDialogAndroid {
		fun onSuccess()
		fun onCancel()
	}

	companion object {

		fun getDialogAlertAndroidView(
			title: String? = null,
			contentView: View,
			textOk: String?,
			textCancel: String?,
			delegate: DelegateDialogAndroid? = null
		): DialogAndroidAlert {
			val alert = DialogAndroidAlert()
			alert.title = title
			alert.contentView = contentView
			alert.textOk = textOk
			alert.textCancel = textCancel
			alert.delegateAndroidDialog = delegate
			return alert
		}

		@JvmOverloads
		fun getDialogAlertAndroid(
			msg: CharSequence,
			textOk: String?,
			textCancel: String?,
			delegate: DelegateDialogAndroid?,
			title: String? = null,
			useColouredButtons: Boolean = false
			): DialogAndroidAlert {
			val alert = DialogAndroidAlert()
			alert.title = title
			alert.msg = msg
			alert.textOk = textOk
			alert.textCancel = textCancel
			alert.delegateAndroidDialog = delegate
			alert.useColouredButtons = useColouredButtons
			return alert
		}
	}
}
