/*
 * Static helpers for the user-facing parts of Bluetooth car control. They show a toast for a
 * Bluetooth error code and a rationale dialog before asking for Bluetooth permission. They also
 * open the system location settings, either directly or from a snackbar action. Each needs an
 * Activity for context.
 */
package online.lanvavex.app.data.carBluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import online.lanvavex.app.R;

/**
 * The messages and settings screens that Bluetooth car control needs.
 */
public class CarBluetoothControlUtil {

    /** errorCode as CarBluetoothController.Observer.onError gives it: 0 close the doors, 1 turn the engine off. */
    public static void showCarBluetoothError(Activity activity, int errorCode) {
        // Any code other than 0 falls through to the engine message, so an unknown code also shows
        // it.
        int message = errorCode == 0 ? R.string.car_bluetooth_error_close_doors : R.string.car_bluetooth_error_turn_off_engine;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * onOk runs only when OK is tapped. There is no cancel button, but back or an outside tap
     * still dismisses the dialog without calling onOk.
     */
    public static void showBluetoothPermissionRationaleDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.bluetooth_permission_rationale)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }

    /**
     * Only opens the location source settings; nothing reports back whether location was turned
     * on.
     */
    public static void requestEnableLocation(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void showLocationSettingsSnackbar(View anchor, Activity activity) {
        Snackbar.make(anchor, R.string.location_settings_required, Snackbar.LENGTH_LONG)
                .setAction(R.string.location_settings_action, v -> requestEnableLocation(activity))
                .show();
    }
}
