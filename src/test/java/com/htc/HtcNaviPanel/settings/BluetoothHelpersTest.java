/*
 * Tests HtcBluetoothConnector's static helpers and the HtcBluetoothOnOffReceiver wrapper against
 * Robolectric's Bluetooth adapter shadow. Delayed on and off requests are checked by advancing the
 * main looper clock in steps, the off monitor by idling its named looper thread, and the receiver
 * by counting the application's registered receivers before and after.
 */
package com.htc.HtcNaviPanel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelpersTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void toBluetoothDeviceMatchesBondedAddressExactly() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // assertSame shows that the bonded instance itself is returned. A one-character-short
        // prefix and an unbonded address both give null.
        assertSame(device, HtcBluetoothConnector.toBluetoothDevice("00:11:22:33:44:55"));
        assertNull(HtcBluetoothConnector.toBluetoothDevice("00:11:22:33:44:5"));
        assertNull(HtcBluetoothConnector.toBluetoothDevice("66:77:88:99:AA:BB"));
    }

    @Test
    public void turnOnAndOffAnswerStateAtCallAndActAfterDelay() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);

        // The call returns false because Bluetooth was off when it was made. The enable runs only
        // after the delay: still off at 999 ms, on at 1000 ms.
        assertFalse(HtcBluetoothConnector.turnOnBluetooth(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(adapter.isEnabled());

        // The call returns true because Bluetooth was on when it was made. It stays on until the
        // full 1000 ms pass.
        assertTrue(HtcBluetoothConnector.turnOffBluetooth(1000));
        assertTrue(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void turnOffMonitorNeedsPositiveIntervalAndTurnsBluetoothOff() {
        try {
            // An interval of 0 must throw IllegalArgumentException; the AssertionError below is an
            // Error, so the catch does not swallow it.
            HtcBluetoothConnector.turnOffBluetoothMonitor(3, 0);
            throw new AssertionError("interval 0 accepted");
        } catch (IllegalArgumentException expected) {
        }

        adapter.enable();
        // Bluetooth is on here, with an interval of 10.
        HtcBluetoothConnector.turnOffBluetoothMonitor(3, 10);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The monitor's looper is found by its thread name as written, monitorTurnOfBluetooth.
            if (looper.getThread().getName().equals("monitorTurnOfBluetooth")) {
                shadowOf(looper).idle();
            }
        }

        assertFalse(adapter.isEnabled());
    }

    @Test
    public void onOffReceiverRegistersOnceAndForwardsToListener() {
        Application app = RuntimeEnvironment.getApplication();
        HtcBluetoothOnOffReceiver receiver = new HtcBluetoothOnOffReceiver(app);
        final List<HtcBluetoothOnOffReceiver.EventParams> heard = new ArrayList<HtcBluetoothOnOffReceiver.EventParams>();
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON);
        int before = shadowOf(app).getRegisteredReceivers().size();

        receiver.registerReceiver();
        // Registering twice adds only one receiver.
        receiver.registerReceiver();
        assertEquals(before + 1, shadowOf(app).getRegisteredReceivers().size());

        // This broadcast arrives while no listener is set, so nothing is recorded and nothing
        // fails.
        app.sendBroadcast(on);
        shadowOf(Looper.getMainLooper()).idle();
        receiver.setOnBluetoothOnOffListener(new HtcBluetoothOnOffReceiver.OnBluetoothOnOffChangedListener() {
            public void onBluetoothOnOffChanged(HtcBluetoothOnOffReceiver.EventParams params) {
                heard.add(params);
            }
        });
        app.sendBroadcast(on);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the broadcast sent after the listener was set is heard.
        assertEquals(1, heard.size());
        assertEquals(BluetoothAdapter.STATE_ON, heard.get(0).state);
        // The params carry the broadcast's state and previous-state extras unchanged.
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, heard.get(0).previousState);

        receiver.unregisterReceiver();
        // Unregistering twice throws nothing and brings the count back to where it started.
        receiver.unregisterReceiver();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }
}
