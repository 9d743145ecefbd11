package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * Identifies a polygon on the map, so a polygon click can be mapped back to what it shows.
 */
interface PolygonKey
