/*
 * Radar settings that can pass through a Parcel and embed a RadarTime; fields are written and read
 * in one fixed order, with booleans stored as ints.
 */
package online.lanvavex.app.DataModels.radar

import android.os.Parcel
import android.os.Parcelable

data class SettingsCarRadar (
    val enabled: Boolean = false,
    val maxDistanceMeters: Int = 0,
    val maxRadarsCountPerUser: Int = 0,
    val maxRadarTime: RadarTime = RadarTime(),
    val allowRepeatingRadars: Boolean = false,
): Parcelable {
    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeInt(maxDistanceMeters)
        parcel.writeInt(maxRadarsCountPerUser)
        // Writes the five RadarTime ints inline, between the count and the repeat flag, with no
        // marker or null check.
        maxRadarTime.writeToParcel(parcel, 0)
        parcel.writeInt(if (allowRepeatingRadars) 1 else 0)
    }
    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator: Parcelable.Creator<SettingsCarRadar>
    {
        override fun createFromParcel(source: Parcel): SettingsCarRadar {
            return SettingsCarRadar(
                enabled = source.readInt() != 0,
                maxDistanceMeters = source.readInt(),
                maxRadarsCountPerUser = source.readInt(),
                maxRadarTime = RadarTime.CREATOR.createFromParcel(source),
                allowRepeatingRadars = source.readInt() != 0,
            )
        }
        override fun newArray(size: Int): Array<SettingsCarRadar?> = arrayOfNulls(size)
    }
}
