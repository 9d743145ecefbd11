/*
 * Chains two session calls: signUp, then on its success refreshUserData, whose result becomes the
 * caller's onSignUpSuccess. Both failure paths end in one onError(code, message). Sign-up errors
 * keep the backend's code and message, while refresh failures get fixed codes without text.
 * getCaptcha is a separate request that relays a CaptchaModel and drops error details.
 */
package online.lanvavex.app.domain.interactor

import online.lanvavex.app.DataModels.CaptchaModel
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.view.RegistrationView

/**
 * Sends the registration form; the backend signs the new user in, whose session is then loaded.
 */
class RegisterUserUseCase(private val restApi: RestApi, private val sessionRepository: SessionRepository) {

    fun execute(model: RegistrationView.RegistrationModel, callback: SignUpCallback) {
        sessionRepository.signUp(model, object : SessionRepository.SignUpCallback {
            override fun onSignUpSuccess() {
                sessionRepository.refreshUserData(object : SessionRepository.RefreshCallback {
                    override fun onSuccess(sessionData: SessionData) = callback.onSignUpSuccess(sessionData)
                    // Code 2 matches the backend's rejected code, which other code here treats as
                    // a lost session, so callers can handle both sources alike.
                    override fun onLoggedOut() = callback.onError(2, null)
                    // Code 1 is the backend's plain failure code; the retry hint is dropped.
                    override fun onDataNotAvailable(retryIsProbablyHelpful: Boolean) = callback.onError(1, null)
                })
            }

            override fun onFail(code: Int, message: String?) = callback.onError(code, message)
        })
    }

    fun getCaptcha(callback: LoadCaptchaCallback) {
        restApi.getCaptcha(object : RestApi.ResponseCallback<CaptchaModel> {
            override fun onSuccess(data: CaptchaModel) = callback.onResult(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }

    interface SignUpCallback {
        fun onSignUpSuccess(sessionData: SessionData)
        fun onError(errorCode: Int, errorMessage: String?)
    }

    interface LoadCaptchaCallback {
        fun onResult(captchaModel: CaptchaModel)
        fun onDataNotAvailable()
    }
}
