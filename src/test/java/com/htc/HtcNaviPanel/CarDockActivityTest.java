/*
 * Checks that launching CarDockActivity through create to resume turns on car mode in the UI mode
 * manager with the go-to-car-home flag and then finishes the activity, so it leaves no screen of
 * its own.
 */
package com.htc.HtcNaviPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarDockActivityTest {

    @Test
    public void launchEntersCarModeAndFinishes() {
        Activity activity = Robolectric.buildActivity(CarDockActivity.class).setup().get();

        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());
        // getLastFlags holds the flags that the shadow recorded for the last enableCarMode call.
        assertEquals(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME, shadowOf(uiMode).getLastFlags());
        assertTrue(activity.isFinishing());
    }
}
