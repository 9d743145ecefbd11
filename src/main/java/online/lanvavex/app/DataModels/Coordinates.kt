/*
 * Carries a latitude/longitude pair, both 0.0 by default, that Android can pass between components
 * by writing it to a Parcel and rebuilding it through CREATOR.
 */
package online.lanvavex.app.DataModels

import android.os.Parcel
import android.os.Parcelable

data class Coordinates(
    @JvmField val latitude: Double = 0.0,
    @JvmField val longitude: Double = 0.0
) : Parcelable {

    class Creator : Parcelable.Creator<Coordinates> {
        override fun createFromParcel(
            parcel: Parcel
        ): Coordinates {
            // Values are read by position: latitude first, then longitude, in the order
            // writeToParcel writes them, so changing either side swaps the values.
            return Coordinates(
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<Coordinates?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Coordinates> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

}
