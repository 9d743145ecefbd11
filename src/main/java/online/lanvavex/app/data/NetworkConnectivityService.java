package online.lanvavex.app.data;

/**
 * Tells whether the device is online and notifies its observers when that changes.
 */
public interface NetworkConnectivityService {

    boolean isConnected();

    void subscribe(Observer observer);

    void unSubscribe(Observer observer);

    interface Observer {
        void onNetworkStateChange(boolean isConnected);
    }
}
