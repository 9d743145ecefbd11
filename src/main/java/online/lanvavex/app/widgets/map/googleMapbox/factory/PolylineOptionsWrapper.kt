package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * The description of a polyline to add, made by a MapFactory.
 */
interface PolylineOptionsWrapper
