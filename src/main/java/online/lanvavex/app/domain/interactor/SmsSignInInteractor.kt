package online.lanvavex.app.domain.interactor

import online.lanvavex.app.DataModels.CaptchaModel
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.SmsToken
import online.lanvavex.app.SettingsController
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import org.json.JSONObject

/**
 * Sign-in by a code sent in an SMS: request the code for a phone, then sign in (or import the
 * account) with it. The phone and its current token are kept for the verification screen.
 */
class SmsSignInInteractor(
        private val restApi: RestApi,
        private val sessionRepository: SessionRepository,
        private val userSettingsRepository: UserSettingsRepository,
        private val analyticAggregator: AnalyticAggregator
) {

    /** The phone the last code was sent to, and the token the backend gave for it. */
    var phoneToTokenCache: Pair<String, SmsToken> = Pair("", SmsToken())

    /** The captcha that went with the last accepted code request. */
    var captchaCache: CaptchaModel? = null

    fun requestSmsCode(phone: String, captcha: CaptchaModel?, callback: SmsTokenCallback) {
        restApi.requestSmsToken(phone, captcha, object : RestApi.ResponseCallback<SmsToken> {
            override fun onSuccess(data: SmsToken) {
                phoneToTokenCache = Pair(phone, data)
                callback.onSuccess(data)
            }

            override fun onDataNotAvailable(code: Int, message: String?) {
                callback.onError(message)
            }
        })
    }

    fun signIn(phone: String, smsCode: String, callback: SmsSignInCallback) {
        restApi.smsSignIn(phone, smsCode, SignInResponseCallback(phone, callback))
    }

    /** Signs in and, when the phone has no account yet but one can be imported, imports it. */
    fun `import`(phone: String, smsCode: String, callback: SmsSignInCallback) {
        restApi.importDB(phone, smsCode, SignInResponseCallback(phone, callback))
    }

    fun getCaptcha(callback: LoadCaptchaCallback) {
        restApi.getCaptcha(object : RestApi.ResponseCallback<CaptchaModel> {
            override fun onSuccess(data: CaptchaModel) = callback.onResult(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }

    /** Loads the brand's custom drawer item for the locale into SettingsController. */
    fun getCustomMenu(locale: String) {
        restApi.getCustomItemJson(locale, object : RestApi.ResponseCallback<String> {
            override fun onSuccess(data: String) {
                try {
                    SettingsController.getInstance().setCustomMenu(JSONObject(data))
                } catch (e: Exception) {
                    analyticAggregator.logException(e, "Error while trying parse custom menu item")
                }
            }

            override fun onDataNotAvailable(code: Int, message: String?) {
            }
        })
    }

    private inner class SignInResponseCallback(private val phone: String, private val callback: SmsSignInCallback) : RestApi.ResponseCallback<SessionData> {
        override fun onSuccess(data: SessionData) {
            if (data.loggedIn) {
                sessionRepository.sessionData = data
                sessionRepository.updateNegativeBalanceFlag()
                userSettingsRepository.setIsNeedRefreshToken(true)
                analyticAggregator.setupUserInfo(data.user)
                callback.onSuccess(data)
                return
            }
            val reason = when (data.loginResult) {
                SessionData.LoginCode.MaxNumberOfAttemptsExceeded -> RejectReason.MaxNumberOfAttemptsExceeded
                SessionData.LoginCode.UserNotFound -> RejectReason.UserNotFound
                SessionData.LoginCode.CodeHasExpired -> RejectReason.CodeHasExpired
                SessionData.LoginCode.UserBlocked -> RejectReason.UserBlocked
                else -> RejectReason.WrongCode
            }
            if (reason == RejectReason.UserNotFound) {
                // The sign-up form keeps the phone locked in SMS mode, so it registers the phone
                // that the code has just confirmed.
                userSettingsRepository.registrationData = userSettingsRepository.registrationData.apply { phoneNumber = phone }
            }
            callback.onReject(reason, data)
        }

        override fun onDataNotAvailable(code: Int, message: String?) {
            callback.onError()
        }
    }

    enum class RejectReason {
        WrongCode, MaxNumberOfAttemptsExceeded, UserNotFound, CodeHasExpired, UserBlocked
    }

    interface SmsSignInCallback {
        fun onSuccess(sessionData: SessionData)
        fun onReject(rejectCode: RejectReason, sessionData: SessionData)
        fun onError()
    }

    interface SmsTokenCallback {
        fun onSuccess(token: SmsToken)
        fun onError(error: String?)
    }

    interface LoadCaptchaCallback {
        fun onResult(captchaModel: CaptchaModel)
        fun onDataNotAvailable()
    }
}
