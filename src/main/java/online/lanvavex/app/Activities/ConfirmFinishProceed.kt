/*
 * Decides what happens when the user asks to finish a rental. If the config wants photos for the
 * current order state, a photo dialog runs first and finishes the rent when it completes.
 * Otherwise an allowed request finishes at once, and any other request first shows a confirm
 * dialog.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.R
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.presentation.presenter.MapPresenter
import online.lanvavex.app.widgets.DialogAndroidAlert

internal class ConfirmFinishProceed(
    private val presenter: MapPresenter, private val mapActivity: MapActivity,
    private val mapActivityKt: MapActivityKt,
    private val bluetoothState: Int,
    private val confirmCode: Int,
    private val freeBookMinutes: Int) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) {
        // Any order state other than Park counts as driving for the photo check.
        val isParked = this.presenter.sessionRepository!!.orderState == OrderState.Park
        // The photo rule is checked before allowed, so even an already confirmed request goes
        // through the photo dialog when the config asks for it.
        if (!isParked && this.presenter.configRepository!!.askForPhotosOnFinishFromDrive
            || isParked && this.presenter.configRepository!!.askForPhotosOnFinishFromPark) {
            // The minimum photo count comes from branding settings, and the trailing lambda
            // finishes the rent only after the photo step.
            this.mapActivityKt.showPhotoDialog(false, this.mapActivity.mapPresenter!!
                .brandingInfo.settings.minPhotoCountOnFinishOrder){
                this.mapActivity.mapPresenter!!.onFinishRentButtonClick() }
        }
        else if (allowed) {
            this.mapActivity.mapPresenter!!.onFinishRentButtonClick()
        }
        else {
            val alert =
                DialogAndroidAlert.getDialogAlertAndroid(
                this.mapActivity.getString(R.string.finishRide),
                this.mapActivity.getString(R.string.finish_rent_end_btn),
                this.mapActivity.getString(R.string.cancel),
                object: DialogAndroidAlert.DelegateDialogAndroid {
                    override fun onSuccess() {
                        this@ConfirmFinishProceed.mapActivity.mapPresenter!!.onFinishRentButtonClick()
                    }
                    override fun onCancel() {}
                })
            // Shown under the tag ConfirmFinishRent; the factory must return a dialog, or the !!
            // throws.
            alert!!.show(this.mapActivity.supportFragmentManager, "ConfirmFinishRent")
        }
    }
}
