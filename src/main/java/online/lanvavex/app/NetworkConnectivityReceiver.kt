package online.lanvavex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import online.lanvavex.app.data.NetworkConnectivityServiceImpl
import online.lanvavex.app.presentation.di.Injector

/**
 * Registered for the connectivity broadcast; passes each change on to the observers of
 * NetworkConnectivityService.
 */
class NetworkConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val service = Injector.getInstance().provideApplicationComponent().networkConnectivityService
        (service as? NetworkConnectivityServiceImpl)?.notifyObservers()
    }
}
