/*
 * Connects the app's BLE code to a UnitStandIn by hooking Robolectric's shadow GATT for one device
 * address. attach must run before the app connects: on each connection to that address it builds
 * the service, wraps the app's GATT callback and posts the connect to the main looper. TX writes
 * are buffered in the wrapper until a whole frame is present, then the unit's answer is fed back
 * through the app's own callback. The static flags unitGone and discoveryFails are read when a
 * connection is made and when discovery finishes, so dropLink and discoveryFails change later
 * connections, not earlier ones.
 */
package com.zalretec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zalretec.stubs.UnitStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: under Robolectric's Bluetooth shadows, BLECommunicator.connect(address) reaches a
 * UnitStandIn in-process. The GATT gets the service with the RX (notify) and TX (write)
 * characteristics; the connection comes when the main looper runs (results 2 and 5); every frame
 * written to TX is passed to UnitStandIn.answer and its answer comes back as RX notifications of
 * 20 bytes, on the thread that wrote.
 */
public class BleGlue {
    private static final UUID SERVICE_UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    private static final UUID RX_UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    private static final UUID TX_UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    /**
     * Standard Client Characteristic Configuration descriptor UUID; it is put on RX so the
     * descriptor the app needs for notifications exists.
     */
    private static final UUID RX_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by dropLink and cleared by attach; while true, each new connection is answered with a
     * disconnection instead of connecting.
     */
    private static boolean unitGone;
    /** Set after attach: the service discovery of the next connection fails. */
    public static boolean discoveryFails;

    public static void attach(String address, UnitStandIn unit) {
        // Both flags are static, so they are cleared here to keep one test's failure settings from
        // reaching the next unit.
        unitGone = discoveryFails = false;
        // Grants the runtime Bluetooth permissions, so the app's permission checks pass under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Runs when the app connects to this device, so a reconnection also gets a fresh service,
        // request buffer and callback wrapper.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(RX_DESC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadowGatt.addDiscoverableService(service);
            // Lets the app's request to enable notifications on rx succeed under the shadow.
            shadowGatt.allowCharacteristicNotification(rx);

            // The app's callback is kept, and each event is forwarded to it; the wrapper only adds
            // the discovery failure and the unit's answers.
            BluetoothGattCallback app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                private final ByteArrayOutputStream request = new ByteArrayOutputStream();

                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    // discoveryFails is read when discovery completes, so setting it after attach
                    // still turns any reported status into GATT_FAILURE.
                    app.onServicesDiscovered(g, discoveryFails ? BluetoothGatt.GATT_FAILURE : status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Appends the chunk just written to TX; a frame may arrive over several
                    // writes.
                    request.write(c.getValue(), 0, c.getValue().length);
                    app.onCharacteristicWrite(g, c, status);   // writes the next chunk, if any
                    byte[] frame = request.toByteArray();
                    // Waits for a whole frame: bytes 3-4 hold a little-endian length, and a frame
                    // is that length plus 7 bytes. With bytes 3-4 = 0x0A, 0x00, 17 bytes are
                    // needed; under 5 bytes the length is not there yet.
                    if (frame.length < 5 || frame.length < ((frame[3] & 0xFF) | (frame[4] & 0xFF) << 8) + 7) return;
                    // Clears the buffer before answering, so the next request starts empty.
                    request.reset();
                    byte[] answer = unit.answer(frame);
                    // Splits the answer into 20-byte notifications: 45 bytes go out as 20, 20 and
                    // 5. rx's value is overwritten each round, so the app must read it inside
                    // onCharacteristicChanged.
                    for (int i = 0; i < answer.length; i += 20) {
                        rx.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
                        app.onCharacteristicChanged(g, rx);
                    }
                }
            });
            // The connect is posted, not run, so it happens only when the test runs the main
            // looper. Once dropLink has set unitGone, the app gets status 133 and
            // STATE_DISCONNECTED instead.
            new Handler(Looper.getMainLooper()).post(unitGone
                    ? () -> shadowGatt.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
                    : gatt::connect);
        });
    }

    /** The link drops (onConnectionStateChange STATE_DISCONNECTED) and the unit, gone, refuses reconnections. */
    public static void dropLink(String address) {
        // Set before the disconnection, so any reconnection the app starts in response is refused.
        unitGone = true;
        // The last GATT created for the address is taken as the live one; at least one connection
        // must exist, or get(-1) throws.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(address);
    }
}
