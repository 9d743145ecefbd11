/*
 * Backs the personal account screen. Each onAttach restores the password-change inputs and mode,
 * shows the bonuses info when branding is cached, and requests personal data from the session
 * repository. A password change takes two steps: onStartPasswordChangingClick switches the mode
 * on, then onConfirmPasswordChangeClick checks both fields locally before sending the new password
 * through the REST API. Only success resets the fields and leaves the mode. Multiplier toggles and
 * logout go straight to the branding repository and the logout use case.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.PersonalData
import online.lanvavex.app.DataModels.RateMultiplier
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.domain.interactor.LogoutUseCase
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.view.PersonalDataViewLK

/**
 * The personal account: personal data, rate multipliers, the two-step password change and logout.
 */
@InjectViewState
class PersonalDataPresenterLK(private val sessionRepository: SessionRepository,
                              private val brandingDataRepository: BrandingDataRepository,
                              private val restApi: RestApi,
                              private val logoutUseCase: LogoutUseCase
) : MvpPresenter<PersonalDataViewLK>() {

    /**
     * Handed unchanged to brandingDataRepository.setMultiplier, which reports the outcome as
     * message text.
     */
    interface MultiplierCallback {
        fun onSuccess(message: String)
        fun onFail(message: String)
    }

    /**
     * The password-change inputs and mode are held here so onAttach can push them back to a
     * recreated view.
     */
    private var newPassword = ""
    private var passwordConfirmation = ""
    private var isPasswordChanging = false

    /** The remote settings (e.g. whether the diagnostic-log row shows). */
    val configRepository: ConfigRepository
        get() = Injector.getInstance().provideConfigComponent().configRepository

    /**
     * Nullable, so onAttach skips the bonuses info when nothing is cached.
     */
    val branding: BrandingInfo?
        get() = brandingDataRepository.cachedBrandingInfo

    /**
     * Falls back to a default UserData when the session has none, so ratesMultipliers never reads
     * from null.
     */
    val userData: UserData
        get() = sessionRepository.userData ?: UserData()

    val ratesMultipliers: List<RateMultiplier>
        get() = userData.ratesMultipliers

    fun onAttach() {
        viewState.setupInput(newPassword, passwordConfirmation)
        viewState.showPasswordChangingState(isPasswordChanging)
        branding?.let { viewState.showBonusesInfo(it) }
        sessionRepository.getPersonalData(object : SessionRepository.GetPersonalDataCallback {
            override fun onSuccess(personalData: PersonalData) {
                viewState.showPersonalData(personalData)
            }

            // A failed load is ignored: no error is shown and no personal data is pushed.
            override fun onDataNotAvailableError() {
            }
        })
    }

    fun setMultiplier(id: String, active: Boolean, callback: MultiplierCallback) {
        brandingDataRepository.setMultiplier(id, active, callback)
    }

    fun onNewPasswordChanged(newPassword: String) {
        this.newPassword = newPassword
    }

    fun onPasswordConfirmationChanged(passwordConfirmation: String) {
        this.passwordConfirmation = passwordConfirmation
    }

    fun onStartPasswordChangingClick() {
        isPasswordChanging = true
        viewState.showPasswordChangingState(true)
    }

    /**
     * Error codes: 0 too short (empty), 2 confirmation differs, 3 the server's refusal. Other
     * password rules are the server's, whose message comes with code 3.
     */
    fun onConfirmPasswordChangeClick() {
        // Emptiness is checked before the match. Empty fields give code 0, while "abc" with "abd"
        // gives code 2; neither case sends a request.
        if (newPassword.isEmpty()) {
            viewState.showPasswordChangeError(0, null)
            return
        }
        if (passwordConfirmation != newPassword) {
            viewState.showPasswordChangeError(2, null)
            return
        }

        // Only the new password is sent.
        restApi.changePassword(newPassword, object : RestApi.ResponseCallback<Unit> {
            override fun onSuccess(data: Unit) {
                // Fields and mode are reset before being pushed, so the view's inputs come back
                // empty.
                newPassword = ""
                passwordConfirmation = ""
                isPasswordChanging = false
                viewState.setupInput(newPassword, passwordConfirmation)
                viewState.showPasswordChangingState(false)
                viewState.showPasswordChangedSuccessfullyMessage()
            }

            override fun onDataNotAvailable(code: Int, message: String?) {
                // The response code is dropped. The fields and the changing mode stay as they
                // were, so the user can retry.
                viewState.showPasswordChangeError(3, message)
            }
        })
    }

    /**
     * The use case runs first, then the view is told to leave.
     */
    fun logout() {
        logoutUseCase.logout()
        viewState.logout()
    }
}
