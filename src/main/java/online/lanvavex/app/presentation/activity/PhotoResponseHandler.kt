/*
 * Consumes a photo picker response for the registration screen, routing the picked file as a Uri
 * through the supplied PhotoData's presenter callback, display and logging steps.
 */
package online.lanvavex.app.presentation.activity

import android.net.Uri
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import com.miguelbcr.ui.rx_paparazzo2.entities.Response

internal class PhotoResponseHandler(
    private val photoData: RegistrationActivity.PhotoData
) : (Response<RegistrationActivity, FileData>) -> Unit {
    override fun invoke(fileDataResponse: Response<RegistrationActivity, FileData>) {
        with(fileDataResponse) {
            val activity = targetUI()
            val fileData = data()
            // Uri built from the returned file; the same Uri goes to presenter and display.
            val imageUri = Uri.fromFile(fileData.file)
            photoData.presenterCallback(activity.registrationPresenter, imageUri)
            photoData.showImage(activity, imageUri)
            activity.logAction(photoData.logAction)
        }
    }
}
