/*
 * Drives the phone-entry step of SMS sign-in. Submit is enabled only for numbers the login
 * interactor accepts. The cached branding info decides whether a captcha must be fetched before
 * SMS consent starts. requestSms sends the captcha loaded through captchaCallback to the
 * interactor and caches it there on success.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.CaptchaModel
import online.lanvavex.app.DataModels.SmsToken
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.domain.interactor.LoginInteractor
import online.lanvavex.app.domain.interactor.SmsSignInInteractor
import online.lanvavex.app.domain.interactor.SmsSignInInteractor.SmsTokenCallback
import online.lanvavex.app.presentation.view.SignInView
import online.lanvavex.app.presentation.view.SignInView.ErrorCode

@InjectViewState
class SmsLoginPresenter(private val loginInteractor: LoginInteractor,
                        private val signInInteractor: SmsSignInInteractor,
                        private val brandingDataRepository: BrandingDataRepository
) : MvpPresenter<SignInView>() {
    private var phoneNumber: String = ""

    /**
     * Set once a captcha loads, so later submits skip fetching another; captcha stays null until
     * then, and requestSms may send null.
     */
    private var isCaptchaShowed = false
    private var captcha: CaptchaModel? = null

    fun onAttach() {
        viewState.setPhoneNumber(phoneNumber)
        viewState.showTechMenu()
    }

    fun onPhoneNumberChanged(phoneNumber: String) {
        this.phoneNumber = phoneNumber
        // Invalid numbers both disable submit and hide any captcha shown earlier.
        if (loginInteractor.isValidPhoneNumber(phoneNumber)) {
            viewState.showSubmitButton(true)
        } else {
            viewState.showSubmitButton(false)
            viewState.hideCaptcha()
        }
    }

    fun onSubmitClick() {
        val brandingInfo = brandingInfo
        // A captcha is fetched only when branding is cached, requires it, and none has been shown
        // yet; a second submit after a captcha loaded goes straight to SMS consent.
        if (brandingInfo != null && !isCaptchaShowed) {
            if (brandingInfo.authentication.useCaptchaOnSignIn) {
                viewState.showLoading(true)
                signInInteractor.getCaptcha(captchaCallback)

            } else {
                viewState.startSmsUserConsent()
            }

        } else {
            viewState.startSmsUserConsent()
        }
        // Runs on every path, so loading also starts when consent is launched directly.
        viewState.showLoading(true)

    }

    fun requestSms() {
        signInInteractor.requestSmsCode(phoneNumber, captcha, object : SmsTokenCallback {
            override fun onSuccess(smsToken: SmsToken) {
                // The captcha is stored in the interactor only after the code request succeeds.
                signInInteractor.captchaCache = captcha
                viewState.showLoading(false)
                viewState.showSmsVerificationScreen()
            }

            override fun onError(error: String?) {
                viewState.showLoading(false)
                viewState.showError(ErrorCode.SmsCodeRequestError, error)
            }
        })
    }

    fun onCaptchaChanged(captchaInput: String) {
        // Has no effect while no captcha has loaded.
        captcha?.mUserInputCaptcha = captchaInput
    }

    fun onRefreshCaptchaClick() {
        signInInteractor.getCaptcha(captchaCallback)
    }


    /**
     * Shared by submit and refresh: a result marks the captcha as shown and starts consent with
     * it, while a failure logs an analytics event and hides the captcha.
     */
    private val captchaCallback = object : SmsSignInInteractor.LoadCaptchaCallback {
        override fun onResult(captchaModel: CaptchaModel) {
            viewState.showLoading(false)
            isCaptchaShowed = true
            captcha = captchaModel
            viewState.startSmsUserConsentWithoutCaptcha(captcha!!)
            viewState.stopRefreshAnimation()
        }

        override fun onDataNotAvailable() {
            Analytics.event(Analytics.AnalyticsEvent.signin_captcha_error, "", 0)
            viewState.showLoading(false)
            viewState.showError(ErrorCode.CaptchaRequestError, null)
            viewState.hideCaptcha()
            viewState.stopRefreshAnimation()
        }
    }

    /**
     * Read from the repository cache on each access.
     */
    val brandingInfo: BrandingInfo?
        get() {
            return brandingDataRepository.cachedBrandingInfo
        }
}
