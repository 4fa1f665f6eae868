// Stand-in for the CPAP device: a BLE peripheral on Robolectric's Bluetooth shadows, which are the
// phone's stack. It advertises under its name every 100 ms to the app's LE scans; on a connection
// it offers one GATT service (a readable characteristic 0000fff0 holding its name, a notify
// characteristic with its client configuration descriptor, and the write characteristic
// 0000fff2) and reports the link after connectGatt has returned. It joins the chunks the app
// writes into the commands it received (a frame is 8 bytes plus the length in its header), and
// sends the frames it is given as notifications of at most 20 bytes. It answers nothing by itself.
package com.braletor.bmc.bmc_mini.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class CpapDevice {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The commands received, as hex. */
    public final List<String> received = new ArrayList<>();
    /** Told of each command as it is received. */
    public Consumer<String> onCommand = command -> { };

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private final StringBuilder incoming = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public CpapDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        read.setValue(name.getBytes(StandardCharsets.UTF_8));
        notify.addDescriptor(clientConfig);
        service.addCharacteristic(read);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        advertise();
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        handler.postDelayed(this::advertise, 100);
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        shadow.addDiscoverableService(service);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sends a frame, given as hex, as notifications of at most 20 bytes, once the app enabled them. */
    public void send(String hex) {
        if (gatt == null || !Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int start = 0; start < hex.length(); start += 40) {
            byte[] chunk = DataServer.hexBytes(hex.substring(start, Math.min(start + 40, hex.length())));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }

    /** Between the phone's stack and the app's callback: it hears what the app writes. */
    private class Radio extends BluetoothGattCallback {

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            incoming.append(DataServer.hex(characteristic.getValue()));
            while (incoming.length() >= 12) {
                int length = Integer.parseInt(incoming.substring(8, 10) + incoming.substring(6, 8), 16);
                if (incoming.length() < 16 + 2 * length) {
                    break;
                }
                String command = incoming.substring(0, 16 + 2 * length);
                incoming.delete(0, command.length());
                received.add(command);
                onCommand.accept(command);
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
