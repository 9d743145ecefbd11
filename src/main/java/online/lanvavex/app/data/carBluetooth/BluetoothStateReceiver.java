package online.lanvavex.app.data.carBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import online.lanvavex.app.presentation.di.Injector;

/**
 * Registered for BluetoothAdapter.ACTION_STATE_CHANGED: once Bluetooth is on, the car controller
 * connects to the car again.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            Injector.getInstance().provideApplicationComponent().getCarBluetoothController().onBluetoothEnabled();
        }
    }
}
