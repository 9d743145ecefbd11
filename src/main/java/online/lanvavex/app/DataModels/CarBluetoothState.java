package online.lanvavex.app.DataModels;

/**
 * The car's state as its Bluetooth module reports it.
 */
public class CarBluetoothState {
    public boolean mIsImmobilizerOn;
    public boolean mIsEngineOn;
    public boolean mIsDoorsClosed;
}
