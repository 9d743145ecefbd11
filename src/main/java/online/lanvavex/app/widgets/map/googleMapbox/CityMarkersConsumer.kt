/*
 * Turns a list of cities into map markers, each drawn as a bitmap snapshot of one of three shared
 * label views. On every emission the old markers are removed, CurrentCityFinder picks the current
 * city from the cities, location and preferred city, and a new marker-to-city map is stored back
 * on mapView.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.view.View
import io.reactivex.functions.Consumer
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper

class CityMarkersConsumer(
    private val handler: OnCreateHandler,
    private val currentCityFinder: CurrentCityFinder) : Consumer<Triple<List<City>, NullableWrapper<Location>, String>> {

    override fun accept(data: Triple<List<City>, NullableWrapper<Location>, String>) {
        val (cities, location, prefCity) = data

        // Old markers are removed before the empty check, so an empty list leaves no city markers
        // on the map, and the early return skips rebuilding the stored map.
        handler.mapView.cityMarkers.keys.forEach { it.remove() }
        if (cities.isEmpty())
            return

        val currentCity = currentCityFinder(cities, location, prefCity)

        handler.mapView.cityMarkers = with(handler.mapView) {
            cities
                .associate { city ->
                    val cityView = when {
                        city.debug -> cityDebug
                        city == currentCity -> cityCurrent
                        else -> cityOther
                    }
                    cityView.text = city.name
                    // A zero-size UNSPECIFIED spec lets the view measure to its natural text size.
                    // It is laid out and drawn into a bitmap of exactly that size before the next
                    // city reuses the same view.
                    val unspecifiedSpec = { View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) }
                    cityView.measure(unspecifiedSpec(), unspecifiedSpec())
                    cityView.layout(0, 0, cityView.measuredWidth, cityView.measuredHeight)
                    val bitmap =
                        Bitmap.createBitmap(
                            cityView.measuredWidth,
                            cityView.measuredHeight,
                            Bitmap.Config.ARGB_8888)
                    cityView.draw(Canvas(bitmap))

                    val marker =
                        map.addMarker(
                            mapFactory.newMarkerOptions(
                                mapFactory.fromBitmap(bitmap),
                                mapFactory.newLatLng(city.latLng.latitude, city.latLng.longitude)))
                    marker to city
                }
        }
    }
}
