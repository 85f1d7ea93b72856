/*
 * Opens a Bluetooth LE connection on a background thread through a BluetoothLeService that it
 * creates itself. The constructor records the device's name and address, and setCallback forwards
 * a BluetoothConnectedCallback to the service. run stops the LE scan and then initializes and
 * connects the service. ReleaseResources closes the service.
 */
package com.ixvotra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class bluetoothConnectThread extends Thread
{


    private String BTDeviceConnected = "";
    private String BTDeviceConnectedAddress = "";

    private Handler mHandler;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private String mDeviceName;
    private String mDeviceAddress;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            }
        }
    };
    private BluetoothConnectedCallback callback;

    private BluetoothAdapter.LeScanCallback mLeScanCallBack;

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public bluetoothConnectThread(BluetoothDevice device, Handler threadHandler, BluetoothAdapter ba, UUID id, Context context, BluetoothAdapter.LeScanCallback leScanCallBack)
    {

        mHandler = threadHandler;
        mBluetoothAdapter = ba;

        BTDeviceConnected = device.getName();
        mDeviceName = BTDeviceConnected;

        BTDeviceConnectedAddress = device.getAddress();
        mDeviceAddress = BTDeviceConnectedAddress;

        mContext = context;

        mBluetoothLeService = new BluetoothLeService();

        mLeScanCallBack = leScanCallBack;
    }

    /**
     * Keeps the callback and hands it to the service created in the constructor.
     */
    public void setCallback(BluetoothConnectedCallback callback) {
        this.callback = callback;
        mBluetoothLeService.setBluetoothConnectedCallback(callback);
    }

    /**
     * Closes the service created in the constructor.
     */
    public void ReleaseResources()
    {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }

    }

    /**
     * Stops scanning with the LeScanCallback the caller passed in. It then gives the service the
     * context, handler, address and name before connecting to the stored address, all on this
     * thread.
     */
    @Override
    public void run()
    {
        mBluetoothAdapter.stopLeScan(mLeScanCallBack);

        mBluetoothLeService.initialize(mContext, mHandler, mDeviceAddress, mDeviceName);
        mBluetoothLeService.connect(mDeviceAddress);

    }
    public void cancel() {
    }

    /**
     * Handed to BluetoothLeService through setCallback; it receives a socket, a device name and a
     * listener queue.
     */
    public interface BluetoothConnectedCallback {
        void manageConnectedSocket(BluetoothSocket mmSocket, String mmDeviceName, ConcurrentLinkedQueue mlistenerQueue);
    }
}
