/*
 * Builds the Google Maps versions of the MapFactory objects, so shared map code can create views,
 * markers, shapes, bounds, camera moves, icons and clustering objects without using the Google SDK
 * directly. Most methods pass their arguments by name into a matching Google wrapper, while camera
 * updates are built immediately through CameraUpdateFactory. Several methods downcast the abstract
 * wrappers they receive to their Google classes. Every wrapper passed back in must therefore come
 * from this factory or from GoogleMapViewWrapper, or the cast throws ClassCastException.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.IconWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngBoundsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapFactory
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleClusterItem
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleCustomClusterRenderer

object GoogleMapFactory : MapFactory {

    /**
     * Kept as a Double like the rest of the zoom API; the camera methods below narrow such values
     * to Float.
     */
    override val radarZoom: Double = 13.0

    override fun newMapViewWrapper(
        activity: Activity,
        container: ViewGroup
    ) = GoogleMapViewWrapper(
        activity = activity,
        container = container
    )

    override fun newMarkerOptions(
        icon: IconWrapper,
        position: LatLngWrapper,
        title: String?,
        snippet: String?,
        zIndex: Float?,
        anchor: Pair<Float, Float>?
    ) = GoogleMarkerOptionsWrapper(
        icon = icon,
        position = position,
        title = title,
        snippet = snippet,
        zIndex = zIndex,
        anchor = anchor
    )

    override fun newPolylineOptions(
        width: Float,
        color: Int,
        latLngs: List<LatLngWrapper>
    ) = GooglePolylineOptionsWrapper(
        width = width,
        color = color,
        latLngs = latLngs
    )

    /**
     * Named arguments let the wrapper receive these in a different order than they are declared
     * here, so reordering either list is harmless as long as the names match.
     */
    override fun newPolygonOptions(
        fillColor: Int,
        latLngWrappers: List<LatLngWrapper>,
        strokeColor: Int,
        strokeWidth: Float,
        zIndex: Float?,
        holes: List<List<LatLngWrapper>>
    ) = GooglePolygonOptionsWrapper(
        strokeColor = strokeColor,
        latLngWrappers = latLngWrappers,
        fillColor = fillColor,
        strokeWidth = strokeWidth,
        zIndex = zIndex,
        holes = holes
    )

    override fun newLatLngBounds(
        latLngs: List<LatLngWrapper>
    ) = GoogleLatLngBoundsWrapper(
        latLngs = latLngs
    )

    /**
     * The cast requires the MapWrapper delivered by GoogleMapViewWrapper.getMapAsync; a MapWrapper
     * from another map implementation throws here.
     */
    override fun newClusterManager(
        context: Context,
        mapWrapper: MapWrapper
    ) = GoogleClusterManagerWrapper(
        context = context,
        mapWrapper = mapWrapper as GoogleMapWrapper
    )

    /**
     * Pairs the car data with its marker options inside a GoogleClusterItem, then wraps that item
     * so clustering code can handle it abstractly.
     */
    override fun newCarClusterItemWrapper(
        carData: CarData,
        markerOptionsWrapper: MarkerOptionsWrapper
    ) = GoogleClusterItemWrapper(
        googleClusterItem = GoogleClusterItem(
            carData = carData,
            marker = markerOptionsWrapper)
    )

    /**
     * Zooms in one level from the current zoom, for example from 12 to 13, and keeps the current
     * camera target.
     */
    override fun newZoomInUpdate() = GoogleCameraUpdateWrapper(
        cameraUpdate = CameraUpdateFactory.zoomIn()
    )

    override fun newZoomOutUpdate() = GoogleCameraUpdateWrapper(
        cameraUpdate = CameraUpdateFactory.zoomOut()
    )

    /**
     * The bounds wrapper is built into a Google LatLngBounds here, and padding is the gap in
     * pixels kept from each map edge. The Maps SDK rejects this form of update if it is applied
     * before the map view has been laid out.
     */
    override fun newLatLngBoundsUpdate(
        latLngBounds: LatLngBoundsWrapper,
        padding: Int
    ) = GoogleCameraUpdateWrapper(
        cameraUpdate = CameraUpdateFactory.newLatLngBounds((latLngBounds as GoogleLatLngBoundsWrapper).build(), padding)
    )

    /**
     * Zoom is narrowed to Float, so 13.0 becomes 13.0f; the LatLngWrapper must be a
     * GoogleLatLngWrapper or the cast throws.
     */
    override fun newLatLngZoomUpdate(
        latLngWrapper: LatLngWrapper,
        zoom: Double
    ) = GoogleCameraUpdateWrapper(
        cameraUpdate = CameraUpdateFactory.newLatLngZoom((latLngWrapper as GoogleLatLngWrapper).latLng, zoom.toFloat())
    )

    override fun newZoomToUpdate(
        zoom: Double
    ) = GoogleCameraUpdateWrapper(
        cameraUpdate = CameraUpdateFactory.zoomTo(zoom.toFloat())
    )

    override fun newLatLng(
        latitude: Double,
        longitude: Double
    ) = GoogleLatLngWrapper(
        latitude = latitude,
        longitude = longitude
    )

    override fun fromBitmap(bitmap: Bitmap) = GoogleIconWrapper(
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    )

    /**
     * Expects a drawable resource id, while fromBitmap wraps a bitmap that has already been
     * rendered.
     */
    override fun fromResource(id: Int) = GoogleIconWrapper(
        bitmapDescriptor = BitmapDescriptorFactory.fromResource(id)
    )


    /**
     * Unlike newClusterManager, this method does no casts; the wrappers go to
     * GoogleCustomClusterRenderer as received.
     */
    override fun newCustomClusterRenderer(
        context: Context,
        map: MapWrapper,
        clusterManager: ClusterManagerWrapper,
        clusterRendererWrapper: ClusterRendererWrapper)
    = GoogleCustomClusterRenderer(
        context = context,
        map = map,
        clusterManager = clusterManager,
        clusterRendererWrapper = clusterRendererWrapper
    )
}
