/*
 * Keeps the voucher code typed in the view and refills the field on onAttach. On activation,
 * checks the length locally before calling the REST API. Success shows the result and logs the
 * activation; failure shows the server's message.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.VoucherActivationResult
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.presentation.view.VoucherView

/**
 * Activates a gift voucher. The code is the nine digits of the view's mask.
 */
@InjectViewState
class VoucherPresenter(private val restApi: RestApi) : MvpPresenter<VoucherView>() {
    /**
     * Held here so onAttach can restore the field after the view is recreated.
     */
    private var voucherCode = ""

    fun onAttach() {
        viewState.fillVoucherValue(voucherCode)
    }

    fun onVoucherValueChanged(voucherCode: String) {
        this.voucherCode = voucherCode
    }

    fun onActivateVoucherClick() {
        // Only the length is checked: an 8-character code shows the input error and sends no
        // request. The characters themselves are left to the server.
        if (voucherCode.length != VOUCHER_CODE_LENGTH) {
            viewState.showInvalidVoucherInputError()
            return
        }
        viewState.showLoading(true)
        restApi.activateVoucher(voucherCode, object : RestApi.ResponseCallback<VoucherActivationResult> {
            override fun onSuccess(data: VoucherActivationResult) {
                viewState.showLoading(false)
                viewState.showResult(data)
                viewState.logActivite()
            }

            // The response code is not used; loading stops and the message is shown.
            override fun onDataNotAvailable(code: Int, message: String?) {
                viewState.showLoading(false)
                viewState.showError(message)
            }
        })
    }

    companion object {
        private const val VOUCHER_CODE_LENGTH = 9
    }
}
