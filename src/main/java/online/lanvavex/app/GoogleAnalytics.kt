/*
 * Sends analytics events to a Google Analytics tracker made from apiKey, deriving category and
 * action from the event name. If the tracker is null, events are dropped.
 */
package online.lanvavex.app

import android.app.Application
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

class GoogleAnalytics(apiKey: String, application: Application) : AnalyticsDelegate {

    private val mAnalytics: com.google.android.gms.analytics.GoogleAnalytics? =
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(application)
    private val mTracker: Tracker? = mAnalytics?.newTracker(apiKey)

    override fun event(event: Analytics.AnalyticsEvent, label: String?, value: Int) {
        // For SCREEN_OPEN_CART, the first part becomes category SCREEN and the rest is rejoined
        // into action OPEN_CART. A name with no underscore leaves the action empty.
        val events = event.name.split("_")
        var category = ""
        var action = ""
        events.forEach {
            when {
                        category == "" -> category = it
                        action == "" -> action = it
                        else -> action += "_$it"
            }
        }
        mTracker?.send(HitBuilders.EventBuilder().apply {
            setCategory(category)
            setAction(action)
            setLabel(label)
            setValue(value.toLong())
        }.build())
    }

}
