/*
 * Adapts the abstract map view onto the wrapper objects made by MapFactory, turning Coordinates
 * into wrapper LatLngs and camera updates that are always animated. Drawn overlays (walk route,
 * place markers, radar circle, fuel stations) are kept in fields so the next draw or clear removes
 * the old ones first. Zones, cars, cities, config, zoom and location are not drawn here but pushed
 * into BehaviorRelays, which replay their latest value to subscribers and are combined into
 * derived streams such as carsNotCities. Lifecycle calls are forwarded to the map view wrapper.
 * onCreate hands this instance to MapReadyHandler through getMapAsync, and `map` is lateinit, so
 * any method that touches it needs it set first.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.util.LruCache
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.maps.android.ui.IconGenerator
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import online.lanvavex.app.R
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.FuelStationData
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.Place
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.DebugMessages
import online.lanvavex.app.MarkerGenerator
import online.lanvavex.app.Utils
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.MapPresenterKt.City
import online.lanvavex.app.utils.NullableWrapper
import online.lanvavex.app.utils.dpToPx
import online.lanvavex.app.widgets.map.AbstractMapView
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.IconWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapFactory
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonKey
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineWrapper
import online.lanvavex.app.widgets.map.model.CameraInfo
import online.lanvavex.app.widgets.map.model.Route

/**
 * Takes the Activity both as context for resources and inflation and as the owner of the map view
 * placed into container.
 */
class GoogleMapView(internal val activity: Activity,
                    container: ViewGroup,
                    internal val onMapReadyCallback: () -> Unit,
                    internal val mapFactory: MapFactory,
                    internal val setInitialPadding: Boolean) : AbstractMapView(activity) {
    /**
     * Created at construction time, so the map view exists in the container before any lifecycle
     * call reaches it.
     */
    private val mapViewWrapper = mapFactory.newMapViewWrapper(activity, container)
    /**
     * onCreate resets this to false; it is not set to true anywhere in this class.
     */
    internal var isMapReady = false

    /**
     * Owned by drawPlaceMarkers, which removes and clears all of them before adding a new set.
     */
    private val placeMarkers = mutableListOf<MarkerWrapper>()
    /**
     * This and walkTimeMarker are kept so that the next drawWalkRoute or removeWalkRoute can take
     * them off the map.
     */
    private var walkRoute: PolylineWrapper? = null
    private var walkTimeMarker: MarkerWrapper? = null

    /**
     * Both zone relays start with an empty list, so a new subscriber gets a value at once even
     * before any zones are drawn.
     */
    internal val driveZonesRelay = BehaviorRelay.createDefault<List<Zone>>(emptyList())
    internal val rentEndZonesRelay = BehaviorRelay.createDefault<List<Pair<Zone, List<List<Coordinates>>>>>(emptyList())
    /**
     * Looked up by setOnZoneClickListener to turn a clicked polygon key back into its Zone.
     */
    internal var driveZones = mapOf<PolygonKey, ZoneData>()
    internal var rentEndZones = mapOf<PolygonKey, ZoneData>()

    // STORE
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

    /**
     * LruCache here does not override sizeOf, so every entry counts as 1 and this is an entry
     * limit: 262144 / 8 = 32768 icons.
     */
    private val cacheSize = maxMemory / 8

    /**
     * Keys are car marker signatures or the fixed key "fuel_station".
     */
    private var bitmapsDescription = LruCache<String, IconWrapper>(cacheSize)

    lateinit var map: MapWrapper
    /**
     * The radar polygon and its center marker, removed together when drawCircle runs again.
     */
    private var circle: Pair<PolygonWrapper, MarkerWrapper>? = null
    internal var whitePolygon: PolygonWrapper? = null
    internal lateinit var carsClusterManager: ClusterManagerWrapper
    internal var fuelStations = mapOf<MarkerWrapper, FuelStationData>()
    // STORE END

    internal val fillBonus by lazy { ContextCompat.getColor(activity, R.color.rent_end_bonus_fill) }
    internal val fillZone by lazy { ContextCompat.getColor(activity, R.color.rent_end_zone_fill) }
    internal val fillPaid by lazy { ContextCompat.getColor(activity, R.color.paid_rent_end_fill) }
    internal val strokeBonus by lazy { ContextCompat.getColor(activity, R.color.rent_end_bonus_stroke) }
    internal val strokeZone by lazy { ContextCompat.getColor(activity, R.color.rent_end_zone_stroke) }
    internal val strokePaid by lazy { ContextCompat.getColor(activity, R.color.paid_rent_end_stroke) }

    /**
     * Disposed in onDestroy before the map view itself is destroyed.
     */
    internal val createDisposable = CompositeDisposable()

    // Последнее состояние: признак фильтра, выбранная машина и отфильтрованный список машин
    internal val filteredCars =
        BehaviorRelay.create<Triple<Boolean, CarData?, List<CarData>?>>()

    /**
     * Besides car clicks, it is told when fuel station markers finish loading.
     */
    internal var onCarClickListener: MarkerClickListener? = null

    /**
     * No default value, so zoomLevel.value can be null until the first zoom is published; marker
     * signatures and bitmaps receive that value as is.
     */
    internal val zoomLevel = BehaviorRelay.create<Double>()

    internal val citiesRelay = BehaviorRelay.create<List<City>>()
    internal val locationRelay = BehaviorRelay.createDefault(NullableWrapper<Location>())
    internal var cityMarkers = mapOf<MarkerWrapper, City>()
    internal val configRepositoryRelay = BehaviorRelay.create<ConfigRepository>()

    private val globalRelay = BehaviorRelay.create<Global>()

    /**
     * Emits 8 at once, then one threshold per Global given to setConfig.
     */
    internal val zoomThreshold = globalRelay.map(ZoomThresholdFunction).startWith(8)
    /**
     * combineLatest emits only after every source has a value; zoomThreshold has its startWith, so
     * this waits for setConfig's cities and the first zoom level.
     */
    internal val carsNotCities =
            Observable.combineLatest(citiesRelay, zoomThreshold, zoomLevel, CombineLatestCarsNotCities())

    /**
     * Only a signal: focusInitial ignores its coordinates and just emits Unit here.
     */
    internal val focusInitial = BehaviorRelay.create<Unit>()

    /**
     * Maps a ZoomLevel to an absolute zoom; RADAR comes from the factory and CURRENT reads the
     * camera, so zooming to CURRENT keeps the present zoom.
     */
    private fun getZoomAmount(
        level: ZoomLevel
    ): Double {
        return when (level) {
            ZoomLevel.WORLD -> 1.0
            ZoomLevel.CONTINENT -> 5.0
            ZoomLevel.CITY -> 10.0
            ZoomLevel.RADAR -> mapFactory.radarZoom
            ZoomLevel.STREETS -> 15.0
            ZoomLevel.BUILDINGS -> 20.0
            ZoomLevel.CURRENT -> map.cameraPosition.zoom
        }
    }

    /**
     * The getter reads the camera target and zoom; the setter animates to the given point and
     * zoom.
     */
    override var cameraInfo: CameraInfo
        get() = map.cameraPosition.let {
            CameraInfo(it.target.latitude, it.target.longitude, it.zoom)
        }
        set(value) {
            map.animateCamera(
                mapFactory.newLatLngZoomUpdate(
                    mapFactory.newLatLng(
                        value.lat, value.lng
                    ), value.zoom
                )
            )
        }

    override fun zoomIn() {
        DebugMessages.addLine("GoogleMapView.zoomIn")
        map.animateCamera(mapFactory.newZoomInUpdate())
    }

    override fun zoomOut() {
        DebugMessages.addLine("GoogleMapView.zoomOut")
        map.animateCamera(mapFactory.newZoomOutUpdate())
    }

    override fun focusArea(coordinates: List<Coordinates>) {
        val latLngs = coordinates.map { toLatLng(it) }
        focusLatLngs(latLngs)
    }

    override fun focusInitial(coordinates: List<Coordinates>) {
        focusInitial.accept(Unit)
    }

    override fun focusRoute(
        coordinates: List<Coordinates>,
        padding: Int
    ) {
        val latLngs = coordinates.map { toLatLng(it) }.toMutableList()
        focusLatLngs(latLngs, padding)
    }

    override fun setPadding(padding: Int) {
        map.setPadding(0, 0, 0, padding)
    }

    /**
     * Side margin is a fraction of the map width: 22% when a route padding is given, otherwise
     * 12%. With width 1080 that is 237 or 129 px after truncation.
     */
    private fun focusLatLngs(latLngs: List<LatLngWrapper>, padding: Int? = null) {
        DebugMessages.addLine("GoogleMapView.focusLatLngs")
        val leftOrRightWidth = if (padding != null) 0.22 else 0.12
        // Sets only the bottom padding, and it stays on the map after this call.
        padding?.let {
            setPadding(padding)
        }
        focusLatLngsPadding(latLngs, (mapViewWrapper.width * leftOrRightWidth).toInt())
    }

    /**
     * Uses a fixed 10 px margin, much tighter than focusArea's width-based margin.
     */
    override fun focusCircle(perimeter: List<Coordinates>) {
        focusLatLngsPadding(perimeter.toLatLngs(), 10)
    }

    /**
     * The bounds are built to hold every point, then framed with the given pixel padding on each
     * side.
     */
    private fun focusLatLngsPadding(latLngs: List<LatLngWrapper>, padding: Int) {
        map.animateCamera(
                mapFactory.newLatLngBoundsUpdate(mapFactory.newLatLngBounds(latLngs), padding)
        )
    }

    internal fun toLatLng(coordinate: Coordinates): LatLngWrapper {
        return mapFactory.newLatLng(coordinate.latitude, coordinate.longitude)
    }

    /**
     * Member extension, so it can only be called inside this class, where the factory is
     * reachable.
     */
    internal fun List<Coordinates>.toLatLngs() = map { toLatLng(it) }

    internal fun getLatLng(carData: CarData): LatLngWrapper {
        return mapFactory.newLatLng(carData.lat, carData.lon)
    }

    /**
     * Moves the target and sets the zoom in one animated update.
     */
    override fun focusPoint(coordinates: Coordinates, zoom: ZoomLevel) {
        val cameraUpdate =
                mapFactory.newLatLngZoomUpdate(toLatLng(coordinates), getZoomAmount(zoom))
        DebugMessages.addLine("GoogleMapView.focusPoint")
        map.animateCamera(cameraUpdate)
    }

    override fun setMyLocationEnabled() {
        map.enableMyLocation()
    }

    /**
     * Only publishes the location; the camera is not moved.
     */
    override fun setMyLocation(location: Location) {
        locationRelay.accept(NullableWrapper(location))
    }

    override fun setOnMapClickListener(listener: MapClickListener) {
        map.setOnMapClickListener(MapClickAdapter(listener))
    }

    /**
     * Rent-end zones are checked first, so a key present in both maps reports the rent-end zone;
     * an unknown key calls nothing.
     */
    override fun setOnZoneClickListener(listener: ZoneClickListener) {
        map.setOnPolygonClickListener { polygonKey ->
            (rentEndZones[polygonKey]?.zone ?: driveZones[polygonKey]?.zone)?.apply {
                listener.onZoneClick(this)
            }
        }
    }

    /**
     * Stored only; it is read when car markers are clicked and after fuel stations load.
     */
    override fun setOnCarMarkerClickListener(listener: MarkerClickListener) {
        onCarClickListener = listener
    }

    override fun drawWalkRoute(walkRoute: Route) {
        // An empty route returns before anything is removed, so a route already drawn stays
        // visible.
        if (walkRoute.routeCoordinates.isEmpty()) return

        this.walkRoute?.remove()
        walkTimeMarker?.remove()

        // 3 dp converted to pixels for the current screen density.
        val width = Utils.pixelsFromDp(activity, 3F)
        val color = ContextCompat.getColor(activity, R.color.color_route)

        this.walkRoute =
                map.addPolyline(mapFactory.newPolylineOptions(width, color,
                        walkRoute.routeCoordinates.map { toLatLng(it) }))

        val position = toLatLng(walkRoute.center)
        val walkTimeText = walkRoute.walkTime

        // Renders the walk time as a white bubble bitmap; a space is appended after the text.
        val iconGenerator = IconGenerator(activity)
        iconGenerator.setStyle(IconGenerator.STYLE_WHITE)
        val bitmap = iconGenerator.makeIcon("$walkTimeText ")
        val bitmapDescriptor = mapFactory.fromBitmap(bitmap)

        this.walkTimeMarker = map.addMarker(mapFactory.newMarkerOptions(bitmapDescriptor, position))
    }

    /**
     * Replaces all place markers: old ones are removed first, then one marker per place with an
     * icon chosen by its type.
     */
    override fun drawPlaceMarkers(places: List<Place>) {
        for (placeMarker in placeMarkers) {
            placeMarker.remove()
        }
        placeMarkers.clear()

        // The when covers every PlaceType, so each place gets a marker.
        for (place in places) {
            val drawableResId = when (place.mType) {
                Place.PlaceType.Unknown -> R.drawable.marker_place
                Place.PlaceType.Location -> R.drawable.marker_place
                Place.PlaceType.Attraction -> R.drawable.marker_sight
                Place.PlaceType.Parking -> R.drawable.marker_parking
                Place.PlaceType.Refueling -> R.drawable.marker_refueling
                Place.PlaceType.Hotel -> R.drawable.marker_hotel
            }

            val markerOptions = mapFactory.newMarkerOptions(
                    mapFactory.fromResource(drawableResId),
                    mapFactory.newLatLng(place.mLat, place.mLon),
                    place.mName,
                    place.mDescription,
                    -1F
            )
            val markerToAdd = map.addMarker(markerOptions)
            placeMarkers.add(markerToAdd)
        }
    }

    /**
     * Drawing happens elsewhere from driveZonesRelay; this only publishes the list.
     */
    override fun drawDriveZones(zones: List<Zone>) {
        driveZonesRelay.accept(zones)
    }

    override fun drawRentEndZones(zones: List<Pair<Zone, List<List<Coordinates>>>>) {
        rentEndZonesRelay.accept(zones)
    }

    /**
     * Keeps the camera target and animates to the zoom for the given level, e.g. CITY gives 10.0.
     */
    override fun zoomCamera(zoom: ZoomLevel) {
        val cameraUpdate = mapFactory.newZoomToUpdate(getZoomAmount(zoom))
        DebugMessages.addLine("GoogleMapView.zoomCamera")
        map.animateCamera(cameraUpdate)
    }

    override fun removeWalkRoute() {
        walkRoute?.remove()
        walkTimeMarker?.remove()
    }

    /**
     * Publishes the filter flag, the centered car and the cars whose title is in carsTitles; a
     * null car list stays null.
     */
    override fun drawCars(
            setCarData: SetCarData, centerMarker: CarData?) {
        val (cars, carsTitles, filtered) = setCarData
        filteredCars.accept(Triple(filtered, centerMarker, cars?.filter { car ->
            carsTitles.contains(car?.let { it.getTitle() })
        }))
    }

    /**
     * Zooms to city level (10.0), adds one marker per station with the shared fuel icon at z-index
     * 0, stores the marker-to-station map, then notifies the car click listener.
     */
    override fun drawFuelStationsMarkers(fuelStations: List<FuelStationData>) {
        DebugMessages.addLine("GoogleMapView.drawFuelStationMarkers")
        zoomCamera(ZoomLevel.CITY)
        // LinkedHashMap keeps the stations in input order; capacity is at least 16.
        val fuelStationsMarkersMap = LinkedHashMap<MarkerWrapper, FuelStationData>(fuelStations.size.coerceAtLeast(16))
        fuelStations.forEach { stationData ->
            val station = map.addMarker(mapFactory.newMarkerOptions(
                    getMarkerBitmapDescriptorFuelStation(),
                    mapFactory.newLatLng(
                            stationData.lat,
                            stationData.lon
                    ),
                    zIndex = 0F
            ))
            fuelStationsMarkersMap[station] = stationData
        }
        this.fuelStations = fuelStationsMarkersMap
        onCarClickListener?.onLoadingFuelStation()
    }

    /**
     * Removes every fuel marker from the map, then drops the map so later lookups find nothing.
     */
    override fun clearFuelStationMarkers() {
        fuelStations.keys.forEach {
            it.remove()
        }
        fuelStations = emptyMap()
    }

    /**
     * Restores map view state from the nested bundle saved under mapViewBundleKey, then requests
     * the map asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        isMapReady = false

        mapViewWrapper.onCreate(savedInstanceState?.getBundle(mapViewBundleKey))

        mapViewWrapper.getMapAsync(MapReadyHandler(this))
    }

    /**
     * Property initializers run at construction, so this key is set before onCreate reads it.
     */
    private val mapViewBundleKey = "MapViewBundleKey"

    /**
     * Reuses the nested bundle if it exists, or puts a new one into outState before the map view
     * writes into it, so the state lands in outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        mapViewWrapper.onSaveInstanceState(
                outState.getBundle(mapViewBundleKey) ?: Bundle().also {
                    outState.putBundle(mapViewBundleKey, it)
                })
    }

    override fun onResume() {
        mapViewWrapper.onResume()
    }

    override fun onStart() {
        mapViewWrapper.onStart()
    }

    override fun onStop() {
        mapViewWrapper.onStop()
    }

    override fun onPause() {
        mapViewWrapper.onPause()
    }

    /**
     * Subscriptions are disposed first so that no callback touches the map after the map view is
     * destroyed.
     */
    override fun onDestroy() {
        createDisposable.dispose()
        super.onDestroy()
        mapViewWrapper.onDestroy()
    }

    override fun onLowMemory() {
        mapViewWrapper.onLowMemory()
    }

    override fun isMapReady(): Boolean {
        return isMapReady
    }

    /**
     * Finds the user's order for this car, builds a signature from car, session, order and zoom,
     * and creates a bitmap only on a cache miss, so cars that look alike share one icon.
     */
    internal fun getMarkerBitmapDescriptor(
        carData: CarData,
        isUserSessionExist: Boolean
    ): IconWrapper {
        val userData = Injector.getInstance().provideSessionComponent().sessionRepository.getUserData()
        val order = userData?.orders?.firstOrNull { order -> order.car?.id == carData.id }
        val markerSignature =
                MarkerGenerator.getSignature(carData, isUserSessionExist, order, zoomLevel.value)

        var image: IconWrapper? = bitmapsDescription.get(markerSignature)

        if (image == null) {
            val markerBitmap = MarkerGenerator.getMarkerBitmap(activity, carData, scale, isUserSessionExist, zoomLevel.value)
            image = mapFactory.fromBitmap(markerBitmap)
            bitmapsDescription.put(markerSignature, image)
        }
        return image
    }

    /**
     * Every fuel station shares one icon, cached under a fixed key and built at the scale set in
     * resources.
     */
    private fun getMarkerBitmapDescriptorFuelStation(): IconWrapper {
        var markerBitmapDescriptorFuelStation = bitmapsDescription.get("fuel_station")
        if (markerBitmapDescriptorFuelStation == null) {
            val markerBitmap = MarkerGenerator.getMarkerFuelStationBitmap(
                    activity,
                    activity.resources.getInteger(R.integer.const_scale_fuel_image),
            )
            markerBitmapDescriptorFuelStation = mapFactory.fromBitmap(markerBitmap)
            bitmapsDescription.put("fuel_station", markerBitmapDescriptorFuelStation)
        }
        return markerBitmapDescriptorFuelStation
    }

    internal class CurrentCityException(message: String) : Exception(message)

    /**
     * Each city label view is inflated once on first use and reused after that.
     */
    internal val cityCurrent by lazy {
        getCity(R.layout.city_current)
    }

    internal val cityDebug by lazy {
        getCity(R.layout.city_debug)
    }

    internal val cityOther by lazy {
        getCity(R.layout.city_other)
    }

    /**
     * Inflating with a null root discards the layout params in the XML, so WRAP_CONTENT params are
     * set by hand.
     */
    @SuppressLint("InflateParams")
    private fun getCity(layoutId: Int): TextView {
        val result =
                activity.layoutInflater.inflate(
                        layoutId,
                        null
                ) as TextView
        result.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return result
    }

    /**
     * Fills the three relays; cities feed carsNotCities, and global feeds zoomThreshold.
     */
    override fun setConfig(cities: List<City>, global: Global, configRepository: ConfigRepository) {
        citiesRelay.accept(cities)
        globalRelay.accept(global)
        configRepositoryRelay.accept(configRepository)
    }

    /**
     * Replaces any earlier circle: removes the old polygon and center marker, draws the perimeter
     * polygon, and marks the center.
     */
    override fun drawCircle(
            center: Coordinates,
            perimeter: List<Coordinates>,
            polygonFillColor: Int,
            polygonStrokeColor: Int,
            polygonStrokeWidth: Float,
            isPurpleRadar: Boolean
    ) {
        circle?.apply {
            first.remove()
            second.remove()
        }

        val newCircle = map.addPolygon(
                mapFactory.newPolygonOptions(
                        polygonFillColor,
                        perimeter.toLatLngs(),
                        polygonStrokeColor,
                        polygonStrokeWidth
                )
        )

        // Picks the pink radar icon when isPurpleRadar is set, else the default one.
        val iconId = if (isPurpleRadar) {
            R.drawable.radar_location_google_pink
        } else {
            R.drawable.radar_location_google
        }

        // Anchor (0.5, 0.5) centers the icon on the point instead of placing its base there.
        val newCenterMarker = map.addMarker(
                mapFactory.newMarkerOptions(
                    mapFactory.fromResource(iconId),
                    position = toLatLng(center),
                    centerXY = Pair(0.5f, 0.5f)
                )
        )

        circle = Pair(newCircle, newCenterMarker)
    }

    override fun setGesturesEnabled(enabled: Boolean) {
        map.setAllGesturesEnabled(enabled)
    }

    override fun setMapMoveListener(listener: (Coordinates) -> Unit) {
        map.setMapMoveListener(listener)
    }

    // Загрузка маркера зоны кэшируется по URL
    internal val zoneMarkers = mutableMapOf<String, Single<Bitmap>>()

    /**
     * Zone marker bitmaps are requested as 30 dp squares, converted to pixels.
     */
    internal val zoneMarkerDimen by lazy { dpToPx(activity, 30) }
    /**
     * Stores the Single per URL. It waits for the first ConfigRepository from setConfig and then
     * loads the bitmap; being cold, it runs that chain again for each subscriber.
     */
    private fun getZoneMarker(url: String) = zoneMarkers.getOrPut(url) {
        configRepositoryRelay.firstOrError().flatMap { configRepository ->
            ImageLoader.getInstance()
                .loadBitmap(configRepository, activity, url, zoneMarkerDimen, zoneMarkerDimen)
        }
    }

    /**
     * Ties a drawn polygon to its Zone and, when the zone has a marker URL, to a marker loaded in
     * the background.
     */
    inner class ZoneData(val polygonWrapper: PolygonWrapper, val zone: Zone) {
        private val disposable: Disposable?
        var marker: MarkerWrapper? = null

        /**
         * Disposing stops a load still pending; a marker that has already been added is removed
         * from the map.
         */
        fun remove() {
            polygonWrapper.remove()

            disposable?.dispose()

            marker?.remove()
        }

        /**
         * An empty URL starts no load and leaves disposable null. Otherwise the bitmap is
         * delivered on the main thread and added as a marker at z-index 5 at the zone's point;
         * load errors are only logged.
         */
        init {
            disposable = zone.zoneMarkerUrl.takeIf { it.isNotEmpty() }?.let { zoneMarkerUrl ->
                getZoneMarker(zoneMarkerUrl)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                            DebugMessages.addLine("GoogleMapView.zoneMarker load error: ${it.message}")
                        }) {
                            marker = map.addMarker(
                                mapFactory.newMarkerOptions(
                                    iconWrapper = mapFactory.fromBitmap(it),
                                    position = mapFactory.newLatLng(zone.lat, zone.lon),
                                    title = null,
                                    snippet = null,
                                    zIndex = 5.0f
                                )
                            )
                        }
            }
        }
    }
}
