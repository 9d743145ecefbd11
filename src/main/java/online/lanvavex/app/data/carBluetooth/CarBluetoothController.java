/*
 * Controls a car over Bluetooth LE. It scans for a device that advertises a fixed service UUID,
 * connects to that device's GATT server, finds a command characteristic and a status
 * characteristic, and reports the decoded status bits to a single registered Observer. Control
 * enters through subscribe or openCloseCar and passes to connectToCar, which checks permission,
 * the adapter and location before it starts a scan. The scan callbacks pass the device to
 * connectToGatt, and GattCallback then runs service discovery and a repeating cycle of writing
 * byte 1 and reading status. State such as mBluetoothGatt, the characteristics, mCarBluetoothState
 * and mObserver is shared between the GATT callbacks and the Handlers. stop() tears this state
 * down whenever the support check fails or the observer unsubscribes.
 */
package online.lanvavex.app.data.carBluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.UUID;

import online.lanvavex.app.DataModels.CarBluetoothSettings;
import online.lanvavex.app.DataModels.CarBluetoothState;
import online.lanvavex.app.data.repository.UserSettingsRepository;

public class CarBluetoothController {

    /**
     * The callbacks compare these strings with characteristic.getUuid().toString(), which returns
     * lowercase, so the constants must stay lowercase for the matches to succeed.
     */
    private static final String URENTCAR_GATT_SERVICE_UUID = "0ab50001-c2ce-c4ab-e711-33990eca5ef9";
    private static final String COMMAND_CHARACTERISTIC_UUID = "0ab50002-c2ce-c4ab-e711-33990eca5ef9";
    private static final String STATUS_CHARACTERISTIC_UUID = "0ab50003-c2ce-c4ab-e711-33990eca5ef9";

    private final UserSettingsRepository mUserSettingsRepository;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The legacy scan callback is used below Lollipop, and stop() sets it to null, so connectToCar
     * re-creates it when it is missing.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private Context mContext;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Holds a single filter on the service UUID and is filled only on Lollipop and above.
     */
    private ArrayList<ScanFilter> mScanFilters = new ArrayList<>();
    private ScanSettings mScanSettings;
    private BluetoothGatt mBluetoothGatt;
    private GattCallback mGattCallback;
    /**
     * Supplies the 8-byte unlock code and the doors-inverted flag, and isBluetoothSupported
     * reloads it from the repository on every call.
     */
    private CarBluetoothSettings mBluetoothSettings;
    private CarBluetoothState mCarBluetoothState;
    private Observer mObserver;
    /**
     * Set just before the code is written, so onCharacteristicWrite follows the code write with a
     * byte-1 write instead of a status read.
     */
    private boolean mIsCarStateChanging;
    private BluetoothGattService mUrentcarGattService;
    private BluetoothGattCharacteristic mCommandCharacteristic;
    private BluetoothGattCharacteristic mStatusCharacteristic;
    private final Handler mMainThreadHandler;
    private final Handler mStatusUpdateHandler;
    /**
     * Gates the one-second polling loop: once stop() or a disconnect clears it, at most one queued
     * poll still runs and the loop then ends.
     */
    private boolean mIsStatusUpdatingEnabled;

    public CarBluetoothController(Context context, UserSettingsRepository userSettingsRepository) {
        mContext = context;
        mUserSettingsRepository = userSettingsRepository;

        // All BLE setup needs API 18; on older devices mBluetoothAdapter stays null, so
        // isBluetoothSupported always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mBluetoothSettings = userSettingsRepository.getCarBluetoothSettings();

            Log.d("carble", "Create LeScan callback");

            mLeScanCallback = (device, rssi, scanRecord) -> {
                // The scan stops on the first matching device, so only the first device found is
                // connected.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                connectToGatt(device);
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice device = result.getDevice();

                        // Further results that arrive before stopScan takes effect are ignored,
                        // because connectToGatt returns early once a GATT object exists.
                        connectToGatt(device);

                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        Log.d("carble", "Failed Le scan, error code - " + errorCode);
                    }
                };

                mScanFilters.add(new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(URENTCAR_GATT_SERVICE_UUID)).build());

                mScanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            }

            mGattCallback = new GattCallback();
        }

        // A Handler built without a Looper binds to the constructing thread's looper, and every
        // observer callback except onUnavailable is posted through mMainThreadHandler.
        mMainThreadHandler = new Handler();
        mStatusUpdateHandler = new Handler();
        Log.d("carble", "CarBluetoothController created");
    }

    public boolean isBluetoothSupported() {
        mBluetoothSettings = mUserSettingsRepository.getCarBluetoothSettings();

        // Support needs a stored code plus API 18 or later, the LE system feature and a non-null
        // adapter.
        boolean isBluetoothSettingsSet = mBluetoothSettings != null && mBluetoothSettings.getCode() != null;
        boolean isBleSupportedByHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && mBluetoothAdapter != null;

        boolean bluetoothSupported = isBluetoothSettingsSet && isBleSupportedByHardware;

        Log.d("carble", "isBluetoothSupported - " + bluetoothSupported);

        // An unsupported result tears everything down and sends onUnavailable, which also drops
        // the observer.
        if (!bluetoothSupported) {
            stop();
        }

        return bluetoothSupported;
    }

    private boolean isBluetoothAllowed() {
        // Either fine or coarse location permission is enough.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("NewApi")
    private void connectToCar() {
        if (isBluetoothSupported()) {
            if (!isBluetoothAllowed()) {
                Log.d("carble", "No permission for bluetooth");
                requestPermission();
                return;
            }

            // This only asks the adapter to turn on and returns; the scan starts when
            // onBluetoothEnabled calls connectToCar again.
            if (!mBluetoothAdapter.isEnabled()) {
                Log.d("carble", "Enable bluetooth - " + mBluetoothAdapter.enable());
                return;
            }

            // A disabled GPS provider only prompts the observer; it does not stop the scan from
            // starting.
            if (!isLocationEnabled()) {
                Log.d("lanvavex", getClass().getSimpleName() + " Need to enable location");
                requestEnableLocation();
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                onConnecting();

                if (mLeScanCallback == null) {
                    mLeScanCallback = (device, rssi, scanRecord) -> {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        connectToGatt(device);
                    };
                }

                Log.d("carble", "Is Le Scan started successful - " + mBluetoothAdapter.startLeScan(new UUID[]{UUID.fromString(URENTCAR_GATT_SERVICE_UUID)}, mLeScanCallback));
            } else {
                onConnecting();

                // Kept in a field so that onScanResult and stop() stop the same scanner that
                // started the scan.
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mScanCallback);

                Log.d("carble", "Scan started");
            }
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; the network provider being on does not count as
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void connectToGatt(BluetoothDevice device) {
        Log.d("carble", "Find device  - " + device.getName());

        // A non-null GATT means a connection is already in progress or open, so any other device
        // is ignored; autoConnect is false, which asks for a direct connection.
        if (mBluetoothGatt != null) {
            return;
        }

        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

        Log.d("carble", "Stop Le scan");
    }

    @SuppressLint("NewApi")
    public void openCloseCar() {
        if (isBluetoothSupported()) {
            // A null state means no status has been read yet, so the call starts a connection
            // instead of sending the code.
            if (mCarBluetoothState != null) {
                // For example, status bits 0b100 with doors not inverted give doors closed and
                // engine off, so the code is sent; 0b110 gives error 1, and 0b000 gives error 0.
                if (mCarBluetoothState.mIsDoorsClosed && !mCarBluetoothState.mIsEngineOn) {
                    Log.d("carble", "Operation confirmed! Open car.");
                    changeCarState();
                } else if (mCarBluetoothState.mIsEngineOn) {
                    Log.d("carble", "Rejected! Turn off engine");

                    notifyOnError(1);
                } else {
                    Log.d("carble", "Rejected! Close doors");

                    notifyOnError(0);
                }
            } else {
                connectToCar();
            }
        }
    }

    @SuppressLint("NewApi")
    private void changeCarState() {
        if (mBluetoothGatt != null && mCommandCharacteristic != null) {
            // The command is the first 8 entries of the code list, each cut to a byte by byteValue
            // (200 becomes -56), so the list must hold at least 8 entries.
            byte byteArray[] = new byte[8];

            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = mBluetoothSettings.getCode().get(i).byteValue();
            }

            mIsCarStateChanging = true;
            mCommandCharacteristic.setValue(byteArray);
            mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);
        }
    }

    @SuppressLint("NewApi")
    private void stop() {
        // This runs before teardown so the observer hears onUnavailable synchronously and is then
        // cleared, and any later posted notification finds mObserver null.
        onUnavailable();

        mIsStatusUpdatingEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
            }

            // Scans are stopped only while the adapter is on, and an IllegalStateException from
            // the scanner is caught and logged.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    } else if (mBluetoothLeScanner != null) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        // These are cleared on every API level, so the polling runnable and changeCarState find no
        // characteristic and skip their writes.
        mCommandCharacteristic = null;
        mStatusCharacteristic = null;
        mLeScanCallback = null;
        mUrentcarGattService = null;

        Log.d("carble", getClass().getSimpleName() + " stopped");
    }

    @SuppressLint("NewApi")
    public void subscribe(Observer observer) {
        // The observer is stored only when BLE is supported; without location permission it gets
        // onDisconnect and no scan starts.
        if (isBluetoothSupported()) {
            mObserver = observer;

            if (isBluetoothAllowed()) {
                connectToCar();
            } else {
                observer.onDisconnect();
            }
        } else {
            observer.onUnavailable();
        }
    }

    public void unSubscribe(Observer observer) {
        // Only the currently registered observer can unsubscribe, and any other instance is
        // ignored.
        if (mObserver == observer) {
            mObserver = null;
            stop();
        }
    }

    private void notifyOnCarStateChanged() {
        if (mObserver != null) {
            // The null check is repeated inside the runnable because mObserver may be cleared
            // before the posted task runs.
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onCarStateChanged(mCarBluetoothState);
            });
        }
    }

    private void notifyOnDisconnect() {
        if (mObserver != null) {
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onDisconnect();
            });
        }
    }

    private void notifyOnError(int error) {
        if (mObserver != null) {
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onError(error);
            });
        }
    }

    private void onConnecting() {
        if (mObserver != null) {
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onConnecting();
            });
        }
    }

    /**
     * Unlike the other notifiers this runs synchronously and also unregisters the observer.
     */
    private void onUnavailable() {
        if (mObserver != null) {
            mObserver.onUnavailable();
            mObserver = null;
        }
    }

    /**
     * Package-private entry point for resuming once the adapter has been enabled after the request
     * in connectToCar.
     */
    void onBluetoothEnabled() {
        connectToCar();
    }

    private void requestEnableLocation() {
        if (mObserver != null) {
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onRequestEnableLocation();
            });
        }
    }

    private void requestPermission() {
        if (mObserver != null) {
            mMainThreadHandler.post(() -> {
                if (mObserver != null) mObserver.onRequestPermission();
            });
        }
    }

    @SuppressLint("NewApi")
    private void startStatusUpdating() {
        // Pending runs are removed first, so at most one polling runnable is ever queued.
        mStatusUpdateHandler.removeCallbacksAndMessages(null);
        if (mIsStatusUpdatingEnabled) {
            mStatusUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothGatt != null && mCommandCharacteristic != null) {
                        // Writing byte 1 makes onCharacteristicWrite read the status
                        // characteristic, which refreshes the state once per second.
                        mCommandCharacteristic.setValue(new byte[]{1});
                        mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);
                    } else {
                        Log.d("carble", getClass().getSimpleName() + "Failed to update status");
                    }

                    startStatusUpdating();
                }
            }, 1000);
        } else {
            Log.d("carble", getClass().getSimpleName() + " Stop status updating");
        }
    }

    /**
     * Bit 0 is the immobilizer, bit 1 the engine and bit 2 doors closed, with bit 2 flipped when
     * doors are inverted. For example, 0b011 gives immobilizer on, engine on and doors open. The
     * byte is sign-extended to int, which leaves bits 0 to 2 unchanged.
     */
    private CarBluetoothState getCarBluetoothState(int statusBits) {
        CarBluetoothState carBluetoothState = new CarBluetoothState();

        carBluetoothState.mIsImmobilizerOn = (statusBits & (1 << 0)) != 0;
        carBluetoothState.mIsEngineOn = (statusBits & (1 << 1)) != 0;
        carBluetoothState.mIsDoorsClosed = (statusBits & (1 << 2)) != 0;

        if (mBluetoothSettings.getDoorsInverted()) {
            carBluetoothState.mIsDoorsClosed = !carBluetoothState.mIsDoorsClosed;
        }

        logCarState(carBluetoothState);

        return carBluetoothState;
    }

    private void logCarState(CarBluetoothState carBluetoothState) {
        Log.d("carble", "Car state:\nmIsImmobilizerOn - " + carBluetoothState.mIsImmobilizerOn +
                "\nmIsEngineOn - " + carBluetoothState.mIsEngineOn +
                " \nisDoorsClosed - " + carBluetoothState.mIsDoorsClosed);
    }

    /**
     * Receives connection and car-state events; error codes are documented on onError.
     */
    public interface Observer {
        void onUnavailable();

        void onCarStateChanged(CarBluetoothState carState);

        void onDisconnect();

        void onConnecting();

        void onError(int error); // 0 - close doors, 1 - turn off engine

        void onRequestEnableLocation();

        void onRequestPermission();
    }

    class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("carble", getClass().getSimpleName() + " GATT server state - " + newState);

            // 0 and 2 match BluetoothProfile STATE_DISCONNECTED and STATE_CONNECTED, and all other
            // states are only logged.
            switch (newState) {
                case 0:
                    Log.d("carble", getClass().getSimpleName() + " Disconnected from GATT server.");

                    // With an observer the connection is reset and a new scan starts, so the link
                    // reconnects; with no observer everything is stopped.
                    if (mObserver != null) {
                        mCarBluetoothState = null;
                        notifyOnDisconnect();
                        mIsStatusUpdatingEnabled = false;
                        gatt.close();
                        // The field is cleared only if it still points at this connection, so a
                        // newer GATT object is not dropped.
                        if (mBluetoothGatt == gatt) {
                            mBluetoothGatt = null;
                        }

                        connectToCar();
                    } else {
                        stop();
                    }
                    break;

                case 2:
                    Log.d("carble", getClass().getSimpleName() + " Connected to GATT server.");

                    gatt.discoverServices();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("carble", getClass().getSimpleName() + " onServicesDiscovered received: " + status);

                // If the service is missing, no characteristics are set and polling never starts.
                mUrentcarGattService = gatt.getService(UUID.fromString(URENTCAR_GATT_SERVICE_UUID));

                if (mUrentcarGattService != null) {
                    mCommandCharacteristic = mUrentcarGattService.getCharacteristic(UUID.fromString(COMMAND_CHARACTERISTIC_UUID));
                    mStatusCharacteristic = mUrentcarGattService.getCharacteristic(UUID.fromString(STATUS_CHARACTERISTIC_UUID));
                    if (mBluetoothGatt != null && mCommandCharacteristic != null) {
                        mCommandCharacteristic.setValue(new byte[]{1});
                        mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);//it is way to obtain the state of the vehicle

                        Log.d("carble", getClass().getSimpleName() + " Start status updating");

                        // Polling starts only after the first status write has been issued, and it
                        // depends on the command characteristic being present.
                        mIsStatusUpdatingEnabled = true;
                        startStatusUpdating();
                    }
                } else {
                    Log.d("carble", getClass().getSimpleName() + " Cannot connect to Urentcar service");
                }
            } else {
                Log.w("carble", getClass().getSimpleName() + " onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first byte of the status value is decoded.
                if (characteristic.getUuid().toString().equals(STATUS_CHARACTERISTIC_UUID)) {
                    Log.d("carble", getClass().getSimpleName() + " Status bits - " + Integer.toBinaryString(characteristic.getValue()[0]));

                    mStatusCharacteristic = characteristic;
                    mCarBluetoothState = getCarBluetoothState(characteristic.getValue()[0]);

                    if (mObserver != null) {
                        notifyOnCarStateChanged();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A code write is followed by a byte-1 write, and a byte-1 write is followed by a
                // status read, whose result arrives in onCharacteristicRead.
                if (mObserver != null && characteristic.getUuid().toString().equals(COMMAND_CHARACTERISTIC_UUID)) {
                    Log.d("carble", getClass().getSimpleName() + " Write characteristic - " + characteristic.toString());

                    if (mBluetoothGatt != null) {
                        if (mIsCarStateChanging) {
                            mIsCarStateChanging = false;

                            mCommandCharacteristic.setValue(new byte[]{1});
                            mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);//it is way to obtain the state of the vehicle
                        } else {
                            mBluetoothGatt.readCharacteristic(mStatusCharacteristic);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Status notifications are decoded the same way as reads and also refresh the stored
            // state.
            if (characteristic.getUuid().toString().equals(STATUS_CHARACTERISTIC_UUID)) {
                Log.d("carble", getClass().getSimpleName() + " Status bits - " + Integer.toBinaryString(characteristic.getValue()[0]));

                mStatusCharacteristic = characteristic;
                mCarBluetoothState = getCarBluetoothState(characteristic.getValue()[0]);

                if (mObserver != null) {
                    notifyOnCarStateChanged();
                }
            }
        }
    }
}
