package online.lanvavex.app.widgets.map.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The camera of a map view: its centre and zoom. Passed between screens as an intent extra.
 */
@Parcelize
data class CameraInfo(val lat: Double, val lng: Double, val zoom: Double) : Parcelable
