package online.lanvavex.app.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.R;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;

/**
 * Asks to send the open/close command to the car over Bluetooth from a confirm dialog (book,
 * rent, park, finish). Confirming sends the command and reports RESULT_OK to the
 * DialogResultListener, which then runs the dialog's action; cancelling reports RESULT_CANCELED.
 */
public class BluetoothFragment extends DialogFragment {

    private static BluetoothFragment bluetoothFragment;

    public static void setBluetoothFragment(@Nullable BluetoothFragment fragment) {
        bluetoothFragment = fragment;
    }

    @Nullable
    public static BluetoothFragment getBluetoothFragment() {
        return bluetoothFragment;
    }

    /**
     * Builds the fragment for one confirm dialog (confirmCode 0 book, 1 rent, 2 park, 3 finish
     * rent, 4 finish booking).
     */
    public static class Factory {
        private final CarBluetoothController carBluetoothController;

        public Factory(CarBluetoothController carBluetoothController) {
            this.carBluetoothController = carBluetoothController;
        }

        public BluetoothFragment create(DialogResultListener listener, int confirmCode) {
            BluetoothFragment fragment = new BluetoothFragment();
            fragment.carBluetoothController = carBluetoothController;
            fragment.dialogResultListener = listener;
            fragment.confirmCode = confirmCode;
            return fragment;
        }
    }

    private CarBluetoothController carBluetoothController;
    private DialogResultListener dialogResultListener;
    private int confirmCode;

    public void setDialogResultListener(DialogResultListener listener) {
        dialogResultListener = listener;
    }

    /**
     * Id passed on to booking; a command sent over Bluetooth carries none.
     */
    @Nullable
    public String getGuid() {
        return null;
    }

    /**
     * Condition passed on to the rent; the Bluetooth step does not ask for one.
     */
    @Nullable
    public CarCondition getCarCondition() {
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The Factory always sets the controller, so an instance without it, such as one recreated
        // after a configuration change, dismisses itself before its dialog is shown.
        if (carBluetoothController == null) {
            dismiss();
        }
        // Booking and renting open the car; parking and finishing close it.
        int message = confirmCode == 0 ? R.string.book_the_car_now
                : confirmCode == 1 ? R.string.open_the_car : R.string.close_the_car;
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Progress and errors of the command reach the screen through the
                    // controller's own observer.
                    if (carBluetoothController != null) {
                        carBluetoothController.openCloseCar();
                    }
                    sendResult(Activity.RESULT_OK);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> sendResult(Activity.RESULT_CANCELED))
                .create();
    }

    private void sendResult(int result) {
        if (dialogResultListener != null) {
            dialogResultListener.onResult(this, result);
        }
    }
}
