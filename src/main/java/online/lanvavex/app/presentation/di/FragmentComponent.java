/*
 * Each call returns a new BluetoothFragment.Factory carrying the application's single
 * CarBluetoothController, so fragments made through it share that controller.
 */
package online.lanvavex.app.presentation.di;

import online.lanvavex.app.Activities.BluetoothFragment;

/** The fragments built with their dependencies. */
public final class FragmentComponent {

    private final ApplicationComponent app;

    FragmentComponent(ApplicationComponent app) {
        this.app = app;
    }

    public BluetoothFragment.Factory bluetoothFragmentFactory() {
        return new BluetoothFragment.Factory(app.getCarBluetoothController());
    }
}
