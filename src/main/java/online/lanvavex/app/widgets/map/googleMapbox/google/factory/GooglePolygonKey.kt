/*
 * Identifies a polygon through the wrapped Polygon's equality, for use as a lookup key.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.Polygon
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonKey

data class GooglePolygonKey(private val polygon: Polygon) : PolygonKey
