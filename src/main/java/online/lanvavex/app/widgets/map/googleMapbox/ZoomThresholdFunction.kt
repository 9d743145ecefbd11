/*
 * Maps a Global to its locationsZoomLevelOnMap value for Rx mapping.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.Global

internal object ZoomThresholdFunction : Function<Global, Int> {
    override fun apply(t: Global): Int = t.locationsZoomLevelOnMap
}
