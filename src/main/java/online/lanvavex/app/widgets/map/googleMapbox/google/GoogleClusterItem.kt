/*
 * Adapts one CarData into a clustering item that carries its marker wrapper and reports no title
 * or snippet.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper

class GoogleClusterItem(
    val carData: CarData,
    val marker: MarkerOptionsWrapper
) : ClusterItem {

    /**
     * Computed once, so the item keeps the coordinates carData had when it was built.
     */
    private val latLng = LatLng(carData.lat, carData.lon)

    override fun getPosition(): LatLng {
        return latLng
    }

    override fun getTitle(): String? {
        return null
    }

    override fun getSnippet(): String? {
        return null
    }
}
