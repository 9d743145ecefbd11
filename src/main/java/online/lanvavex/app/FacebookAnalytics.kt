/*
 * Sends analytics events to a Facebook App Events logger created for apiKey. The event name is the
 * enum name, and describe and value travel in a Bundle.
 */
package online.lanvavex.app

import android.app.Application
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger

class FacebookAnalytics(apiKey : String, application: Application) : AnalyticsDelegate {
    private val logger = AppEventsLogger.newLogger(application, apiKey)

    override fun event(event: Analytics.AnalyticsEvent, describe: String?, value: Int) {
        logger.logEvent(event.name, Bundle().apply {
            putString("describe", describe)
            putInt("value", value)
        })
    }
}
