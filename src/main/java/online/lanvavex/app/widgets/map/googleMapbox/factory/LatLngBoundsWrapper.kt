package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * Bounds around a set of points, made by a MapFactory.
 */
interface LatLngBoundsWrapper
