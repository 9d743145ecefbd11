/*
 * Parcelable rental report holding order counts, minutes, distances and money sums, built from
 * JSON text through map; @Parcelize lets it be written to a Parcel.
 */
package online.lanvavex.app.DataModels

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class RentReport(
        val bonusesUsedInKops: Int = 0,
        val driveMinutes: Int      = 0,
        val parkMinutes: Int       = 0,
        val totalInKops: Int       = 0,
        val totalToPay: Int        = 0,
        val overrunCost: Int       = 0,
        val overrun: Float         = 0F,
        val totalOrdersCount: Int  = 0,
        val startedOrdersCount: Int= 0,
        val totalRun: Float        = 0F,
        val driveTotalInKops: Int  = 0,
        val parkTotalInKops: Int   = 0,
        var chooseRatesCostInKops: Int = 0,
        var ratePacksSumInKops: Int = 0
): Parcelable {

    companion object {

        /**
         * Parses the JSON text with the parser kept in CarBookingResponseData.
         */
        fun map (reportString: String?): RentReport {
            // When parsing yields null, as Gson does for a null string, an all-zero report is
            // returned, so callers never get null.
            return CarBookingResponseData.gson.fromJson(reportString, RentReport::class.java) ?: RentReport()
        }
    }
}
