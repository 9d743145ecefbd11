/*
 * Application entry point that publishes itself as a global instance, then sets up crash
 * reporting, dependency injection, Joda time and the analytics back ends. Each keyed tracker is
 * added only when its key string resource is non-empty. The companion also holds a trace number, a
 * random UUID that request logs attach. Once TranslationTable.init() returns, getResources
 * switches from the platform resources to a cached LanvaVexResourcesKt built from the same assets,
 * display metrics and configuration, while baseResources keeps returning the platform object.
 */
package online.lanvavex.app

import android.content.res.Resources
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.facebook.FacebookSdk
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.vk.sdk.VKSdk
import io.fabric.sdk.android.Fabric
import java.util.UUID
import net.danlew.android.joda.JodaTimeAndroid
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.KotlinUtils
import rx_activity_result2.RxActivityResult

class LanvaVexApplication : MultiDexApplication() {
    companion object {
        @get:JvmName("instance")
        lateinit var instance: LanvaVexApplication
            private set

        private fun setInstance(app: LanvaVexApplication) {
            instance = app
        }

        fun getInstance(): LanvaVexApplication {
            return instance
        }

        /**
         * Created once when the companion loads, so it is the same for the whole process and
         * differs on each launch.
         */
        private val traceNumber = UUID.randomUUID().toString()
        fun getTraceNumber() = traceNumber
    }

    override fun onCreate() {
        super.onCreate()
        // Set before everything else so the initialisers below, and the debug logger's lazy paths,
        // can reach getInstance().
        setInstance(this)

        Fabric.with(Fabric.Builder(this).kits(Crashlytics(), Answers()).debuggable(true).build())

        Injector.getInstance().buildApplicationComponent(this)
        JodaTimeAndroid.init(this)

        val yandexMetricsKey = getString(R.string.yandex_metrics_key)
        // An empty key skips this tracker; the same pattern applies to Google Analytics, AppsFlyer
        // and Facebook below.
        if (yandexMetricsKey.isNotEmpty())
            Analytics.add(YandexAnalytics(getString(R.string.yandex_metrics_key), this))

        val googleAnalyticsKey = getString(R.string.ga_api_key)
        if (googleAnalyticsKey.isNotEmpty())
            Analytics.add(GoogleAnalytics(getString(R.string.ga_api_key), this))

        Log.d(AppsFlyerLib::class.java.simpleName, AppsFlyerLib.getInstance().sdkVersion)
        Log.d("Facebook", FacebookSdk.getSdkVersion())
        AdvertisingIdStorage.retrieveAdvertisingId(this)

        val appsFlyerKey = getString(R.string.appsflyer_tracking_key)
        if (appsFlyerKey.isNotEmpty())
            Analytics.add(FlyerAnalytics(getString(R.string.appsflyer_tracking_key), this))

        // Added without any key check, unlike the other trackers.
        Analytics.add(AdvertisingAnalytics())

        val facebookAppId = getString(R.string.facebook_app_id)
        if (facebookAppId.isNotEmpty()) {
            // A failed SDK initialisation is only logged, and the Facebook tracker is still added
            // afterwards.
            try {
                FacebookSdk.sdkInitialize(this)
            } catch (e: Exception) {
                KotlinUtils.logException(e)
            }
            Analytics.add(FacebookAnalytics(getString(R.string.facebook_app_id), this))
        }

        try {
            // A failure here is logged and startup continues.
            VKSdk.initialize(this)
        } catch (e: Exception) {
            KotlinUtils.logException(e)
        }

        RxPaparazzo.register(this);
        RxActivityResult.register(this)

        TranslationTable.init()
        // Set only after init returns, so any getResources call earlier in onCreate, including
        // calls made by the SDKs above, gets the platform resources.
        translationTableInitCalled = true
    }

    var translationTableInitCalled = false

    /**
     * Always returns the platform resources, bypassing the LanvaVexResourcesKt wrapper.
     */
    val baseResources: Resources get() = super.getResources()
    override fun getResources(): Resources {
        // One LanvaVexResourcesKt is built on first use after the flag is set, then reused.
        if (translationTableInitCalled) {
            if (lanvaVexResources == null)
                lanvaVexResources = LanvaVexResourcesKt(super.getAssets(), super.getResources().displayMetrics, super.getResources().configuration)
            return lanvaVexResources!!
        } else {
            return super.getResources()
        }
    }

    /**
     * Stays null until the first getResources call after the flag is set; setting it back to null
     * makes the next call build a new wrapper.
     */
    var lanvaVexResources: LanvaVexResourcesKt? = null
}
