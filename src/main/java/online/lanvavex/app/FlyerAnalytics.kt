/*
 * Starts the AppsFlyer SDK when constructed and reports each analytics event under its toString,
 * with describe and value sent as a map.
 */
package online.lanvavex.app

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib

class FlyerAnalytics(apiKey: String, application: Application) : AnalyticsDelegate {
    /**
     * The !! throws at construction if the application has no base context yet.
     */
    var context: Context = application.baseContext!!

    init {
        AppsFlyerLib.getInstance().init(apiKey, null, application)
        AppsFlyerLib.getInstance().startTracking(application, apiKey)
    }

    override fun event(event: Analytics.AnalyticsEvent, describe: String?, value: Int) {
        AppsFlyerLib.getInstance().trackEvent(context, event.toString(), mapOf("describe" to describe, "value" to value))
    }
}
