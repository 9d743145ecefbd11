/*
 * When the dialog is confirmed, asks the server to reset the user's balance to zero and shows a
 * loading state until the reply. Both outcomes refresh user data and hide the loader. Success then
 * shows a toast, and failure shows the server's message.
 */
package online.lanvavex.app.Activities

import android.widget.Toast
import online.lanvavex.app.R
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.widgets.DialogAndroidAlert

class MakeZeroBalanceDelegate(
    private val activity: MapActivity,
    private val mapActivityKt: MapActivityKt) : DialogAndroidAlert.DelegateDialogAndroid {
    override fun onSuccess() {
        // Each callback below hides the loader, so any new outcome path must also call
        // showLoading(false) or the loader stays on screen.
        activity.showLoading(true)
        activity.mapPresenter!!.restApi!!
            .makeZeroBalance(object: RestApi.ResponseCallback<Unit> {
                override fun onSuccess(responseData: Unit) {
                    // Re-reads user data so the screen shows the balance the server now holds.
                    activity.sessionRepository!!
                        .refreshUserData()
                    activity.showLoading(false)
                    Toast.makeText(
                        mapActivityKt.mapActivity,
                        R.string.pay_debt_success_message,
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onDataNotAvailable(errorCode: Int, message: String?) {
                    // User data is refreshed on failure too, so it is re-read whatever the
                    // outcome.
                    activity.sessionRepository!!
                        .refreshUserData()
                    activity.showLoading(false)
                    activity.showMessage(message)
                }
            })
    }

    /**
     * Cancelling the dialog sends no request.
     */
    override fun onCancel() {}
}
