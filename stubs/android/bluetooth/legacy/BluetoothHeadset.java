/*
 * Stand-in for the headset service of the Android release this app was written for, which the
 * host no longer has and no registry serves; it is a device's Bluetooth stack, not rebuilt here.
 * One headset link for the whole device, kept across proxies. A proxy binds asynchronously: its
 * listener hears onServiceConnected() from the main looper, until close() unbinds it.
 */
package android.bluetooth.legacy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BluetoothHeadset {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static final String ACTION_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    private static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
    private static final int PRIORITY_ON = 100;
    private static final int PRIORITY_AUTO_CONNECT = 1000;

    /** The device's one headset link, and the device it last connected. */
    private static BluetoothDevice sHeadset;
    private static BluetoothDevice sLastConnected;

    public interface ServiceListener {
        public void onServiceConnected();
        public void onServiceDisconnected();
    }

    private final Context mContext;
    private ServiceListener mListener;

    public BluetoothHeadset(Context context, ServiceListener listener) {
        mContext = context;
        mListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onServiceConnected();
                }
            }
        });
    }

    public int getState(BluetoothDevice device) {
        return (device != null && device.equals(sHeadset)) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    public BluetoothDevice getCurrentHeadset() {
        return sHeadset;
    }

    /**
     * Here the link connects at once, replaces any headset already linked, and returns true even
     * for null. The platform's legacy headset only starts a connection, refuses one while a
     * headset is connecting or connected, and broadcasts the new state later.
     */
    public boolean connectHeadset(BluetoothDevice device) {
        sHeadset = device;
        sLastConnected = device;
        sendState(STATE_CONNECTED);
        return true;
    }

    public boolean disconnectHeadset(BluetoothDevice device) {
        if (device == null || !device.equals(sHeadset)) {
            return false;
        }
        sHeadset = null;
        sendState(STATE_DISCONNECTED);
        return true;
    }

    public int getPriority(BluetoothDevice device) {
        return (device != null && device.equals(sLastConnected)) ? PRIORITY_AUTO_CONNECT : PRIORITY_ON;
    }

    public void close() {
        mListener = null;
    }

    /**
     * The broadcast carries only the new state, whereas the platform's also carried the previous
     * state and the device.
     */
    private void sendState(int state) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        mContext.sendBroadcast(intent);
    }
}
