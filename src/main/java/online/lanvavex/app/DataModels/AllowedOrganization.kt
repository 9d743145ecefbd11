package online.lanvavex.app.DataModels

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Organization paying for the corporate ride.
 */
@Parcelize
data class AllowedOrganization(val id: String = "", val name: String = "") : Parcelable
