package online.lanvavex.app.widgets.map.googleMapbox

/**
 * Gives the map-ready helpers (the zone, city and location consumers) the view they work on.
 */
interface OnCreateHandler {
    val mapView: GoogleMapView
}
