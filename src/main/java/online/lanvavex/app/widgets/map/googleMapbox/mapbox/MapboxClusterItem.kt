/*
 * Adapts a car record to the Mapbox clustering plugin, carrying its marker options and giving no
 * title or snippet.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterItem

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper

class MapboxClusterItem(
    val carData: CarData,
    val marker: MarkerOptionsWrapper
) : ClusterItem {

    /**
     * Computed once from carData's lat and lon when the item is built.
     */
    private val latLng: LatLng = LatLng(carData.lat, carData.lon)

    override fun getSnippet(): Nothing? = null
    override fun getTitle(): Nothing? = null
    override fun getPosition(): LatLng = latLng
}
