/*
 * Shows a bottom-docked chooser that opens one of two prepared map intents. getDialog supplies
 * both intents, and onCreateView dismisses instances without them. onViewCreated wires the Yandex,
 * Google and back buttons, each of which dismisses after acting, and onStart stretches the window
 * to full width at the screen bottom.
 */
package online.lanvavex.app.widgets

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import online.lanvavex.app.Activities.LanvaVexDialogFragment
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.R

class DialogMapsChooser : LanvaVexDialogFragment() {
	
	/**
	 * Both intents are set only by getDialog. An instance created any other way, such as one
	 * recreated after a configuration change, dismisses itself.
	 */
	private lateinit var googleIntent: Intent
	private lateinit var yandexIntent: Intent

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		if (!::googleIntent.isInitialized || !::yandexIntent.isInitialized) {
			dismiss()
			return null
		}
		// Inflating without a parent drops the root layout's size attributes, so width and height
		// are set on the window in onStart instead.
		return LanvaVexLayoutInflater.from(context!!).inflate(R.layout.dialog_maps_chooser, null)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		requireView().findViewById<Button>(R.id.buttonYandex).setOnClickListener {
			startActivity(yandexIntent)
			dismiss()
		}
		
		requireView().findViewById<Button>(R.id.buttonGoogle).setOnClickListener {
			startActivity(googleIntent)
			dismiss()
		}
		
		requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
			dismiss()
		}
	}
	
	override fun onStart() {
		super.onStart()
		
		val dialog: Dialog? = dialog
		// Assigning the edited attributes back through the window setter is what makes the gravity
		// and size take effect; by onStart the dialog and its window exist.
		val params: WindowManager.LayoutParams = dialog!!.window!!.attributes
		
		params.gravity = Gravity.BOTTOM
		params.width = ViewGroup.LayoutParams.MATCH_PARENT
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT
		dialog.window!!.attributes = params
		dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
	}
	
	companion object {
		fun getDialog(googleIntent: Intent, yandexIntent: Intent): DialogMapsChooser {
			val chooser = DialogMapsChooser()
			chooser.googleIntent = googleIntent
			chooser.yandexIntent = yandexIntent
			return chooser
		}
	}
	
}
