/*
 * Tests HtcNaviPanel, the car-home activity, one behaviour at a time. The behaviours are the
 * six-cell grid and service start on a car-dock launch, the intent each cell fires, and the
 * options menu. They also cover the wake lock, keyguard and Back handling, GPS tracking, and
 * finishing on the exit-car-mode broadcast. Most tests build the panel with the car-dock intent
 * through setup(), which runs create to resume, then read ShadowActivity's record of started
 * activities and services. Location work runs on a looper thread named HtcNaviPanel, which
 * idlePanelThread drains before each check, and log checks search ShadowLog by tag.
 */
package com.htc.HtcNaviPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HtcNaviPanelTest {

    private static Intent carDockIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
    }

    @Test
    public void carDockLaunchShowsSixCellsAndStartsService() {
        HtcNaviPanel panel = openPanel();

        GridView grid = (GridView) panel.findViewById(R.id.myGrid);
        String[] names = panel.getResources().getStringArray(R.array.app_name);
        TypedArray icons = panel.getResources().obtainTypedArray(R.array.app_icon_drawables);
        // Exactly six cells are laid out, named and iconed in the order of the app_name and
        // app_icon_drawables arrays.
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.ItemText);
            ImageView icon = (ImageView) grid.getChildAt(i).findViewById(R.id.ItemImage);
            assertEquals(names[i], text.getText().toString());
            // The icon is matched by the resource id its drawable was created from, not by
            // comparing bitmaps.
            assertEquals(icons.getResourceId(i, 0), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        Intent service = shadowOf(panel).getNextStartedService();
        assertEquals(CarDockService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void launchWithoutCarDockCategoryStartsNoService() {
        HtcNaviPanel panel = Robolectric.buildActivity(HtcNaviPanel.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        // A plain MAIN launch without CATEGORY_CAR_DOCK starts no service.
        assertNull(shadowOf(panel).getNextStartedService());
    }

    private static HtcNaviPanel openPanel() {
        return Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup().get();
    }

    private static Intent clickCell(HtcNaviPanel panel, int position) {
        GridView grid = (GridView) panel.findViewById(R.id.myGrid);
        // The position is passed as both position and id. getNextStartedActivity takes the intent
        // off the shadow's queue, so each click reads only its own.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(panel).getNextStartedActivity();
    }

    @Test
    public void cellsStartTheirTargets() {
        HtcNaviPanel panel = openPanel();

        // Cell 4 is left out here because search goes through SearchManager and is tested
        // separately. Cell 0 is matched by action, and cells 1, 3 and 5 by component class.
        assertEquals("com.htc.android.footprints.activity.FootprintRouteActivity", clickCell(panel, 0).getAction());
        assertEquals("com.google.android.maps.driveabout.app.DestinationActivity",
                clickCell(panel, 1).getComponent().getClassName());
        Intent voice = clickCell(panel, 2);
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, voice.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("com.google.android.maps.MapsActivity", clickCell(panel, 3).getComponent().getClassName());
        Intent dialer = clickCell(panel, 5);
        assertEquals(Intent.ACTION_MAIN, dialer.getAction());
        assertEquals("com.android.htcdialer.carhome.carhome", dialer.getComponent().getClassName());
    }

    @Test
    public void missingTargetIsOnlyLogged() {
        HtcNaviPanel panel = openPanel();
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent; the panel logs it and stays open.
        shadowOf(panel.getApplication()).checkActivities(true);

        clickCell(panel, 0);

        assertTrue(logged("HtcNaviPanel", "Activity Not Found"));
        assertFalse(panel.isFinishing());
    }

    @Test
    public void searchCellAsksSearchManagerForGlobalSearch() {
        HtcNaviPanel panel = openPanel();

        clickCell(panel, 4);

        // The only trace of the request is SearchManager's log line, since no global search
        // activity exists here.
        assertTrue(logged("SearchManager", "No global search activity found."));
    }

    @Test
    public void menuOpensSettingsAndExitLeavesCarMode() {
        HtcNaviPanel panel = openPanel();
        UiModeManager uiMode = (UiModeManager) panel.getSystemService(Context.UI_MODE_SERVICE);
        // Car mode is turned on first, so the Exit item can be seen to return the mode to normal.
        uiMode.enableCarMode(0);
        Menu menu = new RoboMenu(panel);
        panel.onPrepareOptionsMenu(menu);
        // Preparing the menu a second time still leaves two items, so repeated prepares do not add
        // duplicates.
        panel.onPrepareOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertEquals("Exit", menu.getItem(1).getTitle().toString());

        // Settings opens the car dock settings activity and leaves the panel running.
        assertTrue(panel.onOptionsItemSelected(menu.getItem(0)));
        assertEquals("com.android.settings.cardock.CarDockSettings",
                shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        assertFalse(panel.isFinishing());

        assertTrue(panel.onOptionsItemSelected(menu.getItem(1)));
        assertTrue(panel.isFinishing());
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, uiMode.getCurrentModeType());
        // Exit leaves car mode with the go-home flag.
        assertEquals(UiModeManager.DISABLE_CAR_MODE_GO_HOME, shadowOf(uiMode).getLastFlags());
    }

    @Test
    public void foregroundHoldsWakeLockDismissesKeyguardAndSwallowsBack() {
        ActivityController<HtcNaviPanel> controller =
                Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup();
        HtcNaviPanel panel = controller.get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock level is read from WakeLock's private mFlags field by reflection.
        assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue((panel.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

        // Back is consumed on both down and up, and the panel does not finish.
        assertTrue(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(panel.isFinishing());

        controller.pause();
        // Pausing releases the wake lock.
        assertFalse(lock.isHeld());
    }

    @Test
    public void gpsFixIsKeptWithElapsedRealtimeUntilPause() {
        LocationManager lm = locationManager(true);
        ActivityController<HtcNaviPanel> controller =
                Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup();
        idlePanelThread();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The GPS request uses a 500 ms interval.
        assertEquals(500, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0);
        // The fix carries a wall-clock time; the panel stores it with elapsedRealtime instead.
        fix.setTime(1000000000000L);
        shadowOf(lm).simulateLocation(fix);
        idlePanelThread();
        // mLocation is private, so it is read by reflection.
        Location kept = ReflectionHelpers.getField(controller.get(), "mLocation");
        assertEquals(25.0, kept.getLatitude(), 0);
        // Robolectric's clock does not move during plain idle() calls, so the stored time equals
        // the value read here.
        assertEquals(SystemClock.elapsedRealtime(), kept.getTime());

        controller.pause();
        idlePanelThread();
        // Pausing removes the GPS updates.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void gpsOffRegistersNothing() {
        LocationManager lm = locationManager(false);
        Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup();
        idlePanelThread();

        // With GPS disabled, the panel registers no request at all.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void exitCarModeBroadcastFinishesPanel() {
        ActivityController<HtcNaviPanel> controller =
                Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup();

        controller.get().sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        // The receiver runs only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        // The controller then runs pause, stop and destroy so that the panel's teardown runs after
        // it finishes.
        controller.pause().stop().destroy();
    }

    private static LocationManager locationManager(boolean gpsOn) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This must be set before the panel is built, because the tests check for the GPS request
        // right after setup.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return lm;
    }

    /** Runs what is posted to the panel's background GPS thread. */
    private static void idlePanelThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The panel's background looper is found by its thread name, HtcNaviPanel.
            if (looper.getThread().getName().equals("HtcNaviPanel")) {
                shadowOf(looper).idle();
            }
        }
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so extra text in the log message does not matter.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
