package online.lanvavex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import online.lanvavex.app.Activities.BluetoothFragment;
import online.lanvavex.app.Activities.DialogResultListener;
import online.lanvavex.app.R;

/**
 * Bluetooth icon button for opening/closing the car without network. Its state follows the
 * Bluetooth control states: 0 unavailable (hidden), 1 disconnected, 2 connecting, 3 car state
 * received. Built with a BluetoothFragment (map confirm dialogs), a click runs that fragment;
 * otherwise the screen sets its own click listener.
 */
public class CarBluetoothControlButton extends AppCompatTextView {

    private int state;
    @Nullable
    private BluetoothFragment bluetoothFragment;

    public CarBluetoothControlButton(Context context) {
        this(context, null, null);
    }

    public CarBluetoothControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public CarBluetoothControlButton(Context context, @Nullable AttributeSet attrs, @Nullable BluetoothFragment bluetoothFragment) {
        super(context, attrs);
        this.bluetoothFragment = bluetoothFragment;
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth, 0, 0, 0);
        if (bluetoothFragment != null) {
            setOnClickListener(v -> {
                if (getContext() instanceof FragmentActivity && !bluetoothFragment.isAdded()) {
                    bluetoothFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "bluetoothFragment");
                }
            });
        }
        setState(0);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        // Dimmed until the car is reachable.
        setAlpha(state == 3 ? 1f : 0.5f);
    }

    /**
     * The Bluetooth state known when the dialog was opened.
     */
    public void setBluetoothFlag(int bluetoothFlag) {
        setState(bluetoothFlag);
    }

    public void setDialogResultListener(DialogResultListener listener) {
        if (bluetoothFragment != null) {
            bluetoothFragment.setDialogResultListener(listener);
        }
    }
}
