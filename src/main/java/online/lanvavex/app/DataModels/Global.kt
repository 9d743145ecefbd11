/*
 * App-wide settings: country list, location display and selection flags, and map zoom level
 * (default 8).
 */
package online.lanvavex.app.DataModels

data class Global(
    val countries: List<Country> = emptyList(),
    val showLocationsInProfile: Boolean = false,
    val showLocationsOnMap: Boolean = false,
    val selectOnStart: Boolean = false,
    val selectByLocation: Boolean = false,
    val locationsZoomLevelOnMap: Int = 8
)
