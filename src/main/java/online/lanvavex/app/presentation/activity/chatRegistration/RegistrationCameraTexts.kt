package online.lanvavex.app.presentation.activity.chatRegistration

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R

/**
 * Titles of the camera screen for damage photos and for the photos taken before finishing a rent.
 */
fun damageTitleText(): String = LanvaVexApplication.getInstance().getString(R.string.take_photo_of_damages)

fun finishTitleText(): String = LanvaVexApplication.getInstance().getString(R.string.park_car_photo_dialog)

/**
 * The single selfie shot: no document overlay, the front camera and no counter.
 */
class SelfiePhotoData : RegistrationCameraActivity.PhotoData {
    override val title: String = LanvaVexApplication.getInstance().getString(R.string.takeSelfie)
    override val showPassportOverlay = false
    override val selfie = true
    override val bottomText = ""
}
