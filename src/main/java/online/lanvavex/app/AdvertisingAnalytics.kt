/*
 * Sends analytics events to a configurable test endpoint, but only on the device whose stored
 * advertising ID equals the configured test ID. event reads both settings from ConfigRepository,
 * compares them with AdvertisingIdStorage, builds an AdvertisingRequest and posts it through
 * RestApi on the io scheduler, logging the outcome on the main thread. Both dependencies come from
 * Injector lazily, on first use, and every send subscription is kept in one CompositeDisposable.
 */
package online.lanvavex.app

import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import online.lanvavex.app.DataModels.AdvertisingRequest
import online.lanvavex.app.data.net.BackendServiceKt
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector

class AdvertisingAnalytics : AnalyticsDelegate {

    private val compositeDisposable = CompositeDisposable()
    /**
     * Lazy, so Injector is not touched until the first event reaches this delegate.
     */
    private val configRepository: ConfigRepository by lazy {
        Injector.getInstance()
            .provideConfigComponent()
            .configRepository
    }

    private val restApi: RestApi by lazy{
        Injector.getInstance()
            .provideConfigComponent()
            .backendService
    }

    override fun event(event: Analytics.AnalyticsEvent, extra: String?, value: Int) {

        val testingUrl = configRepository.testAnalyticsUrl
        val testingAdvertisingId = configRepository.testAnalyticsAaId

        // If either setting is empty the event is dropped and no request is made.
        if (testingUrl.isNotEmpty() && testingAdvertisingId.isNotEmpty()) {
            val advertisingId = AdvertisingIdStorage.getAdvertisingId()
            // A device whose advertising ID differs from the configured test ID sends nothing, so
            // events only leave a single chosen device.
            if (testingAdvertisingId == advertisingId) {
                // event.name sends the enum constant's exact name, for example signin_first_click,
                // so that name is what the endpoint receives.
                val advertisingRequest = AdvertisingRequest(event = event.name, advertisingId = advertisingId, value = value, arguments = extra)

                // Both result branches and the error callback only write to the AdLog tag, so the
                // caller never learns whether the send worked.
                compositeDisposable.add(
                    restApi
                        .sendAdvertising(testingUrl, advertisingRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result ->
                                when (result) {
                                    is BackendServiceKt.Result.Success -> {
                                        Log.d("AdLog", "Success")
                                    }
                                    is BackendServiceKt.Result.Error -> {
                                        Log.d("AdLog", "Error: ${result.message}")
                                    }
                                }
                            },
                            {
                                Log.d("AdLog", it.message.toString())
                            }
                        )
                )
            }
        }

    }

}
