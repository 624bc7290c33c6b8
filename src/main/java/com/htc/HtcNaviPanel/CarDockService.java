/*
 * Runs while the device is docked in a car, can auto-connect a stored default Bluetooth device,
 * and on stop turns Bluetooth back off when it was off at the first start and nothing is
 * connected. onStart checks the auto-launch setting, registers two receivers once, records the
 * adapter state on the first start only, and builds a fresh headset connector when auto-connect
 * applies. One receiver takes permission-protected commands to connect, disconnect or stop. The
 * other tracks headset, A2DP and PBAP states. Stop requests go through mHandler, so that a later
 * start can cancel one of them.
 */
package com.htc.HtcNaviPanel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.htc.HtcNaviPanel.settings.HtcBluetoothHeadsetConnector;

import java.util.Iterator;

public class CarDockService extends Service
{
    private static final String TAG = CarDockService.class.getSimpleName();

    private static final boolean localLOGV = true;

    public static final String CARDOCK_ACTION = "com.htc.HtcNaviPanel.cardock_action";
    /**
     * Extra holding a CarDockType value; when it is missing, the receiver treats the intent as
     * STOP_SERVICE.
     */
    public static final String CARDOCK_TYPE = "cardock_type";
    /** Signature permission a sender of CARDOCK_ACTION must hold. */
    public static final String CARDOCK_PERMISSION = "com.htc.HtcNaviPanel.permission.CARDOCK";
    public static enum CarDockType
    {
        STOP_SERVICE, BLUETOOTH_CONNECT, BLUETOOTH_DISCONNECT
    };

    /**
     * Adapter enabled state seen on the first start; stopBluetoothByState disables Bluetooth only
     * when this is false.
     */
    private boolean mInitEnabled = false;
    /**
     * True from the first accepted onStart until a stop message is handled; it gates receiver
     * registration and the recording of mInitEnabled.
     */
    private boolean mInit = false;
    /**
     * Armed by any onStart while already initialised; the next stop message then only clears it
     * instead of stopping the service.
     */
    private boolean mIgnoreStop = false;

    /* 0 = disconnected, 2 = connected, 4 = playing (A2DP) */
    private int mBluetoothHeadsetState = 0;
    private int mBluetoothA2dpState = 0;
    private int mBluetoothPbapState = 0;
    private boolean mBluetoothEnabled = false;
    /**
     * Recomputed on every Bluetooth broadcast; while true, a stop leaves Bluetooth enabled.
     */
    private boolean mBluetoothConnected = false;

    private BluetoothAdapter mBluetoothAdapter;
    private HtcBluetoothHeadsetConnector mHeadsetConnector;
    /**
     * Performs STOP_SERVICE requests. Because the stop is queued rather than run in the receiver,
     * a start that has armed mIgnoreStop swallows exactly one stop message.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (mIgnoreStop)
            {
                mIgnoreStop = false;
            }
            else
            {
                Log.i(TAG, "stop service");
                unregisterReceivers();
                // Uses the last recorded connection state; the receivers are already gone, so
                // state broadcasts caused by disable() are not tracked.
                stopBluetoothByState();
                if (mHeadsetConnector != null)
                {
                    mHeadsetConnector.release();
                    mHeadsetConnector = null;
                }
                stopSelf();
                // Reset so that the next start registers the receivers again and records the
                // initial adapter state afresh.
                mInit = false;
            }
        };
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        ContentResolver cr = getContentResolver();
        // The setting defaults to on; when it is off the service stops before registering anything
        // or touching Bluetooth.
        if (DockUtils.getAutoLaunchCarDock(cr) == false)
        {
            stopSelf();
            return;
        }

        if (mInit) mIgnoreStop = true;

        // Must run before mInit is set below, because registerReceivers does nothing once mInit is
        // true; on later starts it is therefore a no-op.
        registerReceivers();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mInit) { // Only record the initial Bluetooth state the first time
            mInitEnabled = mBluetoothAdapter.isEnabled();
            mInit = true;
        }

        Iterator<BluetoothDevice> itr = mBluetoothAdapter.getBondedDevices().iterator();
        // True when at least one device is bonded; it does not check that the stored address is
        // among the bonded devices.
        boolean isPairedDevice = itr.hasNext();

        boolean autoConnectStatus = DockUtils.getAutoConnectBluetooth(cr);
        String deviceAddress = DockUtils.getDefaultPairedBluetoothDeviceAddress(cr);
        if (isPairedDevice && autoConnectStatus && deviceAddress != null)
        {
            // Any earlier connector is released first, so at most one connector is live per
            // service.
            if (mHeadsetConnector != null)
            {
                mHeadsetConnector.release();
                mHeadsetConnector = null;
            }

            mHeadsetConnector = new HtcBluetoothHeadsetConnector(this);
            mHeadsetConnector.connectToUserDefaultHeadset(deviceAddress);
        }

    }

    @Override
    public void onDestroy()
    {
        // Safe to reach after the handler has already unregistered, because unregisterReceivers
        // swallows the exception for receivers that are not registered.
        unregisterReceivers();
        if (mHeadsetConnector != null)
        {
            mHeadsetConnector.release();
            mHeadsetConnector = null;
        }
        super.onDestroy();
    }

    private void registerReceivers()
    {
        if (!mInit)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CARDOCK_ACTION);
            // Only senders holding CARDOCK_PERMISSION reach mIntentReceiver; the Bluetooth
            // receiver below has no permission requirement.
            registerReceiver(mIntentReceiver, filter, CARDOCK_PERMISSION, null);

            IntentFilter filterB = new IntentFilter();
            filterB.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filterB.addAction("android.bluetooth.headset.action.STATE_CHANGED");
            filterB.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
            filterB.addAction("android.bluetooth.pbap.intent.action.PBAP_STATE_CHANGED");
            registerReceiver(mBTStateReceiver, filterB, null, null);
        }
    }

    /**
     * Each unregister is wrapped separately, so a receiver that was never registered, or is
     * unregistered twice (handler stop, then onDestroy), does not prevent the other from being
     * removed.
     */
    private void unregisterReceivers()
    {
        try
        {
            unregisterReceiver(mBTStateReceiver);
        }
        catch (Exception e)
        {
            ;
        }
        try
        {
            unregisterReceiver(mIntentReceiver);
        }
        catch (Exception e)
        {
            ;
        }
    }

    private void stopBluetoothByState()
    {
        // Example: Bluetooth was off when docked and a headset then reports state 2, so it is left
        // on; with all profiles disconnected it is disabled.
        if (mInitEnabled == false && mBluetoothConnected == false && mBluetoothAdapter != null)
        {
            mBluetoothAdapter.disable();
        }
    }

    protected BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            CarDockType carDockType = (CarDockType) intent.getExtra(CARDOCK_TYPE, CarDockType.STOP_SERVICE);

            Log.i(TAG, "receive carDockType = " + carDockType);
            switch (carDockType)
            {
                case BLUETOOTH_CONNECT:
                    // The connector exists only when the auto-connect conditions held in onStart;
                    // otherwise connect and disconnect commands are ignored.
                    if (mHeadsetConnector != null) mHeadsetConnector.doBluetoothConnect();
                    break;

                case BLUETOOTH_DISCONNECT:
                    if (mHeadsetConnector != null) mHeadsetConnector.doBluetoothDisconnect();
                    break;

                case STOP_SERVICE:
                    mHandler.sendEmptyMessage(0);
                    break;
            }
        }
    };

    protected BroadcastReceiver mBTStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                mBluetoothEnabled = (state == BluetoothAdapter.STATE_ON);
            }
            else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED"))
            {
                // Missing extras default to -1 here and to 0 below; neither equals 2 or 4, so they
                // count as not connected.
                mBluetoothHeadsetState = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -1);
            }
            else if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED"))
            {
                mBluetoothA2dpState = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE", 0);
            }
            else if (action.equals("android.bluetooth.pbap.intent.action.PBAP_STATE_CHANGED"))
            {
                mBluetoothPbapState = intent.getIntExtra("android.bluetooth.pbap.intent.PBAP_STATE", 0);
            }

            // Each profile keeps its last reported value, so one profile at 2 (or A2DP at 4) keeps
            // this true until that profile reports another state.
            if (mBluetoothHeadsetState == 2
                    || mBluetoothA2dpState == 2
                    || mBluetoothA2dpState == 4
                    || mBluetoothPbapState == 2)
            {
                mBluetoothConnected = true;
            }
            else
            {
                mBluetoothConnected = false;
            }

            Log.i(TAG, "BT enabled = " + mBluetoothEnabled + ", connected=" + mBluetoothConnected);
        }
    };
}
