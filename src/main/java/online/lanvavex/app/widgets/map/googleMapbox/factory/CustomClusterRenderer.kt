package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * The cluster renderer of one map implementation; its cluster manager unwraps it.
 */
interface CustomClusterRenderer
