package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A camera move made by a MapFactory. Each map implementation unwraps its own type.
 */
interface CameraUpdateWrapper
