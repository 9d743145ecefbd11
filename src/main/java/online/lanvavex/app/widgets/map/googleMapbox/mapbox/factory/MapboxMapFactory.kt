/*
 * Supplies the Mapbox implementation of the shared MapFactory interface as a singleton, so map
 * code written against the wrapper types gets Mapbox-backed objects. Each method wraps either its
 * arguments or a Mapbox CameraUpdateFactory result in a Mapbox wrapper class. The cluster-manager
 * and camera-update methods cast their wrapper arguments to Mapbox subclasses, so those arguments
 * must come from this factory or the cast throws ClassCastException.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup

import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.IconWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngBoundsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapFactory
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxClusterItem
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxCustomClusterRenderer

object MapboxMapFactory : MapFactory {

    override val radarZoom: Double = 12.0

    override fun newMapViewWrapper(activity: Activity, container: ViewGroup): MapboxMapViewWrapper {
        return MapboxMapViewWrapper(activity, container)
    }

    /**
     * zIndex and anchor are accepted to satisfy the interface but are not forwarded; only icon,
     * position, title and snippet reach the Mapbox marker options.
     */
    override fun newMarkerOptions(
        icon: IconWrapper,
        position: LatLngWrapper,
        title: String?,
        snippet: String?,
        zIndex: Float?,
        anchor: Pair<Float, Float>?
    ): MapboxMarkerOptionsWrapper =
        MapboxMarkerOptionsWrapper(icon, position, title, snippet)

    override fun newPolylineOptions(
        width: Float,
        color: Int,
        latLngs: List<LatLngWrapper>
    ): MapboxPolylineOptionsWrapper = MapboxPolylineOptionsWrapper(width, color, latLngs)

    /**
     * alpha is not passed on to the Mapbox polygon options, while holes, fill and stroke settings
     * are.
     */
    override fun newPolygonOptions(
        fillColor: Int,
        latLngWrappers: List<LatLngWrapper>,
        strokeColor: Int,
        strokeWidth: Float,
        alpha: Float?,
        holes: List<List<LatLngWrapper>>
    ): MapboxPolygonOptionsWrapper =
        MapboxPolygonOptionsWrapper(fillColor, latLngWrappers, strokeColor, strokeWidth, holes)

    override fun newLatLngBounds(latLngs: List<LatLngWrapper>): MapboxLatLngBoundsWrapper =
        MapboxLatLngBoundsWrapper(latLngs)

    /**
     * The cast requires a MapboxMapWrapper, such as the one MapboxMapViewWrapper.getMapAsync
     * delivers; any other MapWrapper implementation throws ClassCastException here.
     */
    override fun newClusterManager(context: Context, mapWrapper: MapWrapper) =
        MapboxClusterManagerWrapper(context, mapWrapper as MapboxMapWrapper)

    /**
     * The car data and its marker options are paired in one MapboxClusterItem, which is then
     * wrapped so the shared clustering code can handle it through the interface type.
     */
    override fun newCarClusterItemWrapper(
        carData: CarData,
        markerOptionsWrapper: MarkerOptionsWrapper
    ) = MapboxClusterItemWrapper(
        MapboxClusterItem(carData, markerOptionsWrapper)
    )

    override fun newZoomInUpdate() = MapboxCameraUpdateWrapper(CameraUpdateFactory.zoomIn())

    override fun newZoomOutUpdate() = MapboxCameraUpdateWrapper(CameraUpdateFactory.zoomOut())

    /**
     * The bounds wrapper must be a MapboxLatLngBoundsWrapper; build() turns it into the Mapbox
     * bounds type, and padding is passed through unchanged.
     */
    override fun newLatLngBoundsUpdate(latLngBounds: LatLngBoundsWrapper, padding: Int) =
        MapboxCameraUpdateWrapper(
            CameraUpdateFactory.newLatLngBounds((latLngBounds as MapboxLatLngBoundsWrapper).build(), padding)
        )

    /**
     * Only a MapboxLatLngWrapper is accepted, because its underlying Mapbox latLng is read
     * directly for the camera target.
     */
    override fun newLatLngZoomUpdate(latLngWrapper: LatLngWrapper, zoom: Double) =
        MapboxCameraUpdateWrapper(
            CameraUpdateFactory.newLatLngZoom(
                (latLngWrapper as MapboxLatLngWrapper).latLng, zoom
            )
        )

    override fun newZoomToUpdate(zoom: Double) =
        MapboxCameraUpdateWrapper(CameraUpdateFactory.zoomTo(zoom))

    override fun newLatLng(latitude: Double, longitude: Double) =
        MapboxLatLngWrapper(latitude, longitude)

    /**
     * Built on first icon request from the application context, so it is not tied to any activity.
     * LanvaVexApplication.instance must be set before the first fromBitmap or fromResource call.
     */
    private val iconFactory: IconFactory by lazy {
        IconFactory.getInstance(LanvaVexApplication.instance)
    }

    /**
     * Both icon methods share the lazily created iconFactory, so whichever of them is called first
     * triggers its creation.
     */
    override fun fromBitmap(bitmap: Bitmap) =
        MapboxIconWrapper(iconFactory.fromBitmap(bitmap))

    override fun fromResource(id: Int) = MapboxIconWrapper(iconFactory.fromResource(id))

    override fun newCustomClusterRenderer(
        context: Context,
        map: MapWrapper,
        clusterManager: ClusterManagerWrapper,
        clusterRendererWrapper: ClusterRendererWrapper
    ) = MapboxCustomClusterRenderer(context, map, clusterManager, clusterRendererWrapper)
}
