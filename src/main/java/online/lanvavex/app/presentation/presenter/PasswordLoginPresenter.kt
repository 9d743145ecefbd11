/*
 * Keeps the typed login and password, re-checks each on every change, and on the login button
 * sends them to the session repository's sign-in. Only a successful sign-in writes both to the
 * user settings and opens the map. The login check depends on loginMethod: phone numbers go to the
 * login interactor, e-mails to Android's address pattern. The car Bluetooth observer is subscribed
 * on the first view attach and again once permission is granted, is removed in onDestroy, and
 * turns each controller event into a view command.
 */
package online.lanvavex.app.presentation.presenter

import android.util.Patterns
import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.CarBluetoothState
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.DataModels.brandinginfo.SignUpDocuments
import online.lanvavex.app.data.carBluetooth.CarBluetoothController
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.domain.interactor.LoginInteractor
import online.lanvavex.app.presentation.view.LoginView
import online.lanvavex.app.presentation.view.LoginView.LoginInputError

/**
 * Sign-in with a login (e-mail or phone) and a password. The credentials that signed in are kept
 * in the user settings, so loading can sign in again silently.
 */
@InjectViewState
class PasswordLoginPresenter(private val loginInteractor: LoginInteractor,
                             private val sessionRepository: SessionRepository,
                             private val userSettingsRepository: UserSettingsRepository,
                             private val brandingDataRepository: BrandingDataRepository,
                             private val carBluetoothController: CarBluetoothController
) : MvpPresenter<LoginView>() {
    /**
     * Prefilled from the stored e-mail value, so a returning user sees the last login; it is empty
     * when nothing is stored. The password always starts empty.
     */
    private var login: String = userSettingsRepository.getEmail() ?: ""
    private var password: String = ""

    /**
     * 0 - login by phone number, 1 - login by e-mail.
     */
    private var loginMethod = 1

    /**
     * Falls back to a default BrandingInfo when nothing is cached, so onAttach reads company and
     * i18n without null checks.
     */
    val branding: BrandingInfo
        get() = brandingDataRepository.cachedBrandingInfo ?: BrandingInfo()

    val signUpDocuments: List<SignUpDocuments>
        get() = branding.signUpDocuments

    /**
     * Moxy calls this once per presenter, so a recreated view does not subscribe the observer
     * again here.
     */
    override fun onFirstViewAttach() {
        carBluetoothController.subscribe(bluetoothObserver)
    }

    /**
     * Removes the observer so that controller events stop reaching this view state.
     */
    override fun onDestroy() {
        carBluetoothController.unSubscribe(bluetoothObserver)
        super.onDestroy()
    }

    fun onAttach() {
        viewState.showTechMenu(userSettingsRepository.isHasAccessLevel())
        viewState.showSupportPhoneNumber(branding.company.phoneNumber, branding.i18n.getPhoneNumberMask())
        viewState.setupLoginMethod(loginMethod)
        // Setting the text fires the view's watchers, which report both values back.
        viewState.setInputData(login, password)
        viewState.showLoginValidity(isValidLogin(login))
        viewState.showPasswordValidity(password.isNotEmpty())
    }

    fun onLoginChanged(login: String) {
        this.login = login
        viewState.showLoginValidity(isValidLogin(login))
    }

    fun onPasswordChanged(password: String) {
        this.password = password
        viewState.showPasswordValidity(password.isNotEmpty())
    }

    /**
     * Flips between 0 and 1 and clears the stored login, so text typed for one method is not
     * checked by the other. Validity is set to false directly instead of re-running the check. The
     * password is kept.
     */
    fun onLoginMethodChanged() {
        loginMethod = if (loginMethod == 0) 1 else 0
        login = ""
        viewState.setupLoginMethod(loginMethod)
        viewState.showLoginValidity(false)
    }

    /**
     * Only emptiness is checked here, not the format. Both errors are gathered before they are
     * shown: with both fields empty the view gets [EmptyLogin, EmptyPassword] and no request is
     * made.
     */
    fun onLoginClick() {
        val errors = ArrayList<LoginInputError>()
        if (login.isEmpty()) errors.add(LoginInputError.EmptyLogin)
        if (password.isEmpty()) errors.add(LoginInputError.EmptyPassword)
        if (errors.isNotEmpty()) {
            viewState.showLoginInputErrors(errors)
            return
        }

        // These local copies shadow the fields, so the success callback stores exactly the values
        // that were sent, even if the user edits the inputs while the request runs.
        val login = login
        val password = password
        viewState.showProgress(true)
        sessionRepository.signIn(login, password, object : SessionRepository.SignInCallback {
            override fun onSignInSuccess(sessionData: SessionData) {
                // Credentials are saved only after the server accepts them.
                userSettingsRepository.setLogin(login)
                userSettingsRepository.setPassword(password)
                viewState.showProgress(false)
                viewState.showMap()
            }

            // Code 3 is a rejected login or password; the other codes are failed requests.
            override fun onError(code: Int, message: String?) {
                viewState.showProgress(false)
                if (code == 3) {
                    viewState.showLoginInputErrors(arrayListOf(LoginInputError.WrongCredentials))
                } else {
                    viewState.showSignInError(message)
                }
            }
        })
    }

    fun onBluetoothButtonClick() {
        carBluetoothController.openCloseCar()
    }

    fun onBluetoothPermissionGranted() {
        carBluetoothController.subscribe(bluetoothObserver)
    }

    /**
     * Uses the method current at call time, so the same text can be valid as an e-mail and invalid
     * as a phone number.
     */
    private fun isValidLogin(login: String): Boolean =
            if (loginMethod == 0) loginInteractor.isValidPhoneNumber(login)
            else Patterns.EMAIL_ADDRESS.matcher(login).matches()

    private val bluetoothObserver: CarBluetoothController.Observer = object : CarBluetoothController.Observer {
        override fun onConnecting() {
            // Control states: 0 unavailable, 1 disconnected, 2 connecting, 3 car state received.
            viewState.setBluetoothControlState(2)
        }

        override fun onDisconnect() {
            viewState.setBluetoothControlState(1)
        }

        override fun onUnavailable() {
            viewState.setBluetoothControlState(0)
        }

        // The car state itself is not passed on; any update only marks the control as state 3.
        override fun onCarStateChanged(carState: CarBluetoothState) {
            viewState.setBluetoothControlState(3)
        }

        override fun onError(error: Int) {
            viewState.showCarBluetoothError(error)
        }

        override fun onRequestPermission() {
            viewState.requestBluetoothPermission()
        }

        override fun onRequestEnableLocation() {
            viewState.requestEnableLocation()
        }
    }
}
