/*
 * Describes one gallery picture and lets Android pass it between components in a Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 */
package online.lanvavex.app.DataModels

import android.os.Parcel
import android.os.Parcelable

data class GalleryImage(
    val url: String = "",
    val original: Boolean = false,
    val order: Int = 0,
    val creationDate: String = "",
    val troubleType: String = "",
) : Parcelable
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // The Boolean is written as 1 for true and 0 for false, and any nonzero value reads back
        // as true.
        parcel.writeInt(if (original) 1 else 0)
        parcel.writeInt(order)
        parcel.writeString(creationDate)
        parcel.writeString(troubleType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GalleryImage> {
        override fun createFromParcel(parcel: Parcel): GalleryImage {
            // Reads the fields back in the order writeToParcel wrote them.
            return GalleryImage(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<GalleryImage?> {
            return arrayOfNulls(size)
        }
    }
}
