/*
 * Keeps the photo dialog in step with the presenter's damage photo list and sends take-photo
 * requests to a TakePictureAction.
 */
package online.lanvavex.app.Activities

import android.view.View
import android.widget.TextView
import online.lanvavex.app.R
import online.lanvavex.app.presentation.activity.CarReportDialogFragment

class PhotoDialogCallback internal constructor(private val activity: MapActivity, private val dialogView: View, private val takePictureAction: TakePictureAction) : CarReportDialogFragment.RemovePhotoCallback {
    override fun removePhoto(photoCount: Int) {
        // After a removal, it scrolls to the last remaining photo, so photoCount 2 scrolls to
        // position 1.
        if (photoCount > 0) {
            activity.mDamagePhotosRecyclerView.scrollToPosition(photoCount - 1)
        }
        // The label shows the current list size.
        dialogView.findViewById<TextView>(R.id.take_photo_button).text = activity.getString(R.string.take_photo_of_damages) + " (" + activity.mapPresenter.mDamagePhotos.size + " из 3)"
        // The button is re-enabled only while the list is below maxFinishRentPhotos.
        if (activity.mapPresenter.mDamagePhotos.size < activity.maxFinishRentPhotos)
            dialogView.findViewById<View>(R.id.take_photo_button).isEnabled = true
    }

    override fun takePhoto() {
        takePictureAction()
    }

}
