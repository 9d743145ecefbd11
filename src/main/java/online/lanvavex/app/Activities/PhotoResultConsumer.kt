/*
 * Adds the URIs returned by the camera screen to the target MapActivity's damage photo list, then
 * rebinds its adapter to that list.
 */
package online.lanvavex.app.Activities

import android.os.Parcelable
import io.reactivex.functions.Consumer
import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity
import online.lanvavex.app.utils.KotlinUtils
import rx_activity_result2.Result

internal object PhotoResultConsumer : Consumer<Result<MapActivity>> {
    override fun accept(result: Result<MapActivity>) {
        val uris = result.targetUI().mapPresenter.mDamagePhotos
        // The "result" extra must be a DamageResult, or the cast throws.
        uris.addAll((result.data().getParcelableExtra<Parcelable>("result")!! as RegistrationCameraActivity.DamageResult).uris)
        result.targetUI().mDamagesPhotoRecyclerViewAdapter?.apply {
            dataSet = result.targetUI().mapPresenter.mDamagePhotos
            notifyDataSetChanged()
        } ?: KotlinUtils.logException(MapActivityKt.ActivityRecreatedException())
    }
}
