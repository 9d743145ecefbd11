/*
 * Click handler for one registration photo slot: it shows that slot's instructions or opens
 * picture selection, depending on a flag fixed at construction.
 */
package online.lanvavex.app.presentation.activity

import android.view.View

internal class PhotoClickListener(
		private val photoData: RegistrationActivity.PhotoData,
		private val activity: RegistrationActivity,
		private val showInstructions: Boolean
) : View.OnClickListener {

	override fun onClick(view: View) {
		if (showInstructions) activity.showPhotoInstruction(photoData)
		else activity.selectPicture(photoData)
		// Runs after either branch, so any error on the slot's label clears as soon as the slot is
		// tapped.
		photoData.label.error = null
	}
}
