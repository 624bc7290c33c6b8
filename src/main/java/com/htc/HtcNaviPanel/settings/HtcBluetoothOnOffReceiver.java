/*
 * Narrows the abstract receiver to ACTION_STATE_CHANGED. Each broadcast becomes an EventParams
 * holding the new and previous adapter states, passed to the single listener if one is set.
 * Broadcasts arriving while no listener is set are dropped.
 */
package com.htc.HtcNaviPanel.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class HtcBluetoothOnOffReceiver extends HtcAbstractReceiver {

    /** For Bluetooth ON/OFF listener */
    private OnBluetoothOnOffChangedListener mOnBluetoothOnOffListener;

    public interface OnBluetoothOnOffChangedListener {

        public void onBluetoothOnOffChanged(EventParams params);
    }

    /**
     * A non-static inner class, so each instance belongs to a receiver. A fresh one is built for
     * every broadcast.
     */
    public class EventParams {

        public int previousState;
        public int state;

        @Override
        public String toString() {
            return "EventParams [previousState=" + previousState + ", state=" + state + "]";
        }
    }

    public HtcBluetoothOnOffReceiver(Context context) {

        super(context);
    }

    @Override
    protected void setIntentFilter(IntentFilter intentFilter) {

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {

        if (mOnBluetoothOnOffListener != null) {

            EventParams params = new EventParams();

            // Missing extras default to STATE_OFF, so such an intent reads as OFF.
            // HtcBluetoothHeadsetConnector answers OFF by turning Bluetooth on.
            params.state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            params.previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                    BluetoothAdapter.STATE_OFF);

            mOnBluetoothOnOffListener.onBluetoothOnOffChanged(params);
        }
    }

    /**
     * Holds one slot: a new listener replaces the previous one, and null stops dispatch.
     */
    public void setOnBluetoothOnOffListener(OnBluetoothOnOffChangedListener listener) {

        mOnBluetoothOnOffListener = listener;
    }
}
