/*
 * Fetches a walking route from the Directions API on a worker thread and parses the first route
 * into a Route. It then hands the result to the callback on the main thread. Any exception while
 * fetching or parsing is logged and ends in onDataNotAvailable. So does a reply with no routes or
 * no decoded points.
 */
package online.lanvavex.app.data

import android.content.Context
import com.google.maps.android.PolyUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.Utils
import online.lanvavex.app.data.executor.NetworkExecutor
import online.lanvavex.app.widgets.map.model.Route
import org.json.JSONObject

/**
 * Walking routes from the Google Directions API, with the key in Utils.KEY_GOOGLE_MAPS. The
 * request runs on the network executor and the callback is called on the main thread.
 */
class MapServiceImpl(
        private val context: Context,
        private val networkExecutor: NetworkExecutor,
        private val analyticAggregator: AnalyticAggregator
) : MapService {

    /**
     * One client serves every request, so its connection pool is shared.
     */
    private val client = OkHttpClient()

    override fun getRoute(from: Coordinates, to: Coordinates, callback: MapService.Callback<Route>) {
        networkExecutor.execute {
            val route = try {
                requestRoute(from, to)
            } catch (e: Exception) {
                analyticAggregator.logException(e, "Failed to build a walking route")
                null
            }
            // Posting back means callers get either outcome on the main thread, whatever happened
            // on the worker.
            networkExecutor.postOnUi {
                if (route != null) callback.onSuccess(route) else callback.onDataNotAvailable()
            }
        }
    }

    private fun requestRoute(from: Coordinates, to: Coordinates): Route? {
        // The language comes from the device locale, so the walk time text returned by the API is
        // in that language.
        val url = "https://maps.googleapis.com/maps/api/directions/json?mode=walking" +
                "&origin=${from.latitude},${from.longitude}&destination=${to.latitude},${to.longitude}" +
                "&language=${context.resources.configuration.locale.language}&key=${Utils.KEY_GOOGLE_MAPS}"
        // use closes the response; a missing body gives null rather than an exception.
        val body = client.newCall(Request.Builder().url(url).build()).execute().use { it.body()?.string() } ?: return null
        val routes = JSONObject(body).optJSONArray("routes")
        if (routes == null || routes.length() == 0) return null
        // Only the first route is used, and its overview polyline supplies the points drawn.
        val route = routes.getJSONObject(0)
        val points = PolyUtil.decode(route.getJSONObject("overview_polyline").getString("points"))
                .map { Coordinates(it.latitude, it.longitude) }
        if (points.isEmpty()) return null
        // Only the first leg's duration is read, as the API's ready-made text.
        val walkTime = route.getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getString("text")
        // The center is the middle entry of the list, not of the geometry: for 7 points it is
        // points[3], and for 8 points it is points[4].
        return Route(
                origin = from,
                destination = to,
                routeCoordinates = points,
                center = points[points.size / 2],
                walkTime = walkTime
        )
    }
}
