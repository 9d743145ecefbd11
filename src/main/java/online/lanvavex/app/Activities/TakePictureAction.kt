/*
 * Opens the camera screen with a finish intent built from minPhotos. Only RESULT_OK results are
 * passed on, to PhotoResultConsumer, which adds the returned photos, and errors go to
 * PhotoResultErrorLogger.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity
import rx_activity_result2.RxActivityResult

internal class TakePictureAction(private val activity: MapActivity, private val outer: MapActivityKt, private val minPhotos: Int,
                        private val park: Boolean, private val onFinish: () -> Unit) : () -> Unit {
    override fun invoke() {
        RxActivityResult.on(activity)
                .startIntent(RegistrationCameraActivity.newFinishIntent(minPhotos))
                .filter(FilterSuccessfulResult)
                .subscribe(PhotoResultConsumer, PhotoResultErrorLogger)
    }
}
