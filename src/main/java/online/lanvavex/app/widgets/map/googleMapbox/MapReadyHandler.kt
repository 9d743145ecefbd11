/*
 * Runs once a MapWrapper arrives. It stores the map on the view, builds the car cluster manager
 * and attaches its listeners and renderer, then marks the view ready and calls its ready callback.
 * Next it wires the Rx streams for initial focus, cars, city markers, a one-shot city switch and
 * the zone consumers, and adds every resulting Disposable to the view's createDisposable. City
 * camera parameters start with the stored preference city and continue with each city pushed into
 * one BehaviorRelay.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.os.Handler
import android.os.Looper

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.dpToPx
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper

/**
 * Exposes mapView through OnCreateHandler, so the actions and consumers built below receive this
 * handler rather than the view itself.
 */
internal class MapReadyHandler(override val mapView: GoogleMapView) : (MapWrapper) -> Unit, OnCreateHandler {
    override fun invoke(it: MapWrapper) {
        mapView.map = it
        // Padding is 2 dp left and 55 dp top, converted to pixels for the activity; the right and
        // bottom sides stay 0.
        if (mapView.setInitialPadding)
            mapView.map.setPadding(
                    dpToPx(mapView.activity, 2), dpToPx(mapView.activity, 55),
                    0, 0)
        // Built after the map is assigned because it takes mapView.map, and before the listeners
        // and renderer below that are attached to it.
        mapView.carsClusterManager = mapView.mapFactory.newClusterManager(mapView.activity, mapView.map)

        val eventRelay = BehaviorRelay.create<City>()
        // Preferences.city is read once, here; later values come only from eventRelay through
        // PrefCityMapper, so the combineLatest streams below get a city value immediately.
        var cityCameraParams = Observable.just(Preferences.city)
                .concatWith(eventRelay.map(PrefCityMapper))

        val focusAt = ZoomToAction(this)

        // Shares focusAt and eventRelay with the initial focus subscriber and the city switch
        // consumer below.
        val onMarkerClick = SwitchCityAction(this, focusAt, eventRelay)

        // Posted: the cluster manager made above posts its own marker listener onto the map (as
        // maps-utils 1.x does), which would otherwise replace this one and drop city and fuel
        // station taps. Car taps still reach the cluster manager through MarkerClickListener.
        Handler(Looper.getMainLooper()).post {
            mapView.map.setOnMarkerClickListener(MarkerClickListener(mapView, onMarkerClick))
        }

        mapView.carsClusterManager.setOnClusterItemClickListener(
                ClusterItemClickHandler(mapView))
        mapView.map.setOnCameraIdleListener(CameraIdleHandler(mapView))
        mapView.carsClusterManager.setRenderer(ClusterRendererWrapper(
                mapView.activity.resources.getBoolean(R.bool.use_custom_cluster),
                mapView.activity.resources.getBoolean(R.bool.is_cluster_icon),
                mapView.useClusters,
                mapView.activity.resources.getBoolean(R.bool.clustersUseAdvancedColor),
                mapView.activity.resources.getBoolean(R.bool.clustersUseDrawable),
                mapView.activity, mapView.map, mapView.carsClusterManager, mapView.mapFactory))
        mapView.carsClusterManager.setOnClusterClickListener(
                ClusterClickHandler(mapView))
        // Set only after all listeners and the renderer are attached, so the callback sees a
        // configured cluster manager.
        mapView.isMapReady = true
        mapView.onMapReadyCallback()

        val defCityName = mapView.activity.getString(R.string.defaultCity)
        val defaultCityCallback = NoOpHandler
        // A single finder built from the default city name is shared by initial focus, city
        // markers and the city switch.
        val cityHandler = CurrentCityFinder(defCityName)
        // Only the first focusInitial value is used; if none arrives before completion, the Maybe
        // completes empty and the subscriber gets no value.
        mapView.focusInitial.firstElement().flatMapSingleElement(FocusSingleMapper(mapView, cityCameraParams)).subscribe(
                FocusInitialSubscriber(mapView, cityHandler, focusAt)
        ).addTo(mapView.createDisposable)

        // Emits nothing until both streams have emitted once, then emits again on each later
        // change of either.
        Observables.combineLatest(mapView.carsNotCities, mapView.filteredCars)
                .subscribe(CarsSubscriber(mapView)).addTo(mapView.createDisposable)

        Observables.combineLatest(
                mapView.carsNotCities,
                mapView.citiesRelay,
                mapView.locationRelay,
                cityCameraParams
        ) { carsNotCities, cities, location, prefCity -> Triple(if (carsNotCities) emptyList() else cities, location, prefCity) }
                .subscribe(CityMarkersConsumer(this, cityHandler)).addTo(mapView.createDisposable)

        // Runs at most once, on the first combined value that passes SwitchCityFilter; if the
        // sources complete first, firstOrError signals NoSuchElementException instead.
        Observables.combineLatest(
                mapView.citiesRelay,
                mapView.locationRelay,
                cityCameraParams,
                mapView.configRepositoryRelay,
                ::SwitchCityData
        ).filter(SwitchCityFilter)
                .firstOrError()
                .subscribe(
                        SwitchCityConsumer(this, cityHandler, eventRelay, onMarkerClick)
                ).addTo(mapView.createDisposable)

        // distinctUntilChanged drops repeated equal zone values, so the consumer is not called
        // again for the same zones.
        mapView.driveZonesRelay.distinctUntilChanged()
                .subscribe(DriveZonesConsumer(this)).addTo(mapView.createDisposable)

        mapView.rentEndZonesRelay.distinctUntilChanged()
                .subscribe(RentEndZonesConsumer(this)).addTo(mapView.createDisposable)

        // Corner points covering the whole globe, used to draw the inverted drive zones
        if (mapView.activity.resources.getBoolean(R.bool.invertedMapColors))
            // Inside run, this is the point list and this@MapReadyHandler is the handler; the
            // Disposable returned from run is what addTo registers.
            listOf(89.99 to -179.99,
                    89.99 to 0.0,
                    89.99 to 179.99,
                    0.0 to 179.99,
                    -89.99 to 179.99,
                    -89.99 to 0.0,
                    -89.99 to -179.99,
                    0.0 to -179.99)
                    .run {
                        // A second subscription to the drive zones, made only when
                        // invertedMapColors is true and kept separate from DriveZonesConsumer.
                        mapView.driveZonesRelay.distinctUntilChanged()
                                .subscribe(WhitePolygonConsumer(this@MapReadyHandler, this))
                    }.addTo(mapView.createDisposable)

    }
}
