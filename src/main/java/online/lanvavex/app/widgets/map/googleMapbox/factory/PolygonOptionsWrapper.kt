package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * The description of a polygon to add, made by a MapFactory.
 */
interface PolygonOptionsWrapper
