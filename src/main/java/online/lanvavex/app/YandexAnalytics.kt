/*
 * Sends analytics events to YandexMetrica, which is set up once when the object is built.
 */
package online.lanvavex.app

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class YandexAnalytics(apiKey : String, application : Application) : AnalyticsDelegate {
    init {
        val config = YandexMetricaConfig.newConfigBuilder(apiKey)
        config.withLocationTracking(true)
        YandexMetrica.activate(application, config.build())
        YandexMetrica.enableActivityAutoTracking(application)
    }

    override fun event(event: Analytics.AnalyticsEvent, label: String?, value: Int) {
        // Only the event name is reported; label and value are not passed on.
        YandexMetrica.reportEvent(event.name)
    }
}
