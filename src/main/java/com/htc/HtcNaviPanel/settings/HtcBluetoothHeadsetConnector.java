/*
 * Drives a connection to the user's chosen headset. connectToUserDefaultHeadset registers an
 * on/off receiver and turns Bluetooth on. Once the adapter is ON, doConnection resolves the bonded
 * device and opens the BluetoothHeadset service. onServiceConnected then starts
 * HtcBuletoothConfirm in CONNECT or DISCONNECT mode. doBluetoothConnect and doBluetoothDisconnect
 * depend on mHeadsetService and mCurrentHeadset, so they need the service to have connected first.
 * Their reconnect paths post mConnectionRunnable to switch to the default device, and the service
 * is closed on success, timeout or release.
 */
package com.htc.HtcNaviPanel.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.legacy.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.htc.HtcNaviPanel.R;

import java.util.Iterator;
import java.util.Set;

public class HtcBluetoothHeadsetConnector extends HtcBluetoothConnector implements HtcBluetoothOnOffReceiver.OnBluetoothOnOffChangedListener,
        BluetoothHeadset.ServiceListener {
    
    private static final String TAG = "HtcBluetoothHeadsetConnector";

    /**
     * Start time of the current disconnect-then-reconnect attempt. mConnectionRunnable compares it
     * against 5000 ms to end its wait.
     */
    private long mElapsedRealtime;
    private HtcBluetoothOnOffReceiver mReceiver;
    private BluetoothHeadset mHeadsetService;
    private Context mContext;

    private BluetoothDevice mCurrentHeadset;
    /**
     * Resolved from mDeviceAddress in doConnection. It stays null if that address is not bonded,
     * and then no service is opened.
     */
    private BluetoothDevice mUserDefaultDevice;

    private String mDeviceAddress;
    /**
     * Bound to the Looper of the thread running the constructor, so that thread must have one.
     */
    private Handler mConnectionLoop = new Handler();

    public HtcBluetoothHeadsetConnector(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("The context can not be null.");
        }

        mContext = context;
    }

    /**
     * When the current headset is disconnected, this retries connectHeadset up to 25 times, 200 ms
     * apart (about 5 s), and closes the service once the default headset is connecting or
     * connected. Otherwise it re-posts itself every 200 ms until 5000 ms after mElapsedRealtime,
     * then closes. The sleeps block the thread that built this object.
     */
    private Runnable mConnectionRunnable = new Runnable() {

        @Override
        public void run() {

            if (mHeadsetService.getState(mCurrentHeadset) == BluetoothHeadset.STATE_DISCONNECTED) {

                for (int t = 0; t < 25; ++t) {
                    
                    mHeadsetService.connectHeadset(mUserDefaultDevice);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    if ((mHeadsetService.getState(mUserDefaultDevice) == BluetoothHeadset.STATE_CONNECTING)
                            || (mHeadsetService.getState(mUserDefaultDevice) == BluetoothHeadset.STATE_CONNECTED)) {
                        // success
                        mHeadsetService.close();
                        break;
                    }
                }
            } else {// connecting or disconnecting or connected
                do {
                    // For example, 4800 ms after the start it re-posts itself and checks again 200
                    // ms later. At 5000 ms or more it closes the service instead.
                    if (SystemClock.elapsedRealtime() - mElapsedRealtime < 5000) {
                        mConnectionLoop.postDelayed(mConnectionRunnable, 200);
                        break;
                    } else {
                        mHeadsetService.close();
                    }
                } while (false);
            }
        }
    };

    public void connectToUserDefaultHeadset(String deviceAddress) {

        if (deviceAddress == null) {
            throw new IllegalArgumentException("The deviceAddress can not be null.");
        }

        mDeviceAddress = deviceAddress;

        // The receiver is registered before Bluetooth is switched on, so the STATE_ON broadcast
        // that follows a start from OFF reaches onBluetoothOnOffChanged.
        mReceiver = new HtcBluetoothOnOffReceiver(mContext);
        mReceiver.setOnBluetoothOnOffListener(this);
        mReceiver.registerReceiver();

        // Returns true only if the adapter was already ON. Otherwise the connection waits for the
        // STATE_ON broadcast.
        boolean status = HtcBluetoothConnector.turnOnBluetooth();

        if (status) {
            doConnection();
        }
    }

    public void onBluetoothOnOffChanged(HtcBluetoothOnOffReceiver.EventParams params) {


        // On STATE_OFF it requests enable again, so Bluetooth switched off during the wait is
        // turned back on. Turning states are ignored.
        if (params.state == BluetoothAdapter.STATE_ON) {
            doConnection();
        } else if (params.state == BluetoothAdapter.STATE_OFF) {
            HtcBluetoothConnector.turnOnBluetooth();
        }
    }
    
    private void doConnection() {
        
        // This guard lets the service be created at most once per object, so later ON events do
        // nothing.
        if (mHeadsetService == null) {

            mUserDefaultDevice = HtcBluetoothConnector.toBluetoothDevice(mDeviceAddress);

            if (mUserDefaultDevice != null) {

                mHeadsetService = new BluetoothHeadset(mContext, this);
                
                // After this, on/off changes no longer reach this object.
                if (mReceiver != null) {
                    mReceiver.unregisterReceiver();
                }
            }
        }
    }

    public void release() {

        // Each step is wrapped separately so that a failure in one, such as a null field when no
        // connection was attempted, does not skip the other.
        try {
            mHeadsetService.close();
        }
        catch (Exception e) {}
        
        try {
            mReceiver.unregisterReceiver();
        }
        catch (Exception e) {}
    }
    
    @Override
    public void onServiceConnected() {
        mCurrentHeadset = mHeadsetService.getCurrentHeadset();
        // No current headset leads to a CONNECT prompt. A current headset with a different address
        // leads to a DISCONNECT prompt. If the default headset is already current, no prompt is
        // shown and the service stays open.
        if (mCurrentHeadset == null) {
            showDialogIfNoDevice();
        } else if (!mHeadsetService.getCurrentHeadset().getAddress()
                .equals(mUserDefaultDevice.getAddress())) {
            showDialogIfDeviceExist();
        }
    }
    
    @Override
    public void onServiceDisconnected() {
        
        if (mHeadsetService != null) {
            mHeadsetService.close();
        }
    }
    
    private void showDialogIfNoDevice() {

        String content = mContext.getResources().getString(R.string.bluetooth_connect_dialog_message);
        content = content + " \"" + mUserDefaultDevice.getName() + "\"?";

        Intent intent = new Intent(mContext, HtcBuletoothConfirm.class);
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_TYPE, HtcBuletoothConfirm.BuletoothType.CONNECT);
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_TITLE,
                mContext.getResources().getString(R.string.bluetooth_connect_dialog_title));
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_MESSAGE, content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void showDialogIfDeviceExist() {

        String content = mContext.getResources().getString(R.string.bluetooth_existed_dialog_message1);
        content = content + " \"" + mHeadsetService.getCurrentHeadset().getName() + "\" ";
        content = content + mContext.getResources().getString(R.string.bluetooth_existed_dialog_message2);
        content = content + " \"" + mUserDefaultDevice.getName() + "\"?";

        Intent intent = new Intent(mContext, HtcBuletoothConfirm.class);
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_TYPE, HtcBuletoothConfirm.BuletoothType.DISCONNECT);
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_TITLE,
                mContext.getResources().getString(R.string.bluetooth_existed_dialog_title));
        intent.putExtra(HtcBuletoothConfirm.BLUETOOTH_MESSAGE, content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    public void doBluetoothConnect() {

        // When the default address is already connected there is nothing to do, so the service is
        // just closed.
        if (mHeadsetService.getState(mCurrentHeadset) == BluetoothHeadset.STATE_CONNECTED
                && mHeadsetService.getCurrentHeadset().getAddress().equals(mDeviceAddress)) {
            mHeadsetService.close();
        } else {
            boolean result = isDefaultConnectDevice(mUserDefaultDevice);
            Log.i(TAG, "isDefaultConnectDevice = " + result);
            if (result) {
                mHeadsetService.close();
            } else {
                // The current headset is dropped first. mConnectionRunnable then waits for it to
                // report DISCONNECTED before connecting the default device.
                mHeadsetService.disconnectHeadset(mCurrentHeadset);
                mElapsedRealtime = SystemClock.elapsedRealtime();
                mConnectionLoop.post(mConnectionRunnable);
            }
        }
    }
    
    public void doBluetoothDisconnect() {
        mHeadsetService.disconnectHeadset(mCurrentHeadset);
        mElapsedRealtime = SystemClock.elapsedRealtime();
        mConnectionLoop.post(mConnectionRunnable);
    }
    
    /**
     * Returns true when no bonded device has a higher headset priority than device. Equal
     * priorities do not count, so device itself in the bonded set is harmless. For example, device
     * 5 with bonded {5, 3} gives true, while adding a bonded 7 gives false. A null device gives
     * false.
     */
    private boolean isDefaultConnectDevice(BluetoothDevice device) {
        if (device != null) {
            int devicePriority = mHeadsetService.getPriority(device);
            Set<BluetoothDevice> bondDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            Iterator<BluetoothDevice> itr = bondDevices.iterator();
            while (itr.hasNext()) {
                int bondedPriority = mHeadsetService.getPriority(itr.next());
                Log.i(TAG, "current = " + devicePriority + ", list =" + bondedPriority);
                if (bondedPriority > devicePriority) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
}
