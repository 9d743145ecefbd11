/*
 * Defines the common contract for the app's map backends and the logic they share. A factory picks
 * the backend for a configured map type. Subclasses implement drawing, camera, listener and
 * lifecycle methods, while this base class keeps the backend-independent geometry and car-state
 * work. Car lists and the selected car arrive through two relays and are combined, so drawCars
 * receives the latest of both. Circle perimeters are computed here and cached for later focusing,
 * and rent-end zones have forbidden zones cut out before reaching the subclass.
 */
package online.lanvavex.app.widgets.map

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup

import com.jakewharton.rxrelay2.BehaviorRelay
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeta
import com.mapbox.turf.TurfTransformation
import com.seisw.util.geom.Poly
import com.seisw.util.geom.PolyDefault

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.R
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.FuelStationData
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.Place
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper
import online.lanvavex.app.widgets.map.googleMapbox.GoogleMapView
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleMapFactory
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory.MapboxMapFactory
import online.lanvavex.app.widgets.map.model.CameraInfo
import online.lanvavex.app.widgets.map.model.Route
import online.lanvavex.app.widgets.map.vtm.OpenScienceMapView

abstract class AbstractMapView(private val context: Context) {

    companion object {
        /**
         * MAPBOX and GOOGLE both build a GoogleMapView and differ only in the factory passed in,
         * while OSM builds an OpenScienceMapView, which gets neither a factory nor the
         * isMarkerRent flag.
         */
        fun getFromMapType(activity: Activity,
                           mapType: ConfigRepository.MapType,
                           container: ViewGroup,
                           isMarkerRent: Boolean,
                           callback: () -> Unit): AbstractMapView {
            return when (mapType) {
                ConfigRepository.MapType.MAPBOX -> GoogleMapView(activity, container, callback, MapboxMapFactory, isMarkerRent)
                ConfigRepository.MapType.GOOGLE -> GoogleMapView(activity, container, callback, GoogleMapFactory, isMarkerRent)
                ConfigRepository.MapType.OSM -> OpenScienceMapView(activity, container, callback)
            }
        }
    }

    private enum class OverlapType { INSIDE, EDGE, OUTSIDE }

    enum class ZoomLevel { WORLD, CONTINENT, CITY, RADAR, STREETS, BUILDINGS, CURRENT }

    protected enum class MarkerBehavior { IGNORE, COMBINED, SEPARATE }

    data class SetCarData(val cars: List<CarData>,
                          val carsFilter: List<String>,
                          val isRentCar: Boolean)

    interface MarkerClickListener {
        fun onMarkerClick(car: CarData)

        fun onLoadingFuelStation()

        fun onMarkerFuelStationClick(station: FuelStationData)
    }

    /**
     * The integer resource is used as an index into the enum, so 0 gives IGNORE, 1 COMBINED and 2
     * SEPARATE. Any other value throws during construction.
     */
    protected val markerBehavior = MarkerBehavior.values()[context.resources.getInteger(R.integer.markerBehavior)]

    /**
     * Only drawCircle assigns this.
     */
    private lateinit var circlePerimeter: List<Coordinates>

    interface ZoneClickListener {
        fun onZoneClick(it: Zone)
    }

    interface MapClickListener {
        fun onMapClick(coordinates: Coordinates)
    }

    var scale = 7.7f

    protected val isMarkerRent: Boolean by lazy { context.resources.getBoolean(R.bool.is_marker_rent) }

    abstract var cameraInfo: CameraInfo

    abstract fun zoomIn()

    abstract fun zoomOut()

    abstract fun drawWalkRoute(route: Route)

    abstract fun removeWalkRoute()

    abstract fun focusRoute(coordinate: List<Coordinates>, padding: Int)

    abstract fun zoomCamera(level: ZoomLevel)

    abstract fun focusArea(coordinates: List<Coordinates>)

    abstract fun focusInitial(coordinates: List<Coordinates>)

    protected abstract fun focusCircle(perimeter: List<Coordinates>)

    abstract fun focusPoint(coordinates: Coordinates, level: ZoomLevel = ZoomLevel.CURRENT)

    /**
     * Refocuses on the last circle drawn with drawCircle. Calling it before any drawCircle throws,
     * because circlePerimeter is still uninitialized.
     */
    fun focusCircle() {
        focusCircle(circlePerimeter)
    }

    private val compositeDisposable = CompositeDisposable()

    // Clusters are enabled by config, except for users whose access level mentions "technician"
    val useClusters: Boolean = run {
        if (context.resources.getBoolean(R.bool.useClusters)) {
            // If there is no user data or no access level, the comparison is null != true, which
            // is true, so clusters stay on.
            Injector.getInstance().provideSessionComponent().sessionRepository.userData?.accessLevel?.toLowerCase()?.contains("technician") != true
        } else false
    }

    private val carsRelay = BehaviorRelay.create<SetCarData>()

    /**
     * Starting with a wrapped null lets combineLatest emit as soon as the first car list arrives,
     * without waiting for a selection.
     */
    private val selectedCarRelay = BehaviorRelay.createDefault<NullableWrapper<CarData>>(NullableWrapper(null))

    protected abstract fun drawCars(setCarData: SetCarData, car: CarData?)

    fun drawCarMarkers(cars: List<CarData>, carsFilter: List<String>, isRentCar: Boolean) {
        // No drawing happens here; the relay feeds the subscription set up in init, which redraws
        // with the current selection.
        carsRelay.accept(SetCarData(cars, carsFilter, isRentCar))
    }

    abstract fun drawFuelStationsMarkers(stations: List<FuelStationData>)

    abstract fun clearFuelStationMarkers()

    abstract fun drawPlaceMarkers(places: List<Place>)

    abstract fun drawDriveZones(zones: List<Zone>)

    protected abstract fun drawRentEndZones(zonesWithHoles: List<Pair<Zone, List<List<Coordinates>>>>)

    fun drawCircle(center: Coordinates, fillColor: Int, radius: Double, strokeColor: Int, strokeWidth: Float, isFilled: Boolean) {
        // Turf builds a polygon ring approximating the circle with the radius in meters, and
        // coordAll with false keeps the closing point. Turf points are longitude first, so each
        // one is flipped into Coordinates(latitude, longitude).
        circlePerimeter = TurfMeta.coordAll(TurfTransformation.circle(Point.fromLngLat(center.longitude, center.latitude), radius, "meters"), false)
                .map { Coordinates(it.latitude(), it.longitude()) }
        drawCircle(center, circlePerimeter, fillColor, strokeColor, strokeWidth, isFilled)
    }

    protected abstract fun drawCircle(center: Coordinates, perimeter: List<Coordinates>, fillColor: Int, strokeColor: Int, strokeWidth: Float, isFilled: Boolean)

    abstract fun setMyLocation(location: Location)

    /**
     * X holds latitude and Y holds longitude, mirroring toPoly, so a round trip keeps the
     * coordinate order.
     */
    private fun Poly.toCoordinates() =
            (0 until numPoints).map { pos -> Coordinates(getX(pos), getY(pos)) }

    /**
     * Cuts the holes touching the outline's edge out of the outline and returns the new outline
     * together with the remaining holes inside it, or null if nothing of the outline is left.
     */
    fun subtractHoles(outline: List<Coordinates>, holes: List<List<Coordinates>>, log: Boolean = false): Pair<List<Coordinates>, List<List<Coordinates>>>? {
        if (log) Log.e("asdf", "white a")

        // Points are added in list order as (latitude, longitude) pairs, forming the polygon
        // outline.
        fun List<Coordinates>.toPoly() = PolyDefault().apply {
            forEach { coordinate -> add(coordinate.latitude.toDouble(), coordinate.longitude.toDouble()) }
        }

        // A shape with no intersection is OUTSIDE. Otherwise it is INSIDE when the difference has
        // more than one inner polygon, and EDGE when it has at most one.
        fun overlap(endPoly: Poly, forbiddenPoly: Poly): OverlapType {
            val intersection = endPoly.intersection(forbiddenPoly)
            return if (intersection.isEmpty)
                OverlapType.OUTSIDE
            else {
                val difference = endPoly.difference(forbiddenPoly)
                if (difference.numInnerPoly > 1) OverlapType.INSIDE else OverlapType.EDGE
            }
        }

        // This starts as the full outline and shrinks as edge holes are subtracted.
        var finalPoly = outline.toPoly()

        val holePolys = holes.map { it.toPoly() }

        // Classifies against finalPoly at the moment of the call. It runs once on the original
        // outline and again on the cut outline at the end, so the two calls can keep different
        // holes.
        fun List<Poly>.filterOutside() = filter { hole ->
            val overlap = overlap(finalPoly, hole)
            overlap != OverlapType.OUTSIDE
        }.toMutableList()

        val holePolysFiltered = holePolys.filterOutside()

        if (log) Log.e("asdf", "white b")
        // Drop holes that lie inside another hole
        while (true) {
            var inside = false
            if (log) Log.e("asdf", "white b holePolys: ${holePolysFiltered.size}, points: ${holePolysFiltered.sumBy { it.numPoints }}")
            // The loop walks a copy so the filtered list can be changed. After each removal it
            // breaks and the outer loop rescans from the start, ending only after a full pass
            // removes nothing.
            for (hole in holePolysFiltered.toMutableList()) {
                if (holePolysFiltered.any { anotherHole -> overlap(anotherHole, hole) == OverlapType.INSIDE }) {
                    holePolysFiltered.remove(hole)
                    inside = true
                    break
                }
            }
            if (!inside) break
        }
        if (log) Log.e("asdf", "white c")
        // Each call reclassifies against the current finalPoly, so a hole that only reaches the
        // edge after an earlier cut is caught on a later pass.
        fun nextEdge() = holePolysFiltered.firstOrNull { overlap(finalPoly, it) == OverlapType.EDGE }
        // Each pass removes one hole from the list, so the loop ends after at most as many passes
        // as there are holes. Holes classified as INSIDE are kept for the result.
        while (true) {
            val edge = nextEdge() ?: break
            finalPoly = finalPoly.difference(edge)
            holePolysFiltered.remove(edge)
        }
        if (log) Log.e("asdf", "white d")
        // If the edge cuts consume the whole outline, the zone gets null and the caller drops it.
        return (if (finalPoly.isEmpty)
            null
        else {
            // Remaining holes are tested again against the cut outline, so only those still
            // overlapping it are returned as inner holes.
            finalPoly.toCoordinates() to holePolysFiltered.filterOutside().map { it.toCoordinates() }
        }).apply {
            if (log) Log.e("asdf", "white e")
        }
    }

    fun drawRentEndZones(rentEndZones: List<Zone>, forbiddenZones: List<Zone>) {
        // Every rent-end zone is checked against all forbidden zones. Zones whose outline
        // disappears are removed by mapNotNull.
        drawRentEndZones(rentEndZones.mapNotNull { rentEndZone ->
            val forbiddenZonesCoordinates = forbiddenZones.map { forbiddenZone ->
                forbiddenZone.coordinates
            }
            // The destructured second value shadows the outer list and holds only the holes left
            // inside the new outline. The zone keeps its other fields and gets only the new
            // coordinates.
            subtractHoles(rentEndZone.coordinates, forbiddenZonesCoordinates)?.let { (newOutline, forbiddenZonesCoordinates) -> rentEndZone.copy(coordinates = newOutline) to forbiddenZonesCoordinates }
        })
    }

    abstract fun setOnCarMarkerClickListener(listener: MarkerClickListener)

    abstract fun setOnZoneClickListener(listener: ZoneClickListener)

    abstract fun setOnMapClickListener(listener: MapClickListener)

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onResume()

    abstract fun onPause()

    abstract fun onLowMemory()

    abstract fun onCreate(savedInstanceState: Bundle? = null)

    abstract fun onSaveInstanceState(outState: Bundle)

    abstract fun setMyLocationEnabled()

    open fun onDestroy() {
        // Disposing ends the car and selection subscription, so later relay values no longer reach
        // drawCars.
        compositeDisposable.dispose()
    }

    abstract fun setConfig(cities: List<City>, global: Global, configRepository: ConfigRepository)

    abstract fun isMapReady(): Boolean

    fun setSelectedCar(it: CarData?) {
        selectedCarRelay.accept(NullableWrapper(it))
    }

    /**
     * Concatenates without separators and then strips quotes and spaces. For example, brand "Kia",
     * model " Rio" and partnerName "\"X\"" give "KiaRioX".
     */
    protected fun CarData.getTitle(): String =
            "$brand$model$partnerName"
                    .replace("\"", "")
                    .replace(" ", "")

    abstract fun setPadding(px: Int)

    abstract fun setGesturesEnabled(enabled: Boolean)

    abstract fun setMapMoveListener(listener: (Coordinates) -> Unit)

    init {
        // Emits only once both relays hold a value. After that, a new car list or a new selection
        // each trigger a redraw with the latest other value. A selection set before any cars are
        // drawn is held until the first car list arrives.
        Observables
                .combineLatest(carsRelay, selectedCarRelay)
                .subscribe { (setCars, selectedCar) ->
                    drawCars(setCars, selectedCar.value)
                }
                .addTo(compositeDisposable)
    }

}
