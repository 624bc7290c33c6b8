/*
 * Drives CarDockService end to end on Robolectric, with the legacy BluetoothHeadset class as the
 * device's headset link. Each scenario opens HtcNaviPanel with the car-dock intent, takes the
 * service intent the panel started, and runs that service through create and one start command. It
 * then plays the host's part by sending Bluetooth state broadcasts and idling the main looper, so
 * that queued work and receivers run. setUp gives every test the same starting point: Bluetooth
 * off, two bonded devices, no headset linked, auto-connect on, and the "Car Kit" address as the
 * default. Dialog checks read HtcBuletoothConfirm's views by position, and answers reach the
 * service as CARDOCK_ACTION broadcasts.
 */
package com.htc.HtcNaviPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.legacy.BluetoothHeadset;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.HtcNaviPanel.settings.HtcBuletoothConfirm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CarDockServiceTest {

    /**
     * The defaultDevice address, also stored as the default paired address, so the service's
     * choice can be compared with defaultDevice.
     */
    private static final String DEFAULT_ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private ContentResolver cr;
    private BluetoothAdapter adapter;
    private BluetoothDevice defaultDevice;
    private BluetoothDevice otherDevice;
    /** The device's headset link, as the host has it before the app runs. */
    private BluetoothHeadset link;
    /**
     * Kept from the last startFromPanel call, so a test can pause, stop and destroy the panel that
     * started the service.
     */
    private ActivityController<HtcNaviPanel> panel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting with Bluetooth off makes the service's enable request visible through
        // adapter.isEnabled().
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        defaultDevice = device(DEFAULT_ADDRESS, "Car Kit");
        otherDevice = device("66:77:88:99:AA:BB", "Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(defaultDevice, otherDevice)));
        // A null listener means this proxy never hears onServiceConnected; it is used only to set
        // up and read the shared link.
        link = new BluetoothHeadset(app, null);
        // The headset link is static across proxies, so a headset left linked by an earlier test
        // is dropped here; with nothing linked, the call gets null and returns false.
        link.disconnectHeadset(link.getCurrentHeadset());
        DockUtils.setAutoConnectBluetooth(cr, true);
        DockUtils.setDefaultPairedBluetoothDeviceAddress(cr, DEFAULT_ADDRESS);
    }

    private BluetoothDevice device(String address, String name) {
        // The shadow name set here is the one the dialog texts quote, for example "Car Kit" and
        // "Headset".
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Opens the panel from the car-dock intent and starts the service it asks for. */
    private ServiceController<CarDockService> startFromPanel() {
        panel = Robolectric.buildActivity(HtcNaviPanel.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK)).setup();
        Intent started = shadowOf(panel.get()).getNextStartedService();
        // Start id 1; secondStartIgnoresNextStopOnce sends start id 2 to the same service.
        return Robolectric.buildService(CarDockService.class, started).create().startCommand(0, 1);
    }

    private static void idle() {
        // Runs everything due on the main looper, including broadcast delivery and the headset
        // proxy's posted onServiceConnected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part once the app enabled Bluetooth: the state broadcast. */
    private void bluetoothStateBroadcast(int state) {
        // The previous state TURNING_ON matches what follows the service's enable request.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
    }

    private void startAndTurnBluetoothOn() {
        startFromPanel();
        idle();
        // The service must already have asked for Bluetooth before the host's ON broadcast is
        // played.
        assertTrue(adapter.isEnabled());
        bluetoothStateBroadcast(BluetoothAdapter.STATE_ON);
    }

    private HtcBuletoothConfirm openDialog() {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(HtcBuletoothConfirm.class.getName(), dialog.getComponent().getClassName());
        return Robolectric.buildActivity(HtcBuletoothConfirm.class, dialog).setup().get();
    }

    /** Title, message, and the Yes and No buttons, as the dialog shows them. */
    private static TextView dialogPart(HtcBuletoothConfirm dialog, int index) {
        ViewGroup view = (ViewGroup) dialog.findViewById(R.id.htcAlertDialogView);
        // Child 0 is the title and child 1 is the message.
        if (index < 2) {
            return (TextView) view.getChildAt(index);
        }
        // Child 2 is a group holding the buttons, so index 2 gives Yes at child 0 and index 3
        // gives No at child 1.
        return (TextView) ((ViewGroup) view.getChildAt(2)).getChildAt(index - 2);
    }

    /** Connect requests the headset link has carried out so far. */
    private int headsetConnects() {
        int count = 0;
        // This also counts the STATE_CONNECTED broadcasts from the test's own connectHeadset
        // calls, so callers compare the count before and after an action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.bluetooth.headset.action.STATE_CHANGED".equals(sent.getAction())
                    && sent.getIntExtra("android.bluetooth.headset.extra.STATE", -1) == BluetoothHeadset.STATE_CONNECTED) {
                count++;
            }
        }
        return count;
    }

    /** What the panel and the dialog send the service. */
    private void sendAnswer(CarDockService.CarDockType type) {
        // The enum travels as a serializable extra, the same way the dialog sends it.
        app.sendBroadcast(new Intent(CarDockService.CARDOCK_ACTION).putExtra(CarDockService.CARDOCK_TYPE, type));
    }

    private static void tap(HtcBuletoothConfirm dialog, String button) {
        // Any label other than "Yes" picks index 3; the assertion catches a label that does not
        // match the button.
        TextView view = dialogPart(dialog, button.equals("Yes") ? 2 : 3);
        assertEquals(button, view.getText().toString());
        view.performClick();
        assertTrue(dialog.isFinishing());
        idle();
    }

    @Test
    public void connectDialogYesConnectsDefaultHeadset() {
        // Connecting and then dropping otherDevice leaves no headset linked but makes otherDevice
        // the last connected, so the link ranks it at priority 1000 and "Car Kit" at 100.
        link.connectHeadset(otherDevice);
        link.disconnectHeadset(otherDevice);
        startAndTurnBluetoothOn();

        HtcBuletoothConfirm dialog = openDialog();
        assertEquals("Connect headset", dialogPart(dialog, 0).getText().toString());
        assertEquals("Connect to the Bluetooth headset \"Car Kit\"?", dialogPart(dialog, 1).getText().toString());
        tap(dialog, "Yes");

        assertEquals(defaultDevice, link.getCurrentHeadset());
    }

    @Test
    public void switchDialogYesSwitchesToDefaultHeadset() {
        // Bluetooth is already on, so no state broadcast is needed. otherDevice stays linked,
        // which leads the service to offer a switch rather than a connect.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        link.connectHeadset(otherDevice);
        startFromPanel();
        idle();

        HtcBuletoothConfirm dialog = openDialog();
        assertEquals("Switch headset", dialogPart(dialog, 0).getText().toString());
        assertEquals("Disconnect \"Headset\" and connect to \"Car Kit\"?", dialogPart(dialog, 1).getText().toString());
        // Counted before the tap, so the assertion below sees exactly one new connect.
        int connects = headsetConnects();
        tap(dialog, "Yes");

        assertEquals(defaultDevice, link.getCurrentHeadset());
        assertEquals("the first try succeeds, so there is no retry", connects + 1, headsetConnects());
    }

    @Test
    public void defaultHeadsetRankingHighestIsNotConnected() {
        // Here the default device is the last connected, so its priority is the highest; the
        // assertion expects that Yes still leaves no headset linked.
        link.connectHeadset(defaultDevice);
        link.disconnectHeadset(defaultDevice);
        startAndTurnBluetoothOn();

        tap(openDialog(), "Yes");

        assertNull(link.getCurrentHeadset());
    }

    @Test
    public void defaultHeadsetAlreadyLinkedShowsNoDialog() {
        link.connectHeadset(defaultDevice);
        startAndTurnBluetoothOn();

        // No dialog activity was started, because the default headset is already the current one.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothTurnedOffWhileWaitingIsTurnedOnAgain() {
        startFromPanel();
        idle();
        // The adapter goes off behind the service's back, and the OFF broadcast below reports it.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);

        bluetoothStateBroadcast(BluetoothAdapter.STATE_OFF);

        // The service enabled Bluetooth again and showed no dialog while it waited.
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noConnectorWithoutBondedDeviceAutoConnectOrAddress() {
        // Three starts, each a new panel and service, and each missing one condition: no bonded
        // device, then auto-connect off, then no default address.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        startFromPanel();
        shadowOf(adapter).setBondedDevices(Collections.singleton(defaultDevice));
        DockUtils.setAutoConnectBluetooth(cr, false);
        startFromPanel();
        DockUtils.setAutoConnectBluetooth(cr, true);
        DockUtils.setDefaultPairedBluetoothDeviceAddress(cr, null);
        startFromPanel();
        idle();
        // Connect and disconnect answers reach all three services; Bluetooth staying off shows
        // that none of them acted on Bluetooth.
        sendAnswer(CarDockService.CarDockType.BLUETOOTH_CONNECT);
        sendAnswer(CarDockService.CarDockType.BLUETOOTH_DISCONNECT);
        idle();

        assertFalse(adapter.isEnabled());
    }

    @Test
    public void autoLaunchOffStopsAtOnce() {
        // With auto-launch off, the service stops itself before it touches Bluetooth.
        DockUtils.setAutoLaunchCarDock(cr, false);

        CarDockService service = startFromPanel().get();
        idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void panelDestroyStopsServiceAndTurnsBluetoothBackOff() {
        CarDockService service = startFromPanel().get();
        idle();
        assertTrue(adapter.isEnabled());

        panel.pause().stop().destroy();
        idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(adapter.isEnabled());
        // Both of the service's receivers were unregistered when it stopped.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(CarDockService.CARDOCK_ACTION)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void connectedHeadsetKeepsBluetoothOnAtStop() {
        CarDockService service = startFromPanel().get();
        idle();
        // State 2 is STATE_CONNECTED on the legacy headset action, as the host sends it when a
        // headset links.
        app.sendBroadcast(new Intent("android.bluetooth.headset.action.STATE_CHANGED")
                .putExtra("android.bluetooth.headset.extra.STATE", 2));

        panel.pause().stop().destroy();
        idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void secondStartIgnoresNextStopOnce() {
        ServiceController<CarDockService> service = startFromPanel();
        // A second start command, with start id 2, reaches the same service instance.
        service.startCommand(0, 2);

        // The first STOP_SERVICE after the second start is ignored and the service keeps running.
        sendAnswer(CarDockService.CarDockType.STOP_SERVICE);
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The next STOP_SERVICE stops the service.
        sendAnswer(CarDockService.CarDockType.STOP_SERVICE);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void dialogYesWithoutTypeSendsConnectAndNoSendsNothing() {
        int sentBefore = shadowOf(app).getBroadcastIntents().size();
        // The intent carries no type, yet Yes sends exactly one CARDOCK_ACTION broadcast with
        // BLUETOOTH_CONNECT.
        HtcBuletoothConfirm yes = Robolectric.buildActivity(HtcBuletoothConfirm.class, new Intent()).setup().get();
        tap(yes, "Yes");
        assertEquals(sentBefore + 1, shadowOf(app).getBroadcastIntents().size());
        Intent sent = shadowOf(app).getBroadcastIntents().get(sentBefore);
        assertEquals(CarDockService.CARDOCK_ACTION, sent.getAction());
        assertEquals(CarDockService.CarDockType.BLUETOOTH_CONNECT, sent.getSerializableExtra(CarDockService.CARDOCK_TYPE));

        HtcBuletoothConfirm no = Robolectric.buildActivity(HtcBuletoothConfirm.class, new Intent()).setup().get();
        tap(no, "No");
        // No leaves the broadcast count where Yes left it.
        assertEquals(sentBefore + 1, shadowOf(app).getBroadcastIntents().size());
    }
}
