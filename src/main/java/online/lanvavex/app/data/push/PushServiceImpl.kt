/*
 * Keeps the device's push token in user settings and reports it to the backend. registerToken only
 * stores a new token and marks it for sending. sendTokenIfNeeded reads the token from
 * pushIdService on the io scheduler, stores it if it changed, and posts the stored token through
 * RestApi when the refresh flag is set or the token differs from the server's id. The first flag
 * lets the send run until one succeeds, after which calls return early until resetFirst.
 * unregisterToken reads the token the same way and asks the backend to drop it, and both chains
 * log their outcome on the main thread.
 */
package online.lanvavex.app.data.push

import android.util.Log
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.UserSettingsRepository

class PushServiceImpl(internal val backendService: RestApi,
                      internal val userSettingsRepository: UserSettingsRepository,
                      private val analyticAggregator: AnalyticAggregator,
                      private val pushIdService: PushIdService) : PushService {
    /**
     * Gate for sendTokenIfNeeded: it stays true until a registration callback succeeds, and
     * resetFirst sets it back.
     */
    internal var first: Boolean = true

    override fun resetFirst() {
        first = true
    }

    override fun registerToken(token: String) {
        userSettingsRepository.pushToken = token
        // Marks the stored token as not yet sent, so the next sendTokenIfNeeded posts it even when
        // it matches serverFcmId.
        userSettingsRepository.isNeedRefreshToken = true
        analyticAggregator.setCustomData("push_notification_token", token)
    }

    override fun sendTokenIfNeeded(serverFcmId: String?) {
        if (!first) {
            return
        }
        pushIdService.token
            .subscribeOn(Schedulers.io())
            .map { token ->
                if (token.isNotEmpty() && token != userSettingsRepository.pushToken) {
                    userSettingsRepository.pushToken = token
                    userSettingsRepository.isNeedRefreshToken = true
                }
                return@map token
            }
            .flatMapCompletable { token ->
                Completable.create { emitter ->
                    if (userSettingsRepository.isNeedRefreshToken ||
                        token != serverFcmId)
                        // Runs when the flag is set or the token differs from serverFcmId, so
                        // token "b" with serverFcmId "a" is posted. It sends the stored pushToken,
                        // not the emitted token. When neither condition holds, the else completes
                        // at once and first stays true, so a later call checks again.
                        backendService.registerPushToken(userSettingsRepository.pushToken,
                            object : RestApi.ResponseCallback<Unit> {
                                override fun onSuccess(responseData: Unit) {
                                    Log.d("lanvavex", "${this@PushServiceImpl.javaClass.simpleName} Token send successful")
                                    userSettingsRepository.isNeedRefreshToken = false
                                    // Only success closes the gate. The error path leaves first
                                    // true so a later call retries.
                                    first = false
                                    emitter.onComplete()
                                }

                                override fun onDataNotAvailable(code: Int, message: String?) {
                                    Log.d("lanvavex", "${this@PushServiceImpl.javaClass.simpleName} Token send error")
                                    // Keeps the flag raised so the next attempt posts the token
                                    // again.
                                    userSettingsRepository.isNeedRefreshToken = true
                                    emitter.onError(Throwable(message.toString()))
                                }
                            })
                    else
                        emitter.onComplete()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.d("lanvavex", "Token send error: ${it.message}") },
                onComplete = { Log.d("lanvavex", "Token send: onComplete()") }
            )
    }

    override fun unregisterToken() {
        // Same token refresh as sendTokenIfNeeded, but not gated by first, and the backend call
        // below uses the emitted token rather than the stored one.
        pushIdService.token
            .subscribeOn(Schedulers.io())
            .map { token ->
                if (token.isNotEmpty() && token != userSettingsRepository.pushToken) {
                    userSettingsRepository.pushToken = token
                    userSettingsRepository.isNeedRefreshToken = true
                }
                return@map token
            }
            .flatMapCompletable { token ->
                Completable.create { emitter ->
                    backendService.unregisterPushToken(token,
                        object : RestApi.ResponseCallback<Unit> {
                            override fun onSuccess(responseData: Unit) {
                                Log.d("lanvavex", "${this@PushServiceImpl.javaClass.simpleName} Token unregistered successful")
                                emitter.onComplete()
                            }

                            override fun onDataNotAvailable(code: Int, message: String?) {
                                Log.d("lanvavex", "${this@PushServiceImpl.javaClass.simpleName} Token unregister error")
                                emitter.onError(Throwable(message.toString()))
                            }
                        })
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.d("lanvavex", "UnregisterToken: ${it.message}") },
                onComplete = { Log.d("lanvavex", "UnregisterToken: onComplete()") }
            )
    }
}
