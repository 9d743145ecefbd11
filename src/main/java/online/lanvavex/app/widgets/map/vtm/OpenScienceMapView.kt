/*
 * Shows an online vector tile map inside a given container and implements the AbstractMapView
 * contract on it: camera moves, zone polygons, car and fuel station markers, a walk route with a
 * time label, a radius circle and the device position. onCreate builds the tile source and stacks
 * every overlay layer in a fixed order, then fires the ready callback; all draw, focus and zoom
 * methods depend on the lateinit layers it creates. Draw methods convert Coordinates into
 * GeoPoints or JTS geometry, take the previous content out of the matching layer and add the new
 * content. Taps reach the registered click listeners through the layers' gesture listeners and
 * MapEventsReceiver. Lifecycle calls are passed to the MapView and also start and stop location
 * updates.
 */
package online.lanvavex.app.widgets.map.vtm

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.google.maps.android.ui.IconGenerator

import online.lanvavex.app.R
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.FuelStationData
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.Place
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.MarkerGenerator
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.presenter.MapPresenterKt
import online.lanvavex.app.widgets.map.AbstractMapView
import online.lanvavex.app.widgets.map.model.CameraInfo
import online.lanvavex.app.widgets.map.model.Route
import online.lanvavex.app.widgets.map.vtm.marker.ClusterMarkerRenderer
import online.lanvavex.app.widgets.map.vtm.marker.ItemizedLayer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerInterface
import online.lanvavex.app.widgets.map.vtm.marker.MarkerItem
import online.lanvavex.app.widgets.map.vtm.marker.MarkerLayer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerRenderer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerRendererFactory
import online.lanvavex.app.widgets.map.vtm.marker.MarkerSymbol

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import org.oscim.android.MapView
import org.oscim.android.cache.TileCache
import org.oscim.android.canvas.AndroidGraphics
import org.oscim.core.BoundingBox
import org.oscim.core.GeoPoint
import org.oscim.core.MapPosition
import org.oscim.event.Gesture
import org.oscim.event.GestureListener
import org.oscim.layers.GroupLayer
import org.oscim.layers.LocationLayer
import org.oscim.layers.PathLayer
import org.oscim.layers.tile.buildings.BuildingLayer
import org.oscim.layers.tile.vector.VectorTileLayer
import org.oscim.layers.tile.vector.labeling.LabelLayer
import org.oscim.layers.vector.VectorLayer
import org.oscim.layers.vector.geometries.PolygonDrawable
import org.oscim.layers.vector.geometries.Style
import org.oscim.map.Map
import org.oscim.theme.VtmThemes
import org.oscim.tiling.source.OkHttpEngine
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource

/**
 * The MapView is created at construction and attached to the container in init, but its layers
 * exist only after onCreate has run.
 */
class OpenScienceMapView(
  private val context: Context, 
  container: ViewGroup,
  private val onMapReadyCallback: () -> Unit
) : AbstractMapView(context) {
  
  private val mapView = MapView(context)
  /**
   * This single Map instance is used for every camera change, animation and layer operation below.
   */
  private val map: Map = mapView.map()
  
  private val locationManager: LocationManager =
      context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  /**
   * Moves the location layer to each fix, using accuracy as the radius, and asks the map to
   * update. Registration is handled by enableAvailableProviders and onPause, so fixes arrive only
   * between resume and pause.
   */
  private val locationListener = object : LocationListener {
    override fun onLocationChanged(location: Location?) {
      if (location != null) {
        locationLayer.setPosition(location.latitude, location.longitude, location.accuracy)
        map.updateMap(false)
      }
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String?) {}
    override fun onProviderDisabled(provider: String?) {}
  }
  private var onMapClickListener: MapClickListener? = null
  private var onMarkerClickListener: MarkerClickListener? = null
  private var onZoneClickListener: ZoneClickListener? = null
  
  private lateinit var mTileSource: OSciMap4TileSource
  private lateinit var mBaseLayer: VectorTileLayer
  /**
   * These two lists hold the drawables currently added to the zone layers, so the next draw call
   * can remove them from their layer before adding new ones.
   */
  private val drivePolygons = mutableListOf<PolygonDrawable>()
  private val rentEndPolygons = mutableListOf<PolygonDrawable>()
  private lateinit var zoneDriveLayer: ZoneVectorLayer
  private lateinit var zoneRentEndLayer: ZoneVectorLayer
  private lateinit var locationLayer: LocationLayer
  private lateinit var walkRoutePathLayer: PathLayer
  private lateinit var walkTimeLabelLayer: ItemizedLayer<MarkerItem>
  private lateinit var carMarkerLayer: ItemizedLayer<CarMarkerItem>
  private lateinit var fuelStationMarkerLayer: ItemizedLayer<MarkerItem>
  private lateinit var circleLayer: VectorLayer
  /**
   * circle is the polygon added by the last drawCircle call and is removed on the next one.
   * locationCircle is created lazily on the first drawCircle call.
   */
  private var circle: PolygonDrawable? = null
  private var locationCircle: LocationCircle? = null
  /**
   * Set by setMapMoveListener. Called with the current map center on every touch event, but only
   * once setGesturesEnabled has installed the touch listener.
   */
  private var listener: ((Coordinates) -> Unit)? = null

  /**
   * Rent-end zones come with their hole rings. Each zone becomes one JTS Polygon with holes,
   * styled by its hasBonus flag, and then replaces the previous rent-end polygons through
   * replaceLayer.
   */
  protected override fun drawRentEndZones(zones: List<Pair<Zone, List<List<Coordinates>>>>) {
    this.rentEndPolygons.forEach { zoneRentEndLayer.remove(it) }
  
    val geometryFactory = GeometryFactory()
    // Rings are built in longitude, latitude order because JTS Coordinate takes x then y.
    fun List<Coordinates>.toLinerRing(): LinearRing {
      val coordinates = map { mq -> Coordinate(mq.longitude, mq.latitude) }.toTypedArray()
      val coordinateSequence = geometryFactory.coordinateSequenceFactory.create(coordinates)
      return LinearRing(coordinateSequence, geometryFactory)
    }
  
    // JTS rejects a LinearRing with fewer than four points, so zones below that are skipped rather
    // than throwing. Holes below that size are skipped the same way.
    val drawRentEndZones = zones.filter { it.first.coordinates.size >= 4 }.map {
      val zone = it.first
      val holes = it.second
      // The zone outline is the shell, and each hole of four or more points becomes an interior
      // ring of the same polygon.
      val mag = Polygon(
          zone.coordinates.toLinerRing(),
          holes.filter { hole -> hole.size >= 4 }.map { hole -> hole.toLinerRing() }.toTypedArray(),
          geometryFactory
      )
      val style = if (zone.hasBonus) this.bonusRentEndZoneStyle else this.rentEndZoneStyle
      val polygon = PolygonDrawable(mag, style)
      zone to polygon
    }
    this.replaceLayer(this.rentEndPolygons, zoneRentEndLayer, drawRentEndZones)
  }
  
  /**
   * Both rent-end styles are built lazily on first use, so their color resources are read once and
   * the Style objects are shared by every later draw.
   */
  private val rentEndZoneStyle: Style by lazy {
    Style.builder()
        .apply {
          strokeColor(ContextCompat.getColor(context, R.color.rent_end_zone_stroke))
          fillColor(ContextCompat.getColor(context, R.color.rent_end_zone_fill))
          strokeWidth(4F)
          fillAlpha(1F)
        }
        .build()
  }
  
  private val bonusRentEndZoneStyle: Style by lazy {
    Style.builder()
        .apply {
          strokeColor(ContextCompat.getColor(context, R.color.rent_end_bonus_stroke))
          fillColor(ContextCompat.getColor(context, R.color.rent_end_bonus_fill))
          strokeWidth(4F)
          fillAlpha(1F)
        }
        .build()
  }
  
  init {
    container.addView(mapView)
  }
  
  /**
   * Turns a ZoomLevel into a VTM zoom level. For example, STREETS gives 15. CURRENT returns the
   * present level, so zooming to it animates in place without a level change.
   */
  private fun getZoomAmount(zoomLevel: ZoomLevel): Int {
    return when (zoomLevel) {
      ZoomLevel.WORLD -> 5
      ZoomLevel.CONTINENT -> 8
      ZoomLevel.CITY -> 12
      ZoomLevel.RADAR -> 13
      ZoomLevel.STREETS -> 15
      ZoomLevel.BUILDINGS -> 17
      ZoomLevel.CURRENT -> map.mapPosition.zoomLevel
    }
  }
  
  /**
   * The getter reports the map scale, not a zoom level, in the third field. The setter passes that
   * value into MapPosition's third argument, so a value read here can be written back unchanged.
   * The setter jumps to the position without animating.
   */
  override var cameraInfo: CameraInfo
  get() {
    val pos = map.mapPosition
    return CameraInfo(pos.latitude, pos.longitude, pos.scale)
  }
  
  set(value) {
    map.setMapPosition(MapPosition(value.lat, value.lng, value.zoom))
  }
  
  /**
   * Starts from the current position, so only the zoom level changes and the center stays fixed.
   * The change is animated over ANIMATION_DURATION.
   */
  private fun zoom(zoomLevel: Int) {
    val animator = map.animator()
    val pos = map.mapPosition
    pos.setZoomLevel(zoomLevel)
    animator.animateTo(ANIMATION_DURATION, pos)
  }
  
  /**
   * Zooms relative to the current level. For example, at level 12, zoomIn animates to 14 and
   * zoomOut to 10.
   */
  private fun zoomDiff(diff: Int) {
    val currentZoom = map.mapPosition.zoomLevel
    zoom(currentZoom + diff)
  }
  
  override fun zoomIn() {
    zoomDiff(+2)
  }
  
  override fun zoomOut() {
    zoomDiff(-2)
  }
  
  internal fun Coordinates.toGeoPoint(): GeoPoint {
    return GeoPoint(this.latitude, this.longitude)
  }
  
  private fun List<Coordinates>.toGeoPoints(): List<GeoPoint> {
    return map { it.toGeoPoint() }
  }
  
  override fun focusArea(coordinates: List<Coordinates>) {
    focusGeoPoints(coordinates.toGeoPoints(), 1.2F)
  }
  
  protected override fun focusCircle(perimeter: List<Coordinates>) {
    focusGeoPoints(perimeter.toGeoPoints(), 1F)
  }
  
  /**
   * Fits the camera to the box around all points. extendMargin enlarges the box, so focusArea,
   * with 1.2, leaves room around the points, while focusCircle, with 1, fits the perimeter
   * exactly.
   */
  private fun focusGeoPoints(geoPoints: List<GeoPoint>, expandFactor: Float) {
    val bBox = BoundingBox(geoPoints).extendMargin(expandFactor)
    map.animator().animateTo(ANIMATION_DURATION, bBox)
  }
  
  override fun focusInitial(coordinates: List<Coordinates>) {
    focusArea(coordinates)
  }
  
  override fun focusRoute(coordinates: List<Coordinates>, index: Int) {
    focusArea(coordinates)
  }
  
  /**
   * Copies the current map position first, so fields other than center and zoom level are kept.
   * Then it moves the center to the point and sets the zoom from the ZoomLevel.
   */
  override fun focusPoint(coordinates: Coordinates, zoom: ZoomLevel) {
    val pos = MapPosition()
    map.getMapPosition(pos)
    pos.setPosition(coordinates.latitude, coordinates.longitude)
    pos.setZoomLevel(getZoomAmount(zoom))
    map.animator().animateTo(ANIMATION_DURATION, pos)
  }
  
  override fun setMyLocationEnabled() {
    locationLayer.setEnabled(true)
  }
  
  override fun setOnMapClickListener(listener: MapClickListener) {
    this.onMapClickListener = listener
  }
  
  override fun setOnZoneClickListener(listener: ZoneClickListener) {
    this.onZoneClickListener = listener
  }
  
  override fun setOnCarMarkerClickListener(listener: MarkerClickListener) {
    this.onMarkerClickListener = listener
  }
  
  /**
   * An empty route returns early, which leaves any previously drawn route and label on the map.
   * Otherwise the path is replaced and a text bubble showing walkTime is anchored at the route's
   * center.
   */
  override fun drawWalkRoute(walkRoute: Route) {
    if (walkRoute.routeCoordinates.isEmpty())
      return
    walkRoutePathLayer.setPoints(walkRoute.routeCoordinates.toGeoPoints())
  
    val iconGenerator = IconGenerator(context)
    iconGenerator.setStyle(2)
    // The bubble bitmap is generated from the walkTime text, so each route gets a freshly rendered
    // label image.
    val bitmap = iconGenerator.makeIcon(walkRoute.walkTime)
    val symbol = MarkerSymbol(
        AndroidGraphics.drawableToBitmap(BitmapDrawable(context.resources, bitmap)),
        MarkerSymbol.HotspotPlace.BOTTOM_CENTER
    )
  
    val center = walkRoute.center.toGeoPoint()
    val markerItem = MarkerItem(walkRoute.walkTime, "Walk time", center)
    markerItem.marker = symbol
    // The previous label is cleared so only the current walk time is shown.
    walkTimeLabelLayer.removeAllItems()
    walkTimeLabelLayer.addItem(markerItem)
  }
  
  /**
   * Removes every drawable listed in layer from vectorLayer. Then, for each pair, it adds the
   * polygon to the list and registers it with its Zone on the vector layer, so a tap on that
   * polygon can be resolved back to the zone.
   */
  private fun replaceLayer(layer: MutableList<PolygonDrawable>,
                           vectorLayer: ZoneVectorLayer,
                           drawZones: List<Pair<Zone, PolygonDrawable>>
  ) {
    layer.forEach { polygon -> vectorLayer.remove(polygon) }
    drawZones.forEach {
      val region = it.first
      val polygon = it.second
      layer.add(polygon)
      vectorLayer.addZone(polygon, region)
    }
  }
  
  /**
   * Drive zones are drawn as outlines only: a transparent fill with a 4-pixel stroke. A new style
   * is built on every call. Points go straight to PolygonDrawable as GeoPoints, with no JTS ring
   * and no minimum size check.
   */
  override fun drawDriveZones(zones: List<Zone>) {
    val style = Style.builder()
        .strokeColor(ContextCompat.getColor(context, R.color.drive_zone_stroke))
        .fillColor(Color.TRANSPARENT)
        .strokeWidth(4f)
        .build()
    val drawZones = zones.map {
      val zone = it
      val polygon = PolygonDrawable(it.coordinates.toGeoPoints(), style)
      zone to polygon
    }
  
    replaceLayer(drivePolygons, zoneDriveLayer, drawZones)
  }
  
  override fun zoomCamera(zoom: ZoomLevel) {
    zoom(getZoomAmount(zoom))
  }
  
  override fun removeWalkRoute() {
    walkRoutePathLayer.clearPath()
    walkTimeLabelLayer.removeAllItems()
  }
  
  /**
   * Clears the layer, then gives each marker its own symbol made from its bitmap, anchored
   * bottom-center so the pin tip sits on the coordinate. All items are added in one addItems call.
   */
  private fun <T : MarkerItem> drawMarkers(layer: ItemizedLayer<T>, markers: List<Pair<T, Bitmap>>) {
    layer.removeAllItems()
    val items = mutableListOf<T>()
    markers.forEach {
      val marker = it.first
      val drawable = BitmapDrawable(context.resources, it.second)
      val symbol = MarkerSymbol(
          AndroidGraphics.drawableToBitmap(drawable),
          MarkerSymbol.HotspotPlace.BOTTOM_CENTER
      )
      marker.marker = symbol
      items += marker
    }
    layer.addItems(items)
  }
  
  /**
   * Keeps only cars whose getTitle value is in filters, so an empty filter set draws no cars. The
   * car whose id matches selectedCar gets the selected bitmap. render then requests a redraw so
   * the new markers show at once.
   */
  protected override fun drawCars(setCarData: SetCarData, selectedCar: CarData?) {
    val (data, filters ) = setCarData
    
    val filteredCars = data
        .filter { filters.contains(it.getTitle()) }
  
    val markers = filteredCars.map { 
      val marker = CarMarkerItem(it, it.model, "", GeoPoint(it.lat, it.lon))
      val drawable = MarkerGenerator.getMarkerBitmap(
          context, 
          it, 
          scale,
          it.id == selectedCar?.id,
          null)
      marker to drawable
    }
    drawMarkers(carMarkerLayer, markers)
    map.render()
  }
  
  /**
   * Moves the camera to street zoom, which is level 15, around the current center before placing
   * the markers. Then it tells the marker listener that fuel stations have loaded. Every station
   * uses the same generated bitmap at the configured scale.
   */
  override fun drawFuelStationsMarkers(fuelStations: List<FuelStationData>) {
    zoomCamera(ZoomLevel.STREETS)
    val markers = fuelStations.map { 
      val marker = FuelStationMarkerItem(it, it.name, "", GeoPoint(it.lat, it.lon))
      val drawable = MarkerGenerator.getMarkerFuelStationBitmap(
          context, 
          context.resources.getInteger(R.integer.const_scale_fuel_image))
      marker to drawable 
    }
    drawMarkers(fuelStationMarkerLayer, markers)
    onMarkerClickListener?.onLoadingFuelStation()
  }
  
  override fun clearFuelStationMarkers() {
    fuelStationMarkerLayer.removeAllItems()
  }
  
  /**
   * The order of layer additions here sets their stacking: base map, then buildings and labels,
   * tap receiver, drive zones, rent-end zones, location, walk path, walk label, cars, fuel
   * stations and circle. The ready callback fires last, so every lateinit layer exists before any
   * caller draws.
   */
  override fun onCreate(bundle: Bundle?) {
    mTileSource = OSciMap4TileSource.builder()
        .httpFactory(OkHttpEngine.OkHttpFactory())
        .build()
    
    val cache = TileCache(context, null, "tile.db")
    // Sets the tile cache size to 512 * 1024 * 2 = 1,048,576.
    cache.setCacheSize(512 * (1 shl 10) * 2)
    mTileSource.setCache(cache)
    
    mBaseLayer = map.setBaseMap(mTileSource)
    map.layers().add(
        GroupLayer(map).apply {
          layers.add(BuildingLayer(map, mBaseLayer))
          layers.add(LabelLayer(map, mBaseLayer))
        }
    )
    map.setTheme(VtmThemes.OSMARENDER)
    map.layers().add(MapEventsReceiver(map))

    // Both zone layers send a single tap to the same zone listener and return true to consume it.
    // Long presses return false, so they are not handled here.
    zoneDriveLayer = ZoneVectorLayer(map).apply {
      onGestureListener = object : ZoneVectorLayer.OnGestureListener {
        override fun onItemSingleTapUp(zone: Zone): Boolean {
          onZoneClickListener?.onZoneClick(zone)
          return true
        }
  
        override fun onItemLongPress(zone: Zone): Boolean {
          return false
        }
      }
    }
    map.layers().add(zoneDriveLayer)
    
    zoneRentEndLayer = ZoneVectorLayer(map).apply {
      onGestureListener = object : ZoneVectorLayer.OnGestureListener {
        override fun onItemSingleTapUp(zone: Zone): Boolean {
          onZoneClickListener?.onZoneClick(zone)
          return true
        }
    
        override fun onItemLongPress(zone: Zone): Boolean {
          return false
        }
      }
    }
    map.layers().add(zoneRentEndLayer)
    
    // Created disabled, so no position is shown until setMyLocationEnabled turns it on, even
    // though location fixes keep updating it.
    locationLayer = LocationLayer(map).apply {
      locationRenderer.setShader("location_1_reverse")
      isEnabled = false
    }
    map.layers().add(locationLayer)
    
    val color = ContextCompat.getColor(context, R.color.colorPrimary)
    walkRoutePathLayer = PathLayer(map, color, 4F)
    map.layers().add(walkRoutePathLayer)
    
    //For Walk layer
    val iconGenerator = IconGenerator(context)
    // This placeholder symbol is the layer's default. drawWalkRoute always sets its own symbol on
    // the item it adds.
    val imgTime = iconGenerator.makeIcon("--:--")
    val symbol = MarkerSymbol(
        AndroidGraphics.drawableToBitmap(BitmapDrawable(context.resources, imgTime)),
        MarkerSymbol.HotspotPlace.BOTTOM_CENTER
    )
    walkTimeLabelLayer = ItemizedLayer(map, symbol)
    map.layers().add(walkTimeLabelLayer)
    
    val defaultSymbolBitmap = AndroidGraphics.drawableToBitmap(
        ContextCompat.getDrawable(context, R.drawable.marker_normal))
    val defaultMarkerSymbol = MarkerSymbol(
        defaultSymbolBitmap,
        MarkerSymbol.HotspotPlace.BOTTOM_CENTER
    )
    
    // Called by the car layer to get its renderer. It returns a clustering renderer with white and
    // primary-color cluster styling when useClusters is set, or otherwise a plain renderer. Both
    // use the normal marker as the default symbol.
    val markerRendererFactory = object : MarkerRendererFactory {
      override fun create(markerLayer: MarkerLayer<out MarkerInterface>?): MarkerRenderer? {
        return if (useClusters) {
          ExtendedClusterMarkerRenderer(
              markerLayer,
              defaultMarkerSymbol,
              ClusterMarkerRenderer.ClusterStyle(
                  Color.WHITE,
                  ContextCompat.getColor(context, R.color.colorPrimary)
              )
          )
        } else {
          MarkerRenderer(markerLayer, defaultMarkerSymbol)
        }
      }
    }
    
    val markerItems = mutableListOf<CarMarkerItem>()
    val onItemGestureListener =
      object : ClusterItemizedLayer.OnClusterItemGestureListener<CarMarkerItem> {
        override fun onItemLongPress(i: Int, markerItem: CarMarkerItem): Boolean {
          return false
        }
  
        override fun onClusterLongPress(i: Int, markerItem: CarMarkerItem): Boolean {
          return false
        }
  
        // A tap on a single car passes its CarData to the marker listener.
        override fun onItemSingleTapUp(i: Int, markerItem: CarMarkerItem): Boolean {
          onMarkerClickListener?.onMarkerClick(markerItem.carData)
          return true
        }
  
        // A tap on a cluster centers on the tapped item's car and zooms in three levels from the
        // current level, over 550 ms, so the cluster can spread apart.
        override fun onClusterSingleTap(i: Int, markerItem: CarMarkerItem): Boolean {
          val pos = MapPosition()
          map.getMapPosition(pos)
          pos.setPosition(markerItem.carData.lat, markerItem.carData.lon)
          pos.setZoomLevel(map.mapPosition.zoomLevel + 3)
          map.animator().animateTo(550, pos)
          return true
        }
      }
  
    carMarkerLayer = ClusterItemizedLayer(
        map, 
        markerItems, 
        markerRendererFactory,
        onItemGestureListener)
    
    map.layers().add(carMarkerLayer)
    
    val fuelStationMarkerSymbolBitmap = AndroidGraphics.drawableToBitmap(
        BitmapDrawable(
            context.resources,
            MarkerGenerator.getMarkerFuelStationBitmap(
                context,
                context.resources.getInteger(R.integer.const_scale_fuel_image))
        )
    )
    val fuelStationMarkerSymbol = MarkerSymbol(
        fuelStationMarkerSymbolBitmap,
        MarkerSymbol.HotspotPlace.BOTTOM_CENTER
    )
    val fuelStationMarkerItems = mutableListOf<MarkerItem>()
    val fuelStationMarkerItemGestureListener = object : ItemizedLayer.OnItemGestureListener<MarkerItem> {
      override fun onItemLongPress(i: Int, markerItem: MarkerItem): Boolean {
        return false
      }
  
      // Centers on the tapped station at zoom level 15 before notifying the listener. Items of any
      // other type are ignored, but the tap is still consumed.
      override fun onItemSingleTapUp(i: Int, markerItem: MarkerItem): Boolean {
        if (markerItem is FuelStationMarkerItem) {
          val pos = MapPosition()
          pos.setPosition(markerItem.fuelStationData.lat, markerItem.fuelStationData.lon)
          pos.setZoomLevel(15)
          map.animator().animateTo(550, pos)
          onMarkerClickListener?.onMarkerFuelStationClick(markerItem.fuelStationData)
        }
        
        return true
      }
    }
    fuelStationMarkerLayer = ItemizedLayer(
        map, 
        fuelStationMarkerItems, 
        fuelStationMarkerSymbol, 
        fuelStationMarkerItemGestureListener)
    
    map.layers().add(fuelStationMarkerLayer)
  
    // Holds only the polygon from drawCircle. The circle's center icon goes to the separate layer
    // owned by LocationCircle.
    circleLayer = VectorLayer(map)
    map.layers().add(circleLayer)
    
    onMapReadyCallback.invoke()
  }

  /**
   * Always returns true, even before onCreate has created the layers.
   */
  override fun isMapReady() = true

  override fun onStart() {
  }
  
  /**
   * enableAvailableProviders runs on every resume, and onPause removes the listener, so location
   * updates stop while the map is paused.
   */
  override fun onResume() {
    mapView.onResume()
    enableAvailableProviders()
  }
  
  override fun onPause() {
    mapView.onPause()
    locationManager.removeUpdates(locationListener)
  }
  
  override fun onSaveInstanceState(outState: Bundle) {
  }
  
  override fun onStop() {
  }
  
  override fun onDestroy() {
    super.onDestroy()
    mapView.onDestroy()
  }
  
  override fun onLowMemory() {
  }
  
  /**
   * Unregisters first so repeated calls do not stack listener registrations. Only providers that
   * are enabled and are GPS or network are used. A minimum time of 0 and distance of 0 deliver
   * every fix those providers report.
   */
  @SuppressLint("MissingPermission")
  private fun enableAvailableProviders() {
    locationManager.removeUpdates(locationListener)
    val providers = locationManager
        .getProviders(true)
        .filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
    
    providers.forEach {
      locationManager.requestLocationUpdates(it, 0L, 0f, locationListener)
    }
  }
  
  override fun setConfig(
      cities: List<MapPresenterKt.City>,
      global: Global,
      configRepository: ConfigRepository
  ) {
  }
  
  override fun drawPlaceMarkers(places: List<Place>) {
  }
  
  override fun setMyLocation(location: Location) {
  }
  
  override fun setPadding(padding: Int) {
  }
  
  /**
   * Replaces the previous circle polygon with one drawn from the perimeter, using circleColor for
   * both fill and stroke. The center icon is moved to center. circleInMeters is not read here,
   * because the perimeter points already define the shape.
   */
  override fun drawCircle(
      center: Coordinates,
      perimeter: List<Coordinates>,
      circleInMeters: Int,
      circleColor: Int,
      circleStroke: Float,
      usePingIcon: Boolean
  ) {
    circle?.let { circleLayer.remove(it) }
    val style = Style.builder()
        .fillColor(circleColor)
        .strokeColor(circleColor)
        .strokeWidth(circleStroke)
        .build()
    circle = PolygonDrawable(perimeter.toGeoPoints(), style)
    circleLayer.add(circle)
    // The icon choice is fixed when LocationCircle is created, so later calls with a different
    // usePingIcon keep the first icon.
    if (locationCircle == null) {
      locationCircle = LocationCircle(usePingIcon)
    }
    locationCircle!!.draw(center)
    map.updateMap()
    map.render()
  }
  
  /**
   * Each touch reports the current map center to the move listener. Returning true when gestures
   * are disabled consumes the event, so the map does not pan or zoom. Returning false lets the
   * MapView handle it.
   */
  @SuppressLint("ClickableViewAccessibility")
  override fun setGesturesEnabled(enabled: Boolean) {
    mapView.setOnTouchListener { v, event ->
      val pos = map.mapPosition
      listener?.invoke(Coordinates(pos.latitude, pos.longitude))
      return@setOnTouchListener !enabled
    }
  }
  
  override fun setMapMoveListener(listener: (Coordinates) -> Unit) {
    this.listener = listener
  }
  
  /**
   * Owns one marker layer for the circle's center icon, anchored at its middle. The layer is added
   * to the map when the object is created, so it sits above every layer added in onCreate.
   */
  private inner class LocationCircle(usePingIcon: Boolean) {
    private var marker: org.oscim.layers.marker.MarkerInterface? = null
    private val layer: org.oscim.layers.marker.ItemizedLayer =
        org.oscim.layers.marker.ItemizedLayer(
            map,
            org.oscim.layers.marker.MarkerSymbol(
                AndroidGraphics.drawableToBitmap(
                    context.resources,
                    if (usePingIcon) R.drawable.radar_location_pink else R.drawable.radar_location
                ),
                org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER
            )
        )
  
    init {
      map.layers().add(layer)
    }
  
    /**
     * Removes the previous marker before adding a new one, so at most one center icon is shown.
     * The marker has no symbol of its own, so the layer's symbol is drawn.
     */
    fun draw(center: Coordinates) {
      marker?.let { layer.removeItem(it) }
      marker = object : org.oscim.layers.marker.MarkerInterface {
        override fun getMarker(): Nothing? {
          return null
        }
  
        override fun getPoint(): GeoPoint {
          return center.toGeoPoint()
        }
      }
      layer.addItem(marker)
    }
  }
  
  /**
   * Added as a plain layer so it receives map gestures. A tap is turned from screen pixels into
   * latitude and longitude through the viewport and sent to the map click listener.
   */
  inner class MapEventsReceiver(map: org.oscim.map.Map)
    : org.oscim.layers.Layer(map), GestureListener {
    
    override fun onGesture(g: Gesture, e: org.oscim.event.MotionEvent): Boolean {
      if (g is Gesture.Tap) {
        val p = mMap.viewport().fromScreenPoint(e.x, e.y)
        onMapClickListener?.onMapClick(Coordinates(p.latitude, p.longitude))
        return true
      }
      // Non-tap gestures return false so they are not consumed here.
      return false
    }
  }
  
  companion object {
    /**
     * Duration in milliseconds for the zoom and focus animations. The cluster and fuel station
     * taps use their own value of 550.
     */
    private const val ANIMATION_DURATION = 400L
  }
}
