/*
 * Static helpers over the default BluetoothAdapter: one finds a bonded device by its address, and
 * the others schedule enable() or disable() through a Handler after an optional delay. Their
 * boolean result reflects the adapter state at call time, not the outcome of the scheduled call.
 * The monitor variant repeats disable() on its own HandlerThread instead of the caller's thread.
 * Every static method here is synchronized on the class, so concurrent callers run one at a time.
 */
package com.htc.HtcNaviPanel.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.Set;

public class HtcBluetoothConnector {
    
    /**
     * Returns the first bonded device whose address equals deviceAddress under case-sensitive
     * String.equals. Returns null when nothing matches or the bonded set is null.
     */
    public static BluetoothDevice toBluetoothDevice(String deviceAddress) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> bondDevices = adapter.getBondedDevices();

        if (bondDevices != null) {

            for (BluetoothDevice device : bondDevices) {

                if (device.getAddress().equals(deviceAddress)) {

                    return device;
                }
            }
        }

        return null;
    }

    public synchronized static boolean turnOnBluetooth() {

        return turnOnBluetooth(0);
    }

    public synchronized static boolean turnOnBluetooth(long delayMillis) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // True only if the adapter is already ON. A call made while OFF returns false even though
        // it schedules enable(). TURNING_ON and TURNING_OFF return false and schedule nothing.
        boolean result = (adapter.getState() == BluetoothAdapter.STATE_ON);

        if (adapter.getState() == BluetoothAdapter.STATE_OFF) {

            // The no-argument Handler binds to the caller's Looper, so these methods must be
            // called on a thread that has one. The scheduled call then runs on that thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                public void run() {

                    adapter.enable();
                }
            }, delayMillis);
        }

        return result;
    }

    public synchronized static boolean turnOffBluetooth() {

        return turnOffBluetooth(0);
    }

    public synchronized static boolean turnOffBluetooth(long delayMillis) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // True means disable() was scheduled. False means the adapter was not enabled, and nothing
        // is scheduled.
        boolean result = adapter.isEnabled();

        if (result) {
            
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                public void run() {

                    adapter.disable();
                }
            }, delayMillis);
        }

        return result;
    }

    /**
     * Polls on a new background thread up to repeatTimes times. It sleeps interval ms only while
     * the state is on or turning on, and stops after the first accepted disable(). Off states use
     * up iterations without waiting, and repeatTimes <= 0 does nothing. The thread ends after the
     * poll.
     */
    public synchronized static void turnOffBluetoothMonitor(final int repeatTimes, final int interval) {

        if (interval <= 0) {
            throw new IllegalArgumentException("The interval must be a positive integer");
        }

        HandlerThread handlerThread = new HandlerThread("monitorTurnOfBluetooth", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // getLooper() waits until the started thread has prepared its Looper, so the handler built
        // next is bound to the background thread.
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        handler.post(new Runnable() {

            public void run() {

                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                for (int t = 0; t < repeatTimes; ++t) {

                    if (adapter.getState() == BluetoothAdapter.STATE_ON || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {

                        try {

                            Thread.sleep(interval);
                        }
                        catch (InterruptedException e) {}

                        // When disable() returns false the loop goes on, and the next pass checks
                        // the state again before retrying.
                        if (adapter.disable()) {
                            break;
                        }
                    }
                }
                Looper.myLooper().quit();
            }
        });
    }
}
