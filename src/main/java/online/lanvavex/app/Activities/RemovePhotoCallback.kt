package online.lanvavex.app.Activities

import online.lanvavex.app.presentation.activity.CarReportDialogFragment

/**
 * Photo dialog callback that only needs to hear about removed photos; a tap on an empty slot
 * takes a photo on the current map screen.
 */
interface RemovePhotoCallback : CarReportDialogFragment.RemovePhotoCallback {
    fun onPhotoRemove()

    override fun removePhoto(position: Int) = onPhotoRemove()

    override fun takePhoto() {
        MapActivity.mapActivity?.takePhotoClick()
    }
}
