package online.lanvavex.app.Activities;

/**
 * Receives the outcome of a BluetoothFragment: Activity.RESULT_OK when the car answered over
 * Bluetooth, Activity.RESULT_CANCELED otherwise.
 */
public interface DialogResultListener {
    void onResult(BluetoothFragment dialog, int result);
}
