/*
 * Runs one Bluetooth LE link from connect to data. initialize fetches the adapter, connect opens
 * GATT with mGattCallback, and that callback starts service discovery once the state is connected.
 * After discovery it subscribes to the notifying characteristics and hands mQueue to the
 * registered consumer through manageConnectedSocket. Every later notification lands in that same
 * queue object. initialize must run before connect, and setBluetoothConnectedCallback must run
 * before discovery ends, or no consumer learns about the queue.
 */
package com.ixvotra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The GATT connection to one timing gate: connects, discovers the gate's services, enables every
 * notifying characteristic and puts each notification's bytes into the queue that
 * bluetoothConnectedThread reads.
 */
public class BluetoothLeService {
    private static final String TAG = "BluetoothLeService";
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral itself to send notifications, which
     * setCharacteristicNotification alone, a local setting, does not do.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private String mDeviceName;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private bluetoothConnectThread.BluetoothConnectedCallback mCallback;
    /**
     * A concurrent queue, because GATT callbacks add to it on a Bluetooth thread while the
     * consumer may read it from another. Being final, the reference handed to the consumer is the
     * one that keeps receiving data.
     */
    private final ConcurrentLinkedQueue<byte[]> mQueue = new ConcurrentLinkedQueue<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state " + newState + ", status " + status);
            // Discovery starts only on a connected state; every other state is only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "service discovery failed: " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Only characteristics whose properties include notify are subscribed; the
                    // others are skipped.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        // Without this descriptor only the local notification flag gets set.
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            // The consumer gets the queue with a null socket, since data arrives by notification
            // rather than a stream. The descriptor writes above complete asynchronously, so this
            // may run before the gate has started sending.
            if (mCallback != null) {
                mCallback.manageConnectedSocket(null, mDeviceName, mQueue);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // One byte array per notification, kept in arrival order; the queue has no bound, so
            // it grows until the consumer drains it.
            mQueue.add(characteristic.getValue());
        }
    };

    public void setBluetoothConnectedCallback(bluetoothConnectThread.BluetoothConnectedCallback callback) {
        mCallback = callback;
    }

    public boolean initialize(Context context, Handler handler, String address, String name) {
        mContext = context;
        mDeviceName = name;
        // Returns false when the device has no Bluetooth adapter; connect then also returns false,
        // since it checks mBluetoothAdapter first.
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct, one-time attempt. The outcome arrives later in
        // onConnectionStateChange, so true here means only that the attempt started.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void close() {
        // Releases the GATT client; calling it again, or before connect, does nothing.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
