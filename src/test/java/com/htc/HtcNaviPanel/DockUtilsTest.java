/*
 * Checks that DockUtils reads fresh settings as auto-launch on, auto-connect off and no default
 * address, and that each setter's value is returned by its getter through the same
 * ContentResolver.
 */
package com.htc.HtcNaviPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DockUtilsTest {

    @Test
    public void defaultsAndSettingsReadBack() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        assertTrue(DockUtils.getAutoLaunchCarDock(cr));
        assertFalse(DockUtils.getAutoConnectBluetooth(cr));
        // The defaults are read before any setter runs in this test.
        assertNull(DockUtils.getDefaultPairedBluetoothDeviceAddress(cr));

        DockUtils.setAutoLaunchCarDock(cr, false);
        DockUtils.setAutoConnectBluetooth(cr, true);
        DockUtils.setDefaultPairedBluetoothDeviceAddress(cr, "00:11:22:33:44:55");
        // The device name gets no default check; it is only written and read back.
        DockUtils.setDefaultPairedBluetoothDeviceName(cr, "Car Kit");
        assertFalse(DockUtils.getAutoLaunchCarDock(cr));
        assertTrue(DockUtils.getAutoConnectBluetooth(cr));
        assertEquals("00:11:22:33:44:55", DockUtils.getDefaultPairedBluetoothDeviceAddress(cr));
        assertEquals("Car Kit", DockUtils.getDefaultPairedBluetoothDeviceName(cr));
    }
}
