package online.lanvavex.app

/**
 * One analytics backend that Analytics passes every event to.
 */
interface AnalyticsDelegate {
    fun event(event: Analytics.AnalyticsEvent, describe: String?, value: Int)
}
