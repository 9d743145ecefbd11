package online.lanvavex.app.data

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads the state from ConnectivityManager. NetworkConnectivityReceiver calls notifyObservers when
 * the connectivity broadcast arrives.
 */
class NetworkConnectivityServiceImpl(context: Context) : NetworkConnectivityService {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val observers = CopyOnWriteArrayList<NetworkConnectivityService.Observer>()

    @Suppress("DEPRECATION")
    override fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * A new observer is told the present state at once, as a receiver registered for the sticky
     * connectivity broadcast is.
     */
    override fun subscribe(observer: NetworkConnectivityService.Observer) {
        if (observers.addIfAbsent(observer)) observer.onNetworkStateChange(isConnected())
    }

    override fun unSubscribe(observer: NetworkConnectivityService.Observer) {
        observers.remove(observer)
    }

    fun notifyObservers() {
        val connected = isConnected()
        observers.forEach { it.onNetworkStateChange(connected) }
    }
}
