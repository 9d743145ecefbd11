/*
 * Builds the one-shot source for the initial focus. Each call combines the view's cities and
 * location relays with the preferred city id, and keeps only the first triple once all three have
 * emitted. FocusInitialSubscriber then uses that triple.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.location.Location
import io.reactivex.Observable
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper

/**
 * Waits for the first cities, location and preferred city, for the initial focus.
 */
internal class FocusSingleMapper(
    private val mapView: GoogleMapView,
    private val prefCity: Observable<String>
) : Function<Unit, SingleSource<Triple<List<City>, NullableWrapper<Location>, String>>> {

    /**
     * This errors if the combined stream completes before all three sources have emitted.
     */
    override fun apply(t: Unit): SingleSource<Triple<List<City>, NullableWrapper<Location>, String>> =
        Observables.combineLatest(mapView.citiesRelay, mapView.locationRelay, prefCity).firstOrError()
}
