/*
 * A duration split into days, hours, minutes, seconds and milliseconds that can pass through a
 * Parcel. writeToParcel and the Creator must handle the five ints in the same order.
 */
package online.lanvavex.app.DataModels.radar

import android.os.Parcel
import android.os.Parcelable

data class RadarTime (
    val days: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0,
    val milliseconds: Int = 0,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(days)
        parcel.writeInt(hours)
        parcel.writeInt(minutes)
        parcel.writeInt(seconds)
        parcel.writeInt(milliseconds)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator: Parcelable.Creator<RadarTime>
    {
        override fun createFromParcel(source: Parcel): RadarTime {
            // Named arguments are evaluated in the order written, so the five readInt calls
            // consume values in the order writeToParcel stored them.
            return RadarTime(
                days = source.readInt(), hours = source.readInt(), minutes = source.readInt(),
                seconds = source.readInt(), milliseconds = source.readInt()
            )
        }
        override fun newArray(size: Int): Array<RadarTime?> = arrayOfNulls(size)
    }
}
