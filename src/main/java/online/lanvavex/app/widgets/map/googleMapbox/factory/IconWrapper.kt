package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A marker icon made by a MapFactory. Each map implementation unwraps its own type.
 */
interface IconWrapper
