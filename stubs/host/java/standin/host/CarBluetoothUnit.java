// Stand-in for a device, the car's Bluetooth unit (not the real one): a BLE peripheral on Robolectric's Bluetooth
// shadows. It advertises the car's GATT service with a command characteristic (...0002) and a status one (...0003).
// Writing {1} to the command asks for the status; writing the car's 8-byte code opens a locked car or locks an open
// one. The status byte has bit 0 immobilizer on (the car is locked), bit 1 engine on, bit 2 doors closed. A test
// registers it with @Config(shadows = CarBluetoothUnit.class) and puts the car near the phone with install(code).
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class CarBluetoothUnit extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("0ab50001-c2ce-c4ab-e711-33990eca5ef9");
    static final UUID COMMAND = UUID.fromString("0ab50002-c2ce-c4ab-e711-33990eca5ef9");
    static final UUID STATUS = UUID.fromString("0ab50003-c2ce-c4ab-e711-33990eca5ef9");

    private static byte[] code;
    private static boolean locked;
    private static int commands;
    private static BluetoothGattCharacteristic status;

    /** Puts a locked car with this code in the phone's reach, on a phone with Bluetooth LE switched on. */
    public static void install(List<Integer> carCode) {
        code = new byte[carCode.size()];
        for (int i = 0; i < code.length; i++) code[i] = carCode.get(i).byteValue();
        locked = true;
        commands = 0;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("0A:B5:00:00:00:01");
        shadowOf(device).setName("car unit");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            status = new BluetoothGattCharacteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            service.addCharacteristic(status);
            shadowOf(gatt).addDiscoverableService(service);
            // The link comes up a moment after the phone asks for it.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
        // Advertising data: one "complete list of 128-bit service UUIDs" field with the car's service.
        ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv.array()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    public static boolean isLocked() {
        return locked;
    }

    /** How many open/close commands the unit carried out. */
    public static int commands() {
        return commands;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(COMMAND) && Arrays.equals(characteristic.getValue(), code)) {
            locked = !locked;
            commands++;
        }
        status.setValue(new byte[]{(byte) ((locked ? 1 : 0) | 4)});
        new Handler(Looper.getMainLooper()).post(() -> writeIncomingCharacteristic(characteristic));
        return true;
    }
}
