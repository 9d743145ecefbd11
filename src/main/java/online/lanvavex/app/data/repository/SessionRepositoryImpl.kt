/*
 * Keeps the user's session for the app. The SessionData lives in a PaperCache under a fixed key,
 * and each refresh or actualize response, and each accepted sign-in, is written into it before
 * callers hear the result. Network work goes through RestApi callbacks. signIn posts its results
 * to the UI through NetworkExecutor, refresh reports through one stored RefreshCallback, and
 * actualizeSessionData wraps the call in an Rx Single delivered on the main thread. After each
 * stored response the negative-balance flag is re-checked, so the warning can fire once per
 * negative stretch.
 */
package online.lanvavex.app.data.repository

import android.util.Log

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import online.lanvavex.app.Activities.ActualizeSessionResult

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.OrderData
import online.lanvavex.app.DataModels.PersonalData
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.executor.NetworkExecutor
import online.lanvavex.app.data.local.PaperCache
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.push.PushService
import online.lanvavex.app.presentation.view.RegistrationView
import online.lanvavex.app.utils.NullableWrapper

class SessionRepositoryImpl(
    internal val networkExecutor: NetworkExecutor,
    private val backendService: RestApi,
    internal val userSettingsRepository: UserSettingsRepository,
    private val pushService: PushService,
    internal val analyticAggregator: AnalyticAggregator,
) : SessionRepository {

    /**
     * Backing store for the session under KEY_SESSION_DATA. getSessionData and setSessionData read
     * and write its value directly.
     */
    private val cache: PaperCache<SessionData> = PaperCache(KEY_SESSION_DATA, SessionData::class.java)

    /**
     * Replaced on every refreshUserData call and read only when a response arrives. A newer caller
     * therefore takes over the callback of a request that is already in flight.
     */
    private var refreshCallback: SessionRepository.RefreshCallback? = null
    /**
     * Guards against overlapping refresh requests. It is set before the call and cleared in both
     * response branches.
     */
    private var downloading: Boolean = false
    /**
     * Held in memory only, not in the cache, so it lives no longer than this instance.
     */
    var selectedCarValue: CarData? = null
    /**
     * Set by cancelWork and reset by refreshUserData. refresh itself never clears it.
     */
    private var isCancelled: Boolean = false

    /**
     * Время в мсек, когда снова делаем запрос, если такой не удался
     */
    var retryDelay: Long = 3000

    override fun getSessionData(): SessionData? = cache.value

    override fun setSessionData(data: SessionData?) {
        cache.value = data
    }

    /**
     * Captured once from the cache at construction. It must stay declared after cache: Kotlin runs
     * property initializers in order, and cache would still be null here otherwise.
     */
    private val observable: Observable<NullableWrapper<SessionData>> = cache.observable

    override fun getObservable(): Observable<NullableWrapper<SessionData>> = observable

    //true if we should show notification about negative balance, false otherwise
    private var isNeedToShowNegativeBalanceWarning: Boolean = true

    override fun getSelectedCar(): CarData? {
        return selectedCarValue
    }

    override fun setSelectedCar(car: CarData?) {
        this.selectedCarValue = car
    }

    override fun getOrderState(): OrderState? {
        return sessionData?.user?.order?.state
    }

    override fun getUserData(): UserData? {
        return sessionData?.user
    }

    override fun setUserData(userData: UserData?) {
        // Needs a stored session, or the !! throws. It writes back into the cache a copy with only
        // the user replaced.
        cache.value = sessionData!!.copy(user = userData)
    }

    override fun isLoggedIn(): Boolean {
        return sessionData?.loggedIn == true
    }

    /**
     * After notifying the caller, success also sets the refresh-token flag. Both outcomes go
     * straight from the RestApi callback, without the UI posting that signIn uses.
     */
    override fun signUp(registrationModel: RegistrationView.RegistrationModel, signUpCallback: SessionRepository.SignUpCallback) {
        backendService.signUp(registrationModel, object : RestApi.ResponseCallback<Unit> {
            override fun onSuccess(t: Unit) {
                signUpCallback.onSignUpSuccess()
                userSettingsRepository.setIsNeedRefreshToken(true)
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                // Backend codes are remapped: 0 stays 0, 2 becomes 1, and 1, 3 or any other code
                // becomes 2.
                when (errorCode) {
                    0 -> signUpCallback.onFail(0, message)
                    1 -> signUpCallback.onFail(2, message)
                    2 -> signUpCallback.onFail(1, message)
                    3 -> signUpCallback.onFail(2, message)
                    else -> signUpCallback.onFail(2, message)
                }
            }
        })
    }

    override fun signIn(login: String, password: String, signInCallback: SessionRepository.SignInCallback) {
        Log.d(TAG, this.javaClass.simpleName + " Create sign in request")
        backendService.signIn(login, password, object : RestApi.ResponseCallback<SessionData> {
            override fun onSuccess(responseData: SessionData) {
                Log.d(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " Get sign in response")
                // Only an accepted login is stored. A rejected one reports code 3, which the
                // backend-error table below never produces.
                if (responseData.loggedIn) {
                    sessionData = responseData
                    updateNegativeBalanceFlag()
                    Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/signin success")
                    userSettingsRepository.setIsNeedRefreshToken(true)
                    analyticAggregator.setupUserInfo(responseData.user)
                    onSignInSuccess(responseData)
                } else {
                    Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/signin Rejected")
                    onError(3, "Wrong login or password")
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/signin error occurred")

                // Same remapping as signUp: 0 stays 0, 2 becomes 1, and everything else becomes 2.
                when (errorCode) {
                    0 -> onError(0, message)
                    1 -> onError(2, message)
                    3 -> onError(2, message)
                    2 -> {
                        Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/signin data not available")
                        onError(1, message)
                    }
                    else -> onError(2, message)
                }
            }

            // Both outcomes are posted through networkExecutor to the UI rather than called
            // directly from the response.
            private fun onSignInSuccess(data: SessionData) {
                networkExecutor.postOnUi(Runnable { signInCallback.onSignInSuccess(data) })
            }

            private fun onError(errorCode: Int, message: String?) {
                networkExecutor.postOnUi(Runnable { signInCallback.onError(errorCode, message) })
            }
        })
    }

    /**
     * Stores the callback and clears the cancelled flag, then starts refresh. Later direct refresh
     * calls reuse this callback.
     */
    override fun refreshUserData(refreshCallback: SessionRepository.RefreshCallback?) {
        this.refreshCallback = refreshCallback

        isCancelled = false
        refresh()
    }

    fun refresh() {
        Log.d(TAG, this.javaClass.simpleName + " Create user info request")
        // A refresh already in flight answers the new request at once with
        // onDataNotAvailable(true), without a second network call.
        if (downloading) {
            refreshCallback?.onDataNotAvailable(true)
            return
        }

        downloading = true
        backendService.getSessionData(object : RestApi.ResponseCallback<SessionData> {
            override fun onSuccess(responseData: SessionData) {
                Log.d(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " Get user info response")
                downloading = false

                // The response is stored even when loggedIn is false, so a logged-out session
                // replaces the cached one.
                sessionData = responseData
                updateNegativeBalanceFlag()
                if (responseData.loggedIn) {
                    Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/userinfo success")
                    // The push token is offered only when the response carries a user.
                    responseData.user?.let { pushService.sendTokenIfNeeded(it.fcmId) }

                    refreshCallback?.onSuccess(responseData)
                } else {
                    Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/userinfo need login")
                    refreshCallback?.onLoggedOut()
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                Log.i(TAG, (this@SessionRepositoryImpl.javaClass.simpleName
                        + " /profile/userinfo executeHttpRequest returned null "))
                downloading = false
                // Codes 0 and 1 report true. Code 3 marks the work cancelled before reporting
                // false. Code 2 and any other code report false.
                when (errorCode) {
                    0 -> refreshCallback?.onDataNotAvailable(true)
                    1 -> refreshCallback?.onDataNotAvailable(true)
                    3 -> {
                        cancelWork()
                        refreshCallback?.onDataNotAvailable(false)
                    }
                    2 -> {
                        Log.i(TAG, this@SessionRepositoryImpl.javaClass.simpleName + " /profile/userinfo data not available")
                        refreshCallback?.onDataNotAvailable(false)
                    }
                    else -> refreshCallback?.onDataNotAvailable(false)
                }
            }
        })
    }

    override fun isParked(): Boolean = getOrderState() == OrderState.Park

    /**
     * Bypasses the downloading guard and refreshCallback. Every backend outcome, errors included,
     * is emitted as a success value of ActualizeSessionResult. The result reaches callback on the
     * main thread, and disposing the returned Disposable stops it from arriving.
     */
    override fun actualizeSessionData(callback: (ActualizeSessionResult) -> Unit): Disposable =
        Single.create<ActualizeSessionResult> { emitter ->
            backendService.getSessionData(object : RestApi.ResponseCallback<SessionData> {
                override fun onSuccess(responseData: SessionData) {
                    sessionData = responseData
                    updateNegativeBalanceFlag()
                    val user = responseData.user
                    // Counts as Success only when loggedIn is true and a user is present. A
                    // logged-in response with a null user becomes LoggedOut.
                    emitter.onSuccess(
                        if (responseData.loggedIn && user != null) ActualizeSessionResult.Success(ActualizeSessionResult.SignedInSession(user))
                        else ActualizeSessionResult.LoggedOut
                    )
                }

                override fun onDataNotAvailable(errorCode: Int, message: String?) {
                    emitter.onSuccess(ActualizeSessionResult.Error(errorCode, message))
                }
            })
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result -> callback(result) }

    override fun cancelWork() {
        isCancelled = true
    }

    override fun hasOrder(): Boolean {
        // A null user, a null orders list or an empty list all count as no order.
        val numberOfOrders: Int? = getUserData()?.orders?.size
        return numberOfOrders?.let { it > 0 } ?: false
    }

    override fun getPersonalData(getPersonalDataCallback: SessionRepository.GetPersonalDataCallback) {
        backendService.getPersonalData(object : RestApi.ResponseCallback<PersonalData> {
            override fun onSuccess(responseData: PersonalData) {
                getPersonalDataCallback.onSuccess(responseData)
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                getPersonalDataCallback.onDataNotAvailableError()
            }
        })
    }

    override fun car(): CarData? {
        val order: OrderData? = sessionData?.user?.order
        return order?.car
    }

    override fun clean() {
        // Clears only the stored session. The selected car and the warning flag keep their values.
        sessionData = null
    }

    /**
     * Fires once per negative stretch. With the flag armed and a balance of -5, the first call
     * returns true and disarms it, and later calls return false. Only a balance above 0 here
     * re-arms it, or updateNegativeBalanceFlag seeing 0 or more.
     */
    override fun needToShowNegativeBalanceWarning(): Boolean {
        // With no stored user there is no warning and no flag change.
        sessionData?.user ?: return false
        val balance = sessionData?.user?.getCustomersBalance()!!
        return if (isNeedToShowNegativeBalanceWarning && balance  < 0) {
            isNeedToShowNegativeBalanceWarning = false
            true
        } else {
            if (balance  > 0) {
                isNeedToShowNegativeBalanceWarning = true
            }
            false
        }
    }

    /**
     * Re-arms unconditionally, whatever the current balance.
     */
    override fun setIsNeedToShowNegativeBalanceWarning() {
        isNeedToShowNegativeBalanceWarning = true
    }

    override fun updateNegativeBalanceFlag() {
        // Re-arms the warning once the balance is zero or more. Does nothing without a stored
        // session with a user.
        val balance = sessionData?.user?.getCustomersBalance() ?: return
        if (!isNeedToShowNegativeBalanceWarning && balance >= 0) {
            isNeedToShowNegativeBalanceWarning = true
        }
    }

    companion object {
        private const val KEY_SESSION_DATA = "sessionData"
        private const val TAG = "fleetapp"
    }
}
