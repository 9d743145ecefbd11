/*
 * Declares how every map object is made for one implementation, returning wrappers so
 * GoogleMapView never touches a map SDK type. Points, icons and options handed back in should come
 * from the same factory, because an implementation unwraps them by cast, as
 * MapboxPolylineOptionsWrapper does with its points.
 */
package online.lanvavex.app.widgets.map.googleMapbox.factory

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper

/**
 * Makes the map objects of one implementation (Google Maps or Mapbox), so GoogleMapView can run
 * over either.
 */
interface MapFactory {
    /**
     * The zoom used for ZoomLevel.RADAR.
     */
    val radarZoom: Double

    fun newMapViewWrapper(activity: Activity, container: ViewGroup): MapViewWrapper

    /**
     * The options either go to MapWrapper.addMarker or are paired with a car by
     * newCarClusterItemWrapper for the cluster manager.
     */
    fun newMarkerOptions(
        iconWrapper: IconWrapper,
        position: LatLngWrapper,
        title: String? = null,
        snippet: String? = null,
        zIndex: Float? = null,
        centerXY: Pair<Float, Float>? = null
    ): MarkerOptionsWrapper

    fun newPolylineOptions(width: Float, color: Int, latLngs: List<LatLngWrapper>): PolylineOptionsWrapper

    /**
     * holes are inner rings cut out of the outer ring; there are none by default.
     */
    fun newPolygonOptions(
        color: Int,
        outerCoordinates: List<LatLngWrapper>,
        strokeColor: Int,
        strokeWidth: Float,
        zIndex: Float? = null,
        holes: List<List<LatLngWrapper>> = emptyList()
    ): PolygonOptionsWrapper

    /**
     * Pass the result to newLatLngBoundsUpdate to fit the camera around all the points.
     */
    fun newLatLngBounds(latLngs: List<LatLngWrapper>): LatLngBoundsWrapper

    /**
     * Needs the MapWrapper from MapViewWrapper.getMapAsync, so the manager can only be made once
     * the map is ready.
     */
    fun newClusterManager(context: Context, mapWrapper: MapWrapper): ClusterManagerWrapper

    fun newCarClusterItemWrapper(carData: CarData, markerOptionsWrapper: MarkerOptionsWrapper): ClusterItemWrapper

    fun newZoomInUpdate(): CameraUpdateWrapper

    fun newZoomOutUpdate(): CameraUpdateWrapper

    fun newLatLngBoundsUpdate(latLngBounds: LatLngBoundsWrapper, padding: Int): CameraUpdateWrapper

    fun newLatLngZoomUpdate(latLngWrapper: LatLngWrapper, zoom: Double): CameraUpdateWrapper

    fun newZoomToUpdate(zoom: Double): CameraUpdateWrapper

    fun newLatLng(latitude: Double, longitude: Double): LatLngWrapper

    fun fromBitmap(bitmap: Bitmap): IconWrapper

    fun fromResource(id: Int): IconWrapper

    fun newCustomClusterRenderer(
        context: Context,
        map: MapWrapper,
        clusterManager: ClusterManagerWrapper,
        clusterRendererWrapper: ClusterRendererWrapper
    ): CustomClusterRenderer
}
