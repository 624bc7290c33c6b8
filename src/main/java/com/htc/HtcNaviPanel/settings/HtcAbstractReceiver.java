package com.htc.HtcNaviPanel.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class HtcAbstractReceiver {

    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            HtcAbstractReceiver.this.onReceive(context, intent);
        }
    };

    private boolean mRegistered = false;
    private IntentFilter mIntentFilter;
    private Context mContext;

    /**
     * Implement this method to add intent filter for receiver.
     * You will get intent filter object directly.
     * No need to call super so it is empty.
     */
    abstract protected void setIntentFilter(IntentFilter intentFilter);
    
    /**
     * Implement this method to handle receive.
     * No need to call super so it is empty.
     */
    abstract protected void onReceive(Context context, Intent intent);

    public HtcAbstractReceiver(Context context) {

        mIntentFilter = new IntentFilter();

        // setIntentFilter runs from this constructor, before any subclass field initializers or
        // constructor body, so implementations may only use the filter passed in.
        setIntentFilter(mIntentFilter);

        mContext = context;
    }

    public void registerReceiver() {

        // The flag makes repeated calls no-ops, so a receiver is never registered twice and
        // unregistering an unregistered one never reaches Context, which would throw.
        if (!mRegistered) {
            mRegistered = true;
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
        }
    }

    public void unregisterReceiver() {

        if (mRegistered) {
            mRegistered = false;
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }
}
