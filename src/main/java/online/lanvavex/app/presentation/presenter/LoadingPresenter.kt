/*
 * Runs the loading screen: it refreshes remote config, resolves a region, loads branding, then
 * restores or re-creates the user session and tells LoadingView which screen to open. Control
 * passes through nested callbacks. onProcessLoading or checkRegionSelection leads to
 * requestSettings, and its branding result starts refreshUserData. That ends in the map, chat
 * registration, the login screen, or a silent relogin with stored credentials. A car Bluetooth
 * observer is subscribed from first attach until onDestroy. The flags isBrandingGet, userLoggedIn
 * and isDestroyed record how far the sequence got and gate later decisions.
 */
package online.lanvavex.app.presentation.presenter

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.util.Log

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter

import java.io.IOException
import java.util.Locale

import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.CarBluetoothState
import online.lanvavex.app.DataModels.CarBookingResponseData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Country
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.carBluetooth.CarBluetoothController
import online.lanvavex.app.data.push.PushService
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.domain.interactor.CheckForAppUpdateUseCase
import online.lanvavex.app.domain.interactor.SmsSignInInteractor
import online.lanvavex.app.presentation.view.LoadingView

@InjectViewState
class LoadingPresenter(
        val configRepository: ConfigRepository,
        private val userSettingsRepository: UserSettingsRepository,
        private val sessionRepository: SessionRepository,
        private val checkForAppUpdateUseCase: CheckForAppUpdateUseCase,
        private val analyticAggregator: AnalyticAggregator,
        private val carBluetoothController: CarBluetoothController,
        private val brandingDataRepository: BrandingDataRepository,
        private val smsSignInInteractor: SmsSignInInteractor,
        pushService: PushService
) : MvpPresenter<LoadingView>() {
    /**
     * Becomes true only when branding info arrives. showMap opens the map only while it is true.
     */
    private var isBrandingGet: Boolean = false
    /**
     * Set true after a successful refresh or relogin, and false when the session is unavailable.
     * onUpdateRejected reads it to choose between the map and login.
     */
    var userLoggedIn: Boolean = false
    /**
     * Filled from the global config in checkRegionSelection and empty until then. All region
     * lookups search only this list.
     */
    private var countries: List<Country> = emptyList()
    /**
     * Kept so onDestroy can cancel a pending branding retry.
     */
    private var retryHandler: Handler? = null
    /**
     * Stops onDataNotAvailable from scheduling new retries once the presenter is gone.
     */
    private var isDestroyed: Boolean = false

    /**
     * Runs once per presenter instance, before any view attaches, so the repositories are reset
     * before the first request.
     */
    init {
        brandingDataRepository.clearCache()
        sessionRepository.clean()
        pushService.resetFirst()
    }

    override fun onFirstViewAttach() {
        viewState.showTechMenu(userSettingsRepository.isHasAccessLevel())
        // The subscription lasts until onDestroy. onBluetoothPermissionGranted subscribes the same
        // observer again once permission exists.
        carBluetoothController.subscribe(bluetoothObserver)
    }

    fun onDetach() {
            sessionRepository.cancelWork()
    }

    override fun onDestroy() {
        // Unsubscribing first stops observer events reaching a dead view. The flag and
        // removeCallbacks together make sure no queued or future retry runs.
        carBluetoothController.unSubscribe(bluetoothObserver)
        isDestroyed = true
        retryHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun onProcessLoading() {
        configRepository.updateCache(object : ConfigRepository.UpdateCacheCallback {
            override fun onSuccess() {
                requestSettings()
            }

            override fun onDataNotAvailable() {
                // On failure the error is logged and the view is asked to offer a retry.
                Log.w("lanvavex", "Can not update configs!!!")
                viewState.showRetry()
            }
        })
    }

    private fun redirectToLogin() {
        // Falls back to Password when no branding is cached or it has no authentication section.
        val authenticationMode = brandingDataRepository.cachedBrandingInfo?.authentication?.authenticationMode
                ?: AuthMode.Password
        viewState.showLoginScreen(authenticationMode)
    }

    /**
     * Called after the user declines an update. A known session goes straight to the map,
     * otherwise to login.
     */
    fun onUpdateRejected() {
        if (userLoggedIn)
            viewState.showMapScreen()
        else
            redirectToLogin()
    }

    fun onBluetoothPermissionGranted() {
        carBluetoothController.subscribe(bluetoothObserver)
    }

    fun onBluetoothButtonClick() {
        carBluetoothController.openCloseCar()
    }

    /**
     * Maps controller events to numeric view states: unavailable 0, disconnected 1, connecting 2,
     * any car state change 3. Errors and permission or location requests are passed through
     * unchanged.
     */
    private val bluetoothObserver: CarBluetoothController.Observer = object : CarBluetoothController.Observer {
        override fun onConnecting() {
            viewState.setBluetoothControlState(2)
        }

        override fun onDisconnect() {
            viewState.setBluetoothControlState(1)
        }

        override fun onUnavailable() {
            viewState.setBluetoothControlState(0)
        }

        override fun onCarStateChanged(state: CarBluetoothState) {
            viewState.setBluetoothControlState(3)
        }

        override fun onError(errorCode: Int) {
            viewState.showCarBluetoothError(errorCode)
        }

        override fun onRequestPermission() {
            viewState.requestBluetoothPermission()
        }

        override fun onRequestEnableLocation() {
            viewState.requestEnableLocation()
        }
    }

    fun getCustomMenu(locale: String) {
        smsSignInInteractor.getCustomMenu(locale)
    }

    /**
     * Does the same config refresh as onProcessLoading, but on success it only notifies the view
     * and does not continue to settings.
     */
    fun requestFirebase() {
        configRepository.updateCache(object : ConfigRepository.UpdateCacheCallback {
            override fun onSuccess() {
                viewState.successRequestFirebase()
            }

            // On failure, e.g. no network at startup, the view is asked to offer a retry.
            override fun onDataNotAvailable() {
                viewState.showRetry()
            }
        })
    }

    /**
     * With no global config, region selection is skipped and loading continues directly. Otherwise
     * the countries are parsed and published to Constants. The region is then tried by distance
     * and geocoder (coordinates only), then by city as a district id, then by locale language.
     */
    fun checkRegionSelection(ctx: Context, locale: Locale, coordinates: Coordinates?, city: String) {
        // Reset first so an empty global config never leaves a stale country list behind.
        Constants.countries = emptyList()
        val listGlobal = configRepository.global
        if(listGlobal.isEmpty()) {
            onProcessLoadingWithRegionSelection()
        } else {
            Constants.isUseRegionSelection = true
            countries = CarBookingResponseData.gson.fromJson(listGlobal, Global::class.java).countries
            Constants.countries = countries.toMutableList()
            if (coordinates != null) {
                if(!checkDistance(ctx, coordinates, city)) {
                    // The when has no else. When city matches a district id, the string
                    // checkCountryByLocale has already navigated and nothing more happens.
                    // checkDistance already tried city once, so this second call repeats that
                    // lookup.
                    when {
                        city.isEmpty() -> viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, null, "", null)
                        !checkCountryByLocale(city, coordinates) -> {
                            checkCountryByLocale(locale, coordinates)
                        }
                    }
                }
            } else {
                when {
                    city.isEmpty() -> viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, null, "", null)
                    !checkCountryByLocale(city, null) -> {
                        checkCountryByLocale(locale, null)
                    }
                }
            }
        }
    }

    /**
     * Ищет регион по расстоянию до точек регионов, затем по id города,
     * затем по названию страны, полученному от геокодера
     */
    private fun checkDistance(context: Context, coordinates: Coordinates, s: String): Boolean {
        val locationA = Location("")
        locationA.latitude = coordinates.latitude
        locationA.longitude = coordinates.longitude
        // Districts are checked in list order, and the first one whose radius covers the point
        // wins.
        countries.forEach { (region, _, districts) ->
            districts.forEach {
                val locationB = Location("")
                locationB.latitude = it.lat
                locationB.longitude = it.lon
                val distance = locationA.distanceTo(locationB)

                // distanceTo returns metres, so radius is compared as metres. A point 800 m from a
                // district with radius 1000 selects that district.
                if (distance <= it.radius) {
                    viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, it, region, coordinates)
                    return true
                }
            }
        }
        // Second strategy: match the city string against district ids before using the slower
        // geocoder.
        if(checkCountryByLocale(s, coordinates)) return true

        // getFromLocation may block on the network. An IOException is only printed, and the method
        // returns false.
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocation(coordinates.latitude,
                    coordinates.longitude, 1)
            // No address or country name means no geocoder match, so the caller falls back to city
            // and locale.
            val country = addresses?.firstOrNull()?.countryName ?: return false

            countries.forEach { (id, _, districts) ->
                if(country.contains(id) && districts.isNotEmpty()) {
                    viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, districts.first(), id, coordinates)
                    return true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Always navigates. It picks the first country whose id contains the locale's language code
     * and has districts, otherwise it opens region selection with no district.
     */
    private fun checkCountryByLocale(locale: Locale, coordinates: Coordinates?) {
        countries.forEach { (id, _, districts) ->
            if (id.contains(locale.language) && districts.isNotEmpty()) {
                viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, districts.first(), id, coordinates)
                return
            }
        }
        viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, null, "", coordinates)
    }

    /**
     * Returns true only after navigating to the district whose id equals s. An empty s never
     * matches.
     */
    private fun checkCountryByLocale(s: String, coordinates: Coordinates?): Boolean {
        if (s.isNotEmpty()) {
            countries.forEach { (id, _, districts) ->
                districts.forEach { district ->
                    if (district.id == s) {
                        viewState.nextActivity(LoadingActivity.State.OPEN_REGION_SELECTION, district, id, coordinates)
                        return true
                    }
                }
            }
        }
        return false
    }

    fun onProcessLoadingWithRegionSelection() {
        requestSettings()
    }

    /**
     * Silent sign-in with the stored email and password, used when session refresh reports the
     * user unavailable.
     */
    private fun relogin(email: String, password: String) {
        sessionRepository.signIn(email, password, object : SessionRepository.SignInCallback {
            override fun onSignInSuccess(sessionData: SessionData) {
                userLoggedIn = true
                showMap()
            }

            // Error code 3 ends in the login screen. Any other code offers a retry.
            override fun onError(code: Int, message: String) {
                if (code == 3)
                    showLoginScreen()
                else
                    viewState.showRetry()
            }

        })
    }

    /**
     * Priority order: a pending app update wins, then an unfinished signup chat, then the plain
     * login screen.
     */
    private fun showLoginScreen() {
        when {
            checkForAppUpdateUseCase.execute() -> viewState.showUpdateAppMessage()
            userSettingsRepository.getIsSignupChatInProgress() -> viewState.chatRegistration()
            else -> redirectToLogin()
        }
    }

    /**
     * A security-validated user clears the signup-chat flag. If branding has not arrived and no
     * update is pending, nothing is shown.
     */
    private fun showMap() {
        sessionRepository.getUserData()?.let {
            if (it.isValidatedBySecurity) {
                userSettingsRepository.setIsSignupChatInProgress(false)
            }
        }
        when {
            checkForAppUpdateUseCase.execute() -> viewState.showUpdateAppMessage()
            isBrandingGet -> viewState.showMapScreen()
        }
    }

    /**
     * Loads branding first and refreshes the session only inside the branding success callback, so
     * session decisions can rely on cached branding.
     */
    fun requestSettings() {
        brandingDataRepository.requestBrandingInfo(object : BrandingDataRepository.LoadBrandingInfoCallback {

            override fun onResult(brandingInfo: BrandingInfo) {
                // Set before showMap(), because showMap() opens the map only when this
                // flag is true.
                // The silent sign-in (relogin) also runs after the branding has arrived.
                isBrandingGet = true
                sessionRepository.refreshUserData(object : SessionRepository.RefreshCallback {
                    override fun onSuccess(userData: SessionData) {
                        // A blocked customer goes to login without userLoggedIn being set, and the
                        // chat flag is cleared so the chat screen is not offered.
                        if (userData.user?.customerIsBlocked == true) {
                            userSettingsRepository.setIsSignupChatInProgress(false)
                            showLoginScreen()
                            return
                        }
                        // Chat registration is forced only when the feature is on by config or
                        // beta settings and the user is explicitly not validated. A null user
                        // passes through.
                        if (configRepository.androidSignupChat || userSettingsRepository.isBetaFunctionsEnabled()) {
                            if (userData.user?.isValidatedBySecurity == false) {
                                viewState.chatRegistration()
                                return
                            }
                        }
                        userLoggedIn = true
                        userData.user?.apply {
                            analyticAggregator.setupUserInfo(this)
                        }

                        showMap()
                    }

                    // A logout counts as unavailability where retry would not help, so it falls
                    // into the relogin or login branch.
                    override fun onLoggedOut() {
                        onDataNotAvailable(false)
                    }

                    override fun onDataNotAvailable(retryIsProbablyHelpful: Boolean) {
                        // Transient failures offer a retry and keep the current login state.
                        if (retryIsProbablyHelpful) {
                            viewState.showRetry()
                        } else {
                            userLoggedIn = false
                            // With no cached branding the auth mode is unknown, so a retry is
                            // offered. In password mode with both credentials stored, relogin
                            // runs, otherwise the login screen is shown.
                            if (brandingDataRepository.cachedBrandingInfo != null) {
                                if ((brandingDataRepository.cachedBrandingInfo?.authentication?.authenticationMode ?: AuthMode.Password) == AuthMode.Password) {
                                    val email = userSettingsRepository.getEmail()
                                    val password = userSettingsRepository.getPassword()
                                    if (email.isNotEmpty() && password.isNotEmpty()) {
                                        relogin(email, password)
                                    } else {
                                        showLoginScreen()
                                    }
                                } else {
                                    showLoginScreen()
                                }
                            } else {
                                viewState.showRetry()
                            }
                        }
                    }
                })
            }

            override fun onDataNotAvailable() {
                if (isDestroyed) return
                // Handler() takes the Looper of the thread running this callback, and retryHandler
                // keeps only the newest handler.
                val handler = Handler()
                retryHandler = handler
                // Handler() binds to the calling thread's Looper. A failed branding request
                // retries every 500 ms and keeps retrying until branding arrives or the presenter
                // is destroyed.
                handler.postDelayed({ requestSettings() }, 500)
            }
        })
    }

}
