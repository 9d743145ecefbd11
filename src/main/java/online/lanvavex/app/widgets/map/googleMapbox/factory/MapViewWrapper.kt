package online.lanvavex.app.widgets.map.googleMapbox.factory

import android.os.Bundle

/**
 * The view of one map implementation, added to a container. Its owner forwards the lifecycle calls.
 */
interface MapViewWrapper {
    val width: Int

    fun onCreate(savedInstanceState: Bundle?)

    /**
     * Calls back once the map is ready to use.
     */
    fun getMapAsync(callback: (MapWrapper) -> Unit)

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onSaveInstanceState(outState: Bundle)

    fun onDestroy()

    fun onLowMemory()
}
