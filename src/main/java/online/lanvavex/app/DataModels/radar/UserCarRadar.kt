/*
 * Holds a user's car radar state, meaning a search flag plus the radar's parameters, and works out
 * when a timed search ends and how much time is left. The end time is the start time plus the
 * RadarTime parts, and the remaining time is measured from the current clock to that end and
 * formatted as text.
 */
package online.lanvavex.app.DataModels.radar

import online.lanvavex.app.data.net.BackendServiceKt
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

data class UserCarRadar(
    val isSearchingNow: Boolean = false,
    val carRadarParams: CarRadarParams = CarRadarParams()
){
    data class CarRadarParams(
        val radarId: String? = null,
        val active: Boolean? = null,
        val carRadarName: String? = null,
        val centerLat: Double = 0.0,
        val centerLon: Double = 0.0,
        val radiusMeters: Int = 0,
        val bookCarWhenFound: Boolean = false,
        val modelsFilter: List<String>? = null,
        val timeToSearch: RadarTime = RadarTime(),
        val timeToStartSearch: DateTime? = null,
        val carRadarRecurrentParams: CarRadarRecurrentParams? = null
    ): BackendServiceKt.Payload {

        /**
         * Throws if timeToStartSearch is null, so read this only after a start time is set; for
         * example, a 1h 30m search starting at 10:00 ends at 11:30.
         */
        val endTime: DateTime
            get() = timeToStartSearch!!.plusDays(timeToSearch.days)
                .plusHours(timeToSearch.hours)
                .plusMinutes(timeToSearch.minutes)
                .plusSeconds(timeToSearch.seconds)
                .plusMillis(timeToSearch.milliseconds)

        val timeLeft: String
            get() {
                // If endTime has already passed, the period is negative and the rounding below
                // does not apply.
                var period = Duration(DateTime.now(), endTime).toPeriod()
                // Round partial minutes up
                if (period.seconds > 0) {
                    // Example: 1h 4m 30s becomes 1h 5m; leftover milliseconds alone do not round
                    // up.
                    period = period.plusMinutes(1)
                }
                return radarFormatter.print(period.normalizedStandard())
            }

        companion object {

            /**
             * Built once on first use and shared by every instance.
             */
            private val radarFormatter: PeriodFormatter by lazy {
                PeriodFormatterBuilder()
                    .appendDays().appendSuffix("d ")
                    .appendHours().appendSuffix("h ")
                    .appendMinutes().appendSuffix("m")
                    .printZeroAlways()
                    .toFormatter()
            }
        }
    }

    /**
     * Every flag defaults to false.
     */
    data class CarRadarRecurrentParams(
        val isRecurrent: Boolean = false,
        val su: Boolean = false,
        val mo: Boolean = false,
        val tu: Boolean = false,
        val we: Boolean = false,
        val th: Boolean = false,
        val fr: Boolean = false,
        val sa: Boolean = false
    )
}
