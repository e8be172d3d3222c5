/*
 * Connects to a BLE device by address, finds the unit's GATT service and uses two characteristics:
 * RX for incoming notifications and TX for writes. Notifications are appended to rxQueue. Outgoing
 * data is cut into packets of at most MAX_WRITE_PACK_SIZE in txQueue and sent one at a time, each
 * confirmed write removing its packet and starting the next. dataExchange writes, waits while the
 * queue keeps draining and then reads the answer through readData. If the link drops while
 * authFlag is set, it reconnects up to RECONNECT_ATTEMPTS_COUNT times, reporting every state
 * change to the callback as a result code.
 */
package com.zalretec.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalretec.Common;
import com.zalretec.data.MyConst;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BLECommunicator extends Communicator {
    private final Context context;
    /**
     * Non-null from the start of connect until disconnect; isCommunicationEnabled reports
     * communication as enabled exactly while it is set.
     */
    private BluetoothGatt bTGatt;
    /**
     * Both characteristics are set during service discovery and cleared by disconnect; writes do
     * nothing while TX is null.
     */
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * Kept so an automatic reconnect can call connect again with the same device.
     */
    private String address;

    /*
     * callback for bluetooth gatt events
     */
    private
    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect the code pauses 100 ms, then needs the connect permission before it
            // starts service discovery; without the permission it reports failure and tears the
            // link down.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Common.delay(100);

                // A non-zero count means this connection came from an automatic reconnect.
                if (reconnectCount.get() > 0) {
                    Log.i(Common.TAG, "reconnect success");
                } else {
                    Log.i(Common.TAG, "connected");
                }

                if (Common.checkConnectPermission(context)) {
                    callback.onCommunicationResult(ServiceConst.RESULT_BLE_CONNECTED);
                    bTGatt.discoverServices();
                }
                else {
                    callback.onCommunicationResult(ServiceConst.RESULT_BLE_CONNECTION_FAILED);
                    disconnect();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reconnects only after authFlag has been set. Example: with the count at 0, it
                // reports RECONNECT once, raises the count to 1, disconnects, waits 3 s and
                // connects again. It increments before disconnect() so that disconnect keeps
                // authFlag set.
                if (authFlag && reconnectCount.get() < MyConst.Const.RECONNECT_ATTEMPTS_COUNT) {
                    Log.i(Common.TAG, "reconnect");

                    if (reconnectCount.get()==0)
                        callback.onCommunicationResult(ServiceConst.RESULT_BLE_RECONNECT);

                    // auto reconnect, at most 5 attempts
                    reconnectCount.getAndIncrement();
                    disconnect();
                    // This delay blocks the thread delivering this GATT callback for the whole
                    // wait.
                    Common.delay(3_000);
                    connect(address);
                } else {
                    // The count is reset before disconnect() so that disconnect also clears
                    // authFlag, ending any further reconnects.
                    reconnectCount.set(0);
                    disconnect();
                    callback.onCommunicationResult(ServiceConst.RESULT_BLE_DISCONNECTED);
                    Log.i(Common.TAG, "disconnected");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Only RX notifications are queued; the value is copied out here, at the moment the
            // notification arrives.
            if (characteristic.equals(rxCharacteristic)) {
                byte[] data = characteristic.getValue();
                rxQueue.add(data); // data to rxQueue
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Loops through available GATT Services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bTGatt != null) {
                    for (BluetoothGattService gattService : bTGatt.getServices()) {
                        if (gattService.getUuid().equals(ServiceConst.SERVICE_UUID)) {
                            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                                if (gattCharacteristic.getUuid().equals(ServiceConst.RX_UUID)) {
                                    // subscribe to receiver
                                    if (Common.checkConnectPermission(context)) {
                                        // Notifications need both the local
                                        // setCharacteristicNotification and the descriptor write
                                        // that enables them on the device.
                                        rxCharacteristic = gattCharacteristic;
                                        bTGatt.setCharacteristicNotification(rxCharacteristic, true);
                                        BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(ServiceConst.RX_DESC_UUID);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }

                                if (gattCharacteristic.getUuid().equals(ServiceConst.TX_UUID)) {
                                    txCharacteristic = gattCharacteristic;
                                }
                            }
                          // check all for initialise this communicator
                            if (rxCharacteristic != null && txCharacteristic != null) {
                                // authFlag still set means this discovery follows a reconnect, so
                                // the count is reset and the success is reported as a reconnect
                                // rather than a first setup.
                                if (authFlag) {
                                    reconnectCount.set(0);
                                    callback.onCommunicationResult(ServiceConst.RESULT_BLE_RECONNECT_SUCCESS);
                                }
                                else {
                                    callback.onCommunicationResult(ServiceConst.RESULT_BLE_CHARACTERISTICS_FOUND);
                                }
                            }
                            else {
                                callback.onCommunicationResult(ServiceConst.RESULT_BLE_CONNECTION_FAILED);
                                disconnect();
                            }
                        }
                    }
                } else {
                    Log.d(Common.TAG, "onServicesDiscovered received: " + status);
                }
            }
            // A failed discovery, or a device without the unit's service, fails the connection too.
            if (bTGatt != null && txCharacteristic == null) {
                callback.onCommunicationResult(ServiceConst.RESULT_BLE_CONNECTION_FAILED);
                disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful TX write removes the head packet and sends the next one. After a
            // failed write the packet stays queued and nothing more is sent, so dataExchange sees
            // the queue stop shrinking.
            if (characteristic.equals(txCharacteristic)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    txQueue.poll();
                    if (!txQueue.isEmpty()) {
                        writeNextPacket();
                    }
                }
            }
        }
    };


    public BLECommunicator(Context the_Context, CommunicationCallback the_callback) {
        super();

        // Each instance owns its own queues, so the RX, TX and result handling all start from
        // empty.
        txQueue = new ConcurrentLinkedQueue<>();
        rxQueue = new ConcurrentLinkedQueue<>();
        callback = the_callback;
        context = the_Context;
    }

    @Override
    public void disconnect() {
        // Calling this when no connection exists is a no-op.
        if (bTGatt == null) {
            return;
        }
        // The GATT is closed and disconnected only when the scan permission check passes; the
        // references and queues are cleared either way.
        if (Common.checkScanPermission(context)) {
            bTGatt.close();
            bTGatt.disconnect();
        }
        // authFlag survives while a reconnect is in progress (count above 0), so the reconnected
        // session is recognised in onServicesDiscovered.
        if (reconnectCount.get()==0)
            authFlag = false;
        bTGatt = null;
        rxCharacteristic = null;
        txCharacteristic = null;
        // Clearing both queues drops unsent packets and unread replies.
        rxQueue.clear();
        txQueue.clear();
    }


    /**
     * Returns true once connectGatt has been started, not when the link is up; the outcome arrives
     * through onConnectionStateChange.
     */
    public boolean connect(String the_BtAddress) {
        address = the_BtAddress;
        if (address != null) {
            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(address);
            if (device == null) {
                Log.w(Common.TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            if (Common.checkConnectPermission(context)) {
                Log.d(Common.TAG, "Trying to create a new connection.");
                // From API 23 the LE transport is requested explicitly; older versions use the
                // overload without a transport argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    bTGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                else
                    bTGatt = device.connectGatt(context, false, mGattCallback);
                return true;
            }
            return false;
        } else {
            Log.w(Common.TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
    }

    /**
     * @param the_WriteValue bytes to write
     * @param the_Timeout timeout for reading the answer
     * @return data read from the receive queue
     */
    @Override
    public byte[] dataExchange(byte[] the_WriteValue, int the_Timeout ) {
        int sizeTxQueue;


        // Waits while the queue keeps shrinking. Example: with 3 packets queued, 2 left after 50
        // ms continues the loop, but 2 still left after the next 50 ms ends it, and the read runs
        // anyway.
        writeData(the_WriteValue);          // write to transmit queue
        while(!txQueue.isEmpty()) {          // wait until TxQueue is empty or stops shrinking
            sizeTxQueue = txQueue.size();
            Common.delay(50);
            if(txQueue.size() >= sizeTxQueue)
                break;
        }

        return readData(the_Timeout);           // read from receive queue
    }

    @Override
    public boolean isCommunicationEnabled() {
        return bTGatt != null;
    }

    protected void writeData(byte[] the_Data) {
        // Clearing both queues first discards a previous unfinished transfer and any stale
        // replies, so readData sees only the answer to this request.
        rxQueue.clear();
        txQueue.clear();

        // Full packets are cut first and the rest forms the last one. For example, if
        // MAX_WRITE_PACK_SIZE were 20, 45 bytes would give packets 0–20, 20–40 and a 5-byte tail
        // 40–45.
        if (the_Data.length > ServiceConst.MAX_WRITE_PACK_SIZE) {
            int i;
            for (i = 0; i < the_Data.length / ServiceConst.MAX_WRITE_PACK_SIZE; i++) {
                txQueue.add(Arrays.copyOfRange(the_Data, i * ServiceConst.MAX_WRITE_PACK_SIZE, (i + 1) * ServiceConst.MAX_WRITE_PACK_SIZE));
            }
            txQueue.add(Arrays.copyOfRange(the_Data, i * ServiceConst.MAX_WRITE_PACK_SIZE, the_Data.length));
        }
        else {
            // A copy is queued, so later changes to the caller's array don't alter the packet.
            txQueue.add(Arrays.copyOfRange(the_Data, 0, the_Data.length));
        }
        // Only the first packet is written here; each later one goes out from
        // onCharacteristicWrite after the previous write succeeds.
        writeNextPacket();
    }

    private void writeNextPacket() {
        // Peek rather than poll: the packet stays at the head until its write is confirmed.
        byte[] packet = txQueue.peek();
        writePacket(packet);
    }

    private void writePacket(byte[] the_Data) {

        // Without a TX characteristic or an open GATT, the packet is silently not sent.
        if (txCharacteristic == null) {
            return;
        }
        txCharacteristic.setValue(the_Data);
        if (bTGatt == null) {
            return;
        }
        // A missing connect permission is reported to the callback as a disconnect.
        if (Common.checkConnectPermission(context))
            bTGatt.writeCharacteristic(txCharacteristic);
        else callback.onCommunicationResult(ServiceConst.RESULT_BLE_DISCONNECTED);
    }

 }
