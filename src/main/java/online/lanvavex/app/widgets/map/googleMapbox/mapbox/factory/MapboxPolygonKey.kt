/*
 * Wraps a clicked Mapbox Polygon so that keys compare equal by the polygon they hold.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.Polygon

import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonKey

data class MapboxPolygonKey(
    private val polygon: Polygon
): PolygonKey
