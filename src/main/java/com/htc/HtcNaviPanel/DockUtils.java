/*
 * Reads and writes the car dock preferences kept in the system settings table: auto-launch of car
 * mode, auto-connect of a default Bluetooth device, and that device's address and name. Booleans
 * are stored as 1 or 0, and the getters treat only an exact 1 as true.
 */
package com.htc.HtcNaviPanel;

import android.content.ContentResolver;
import android.provider.Settings;

public class DockUtils
{
    /* tags for car dock settings */
    private static final String AUTO_LAUNCH_CAR_DOCK = "auto_launch_car_dock";
    /**
     * A missing setting reads as 1, so auto-launch is on until it is turned off.
     */
    private static final int DEFAULT_AUTO_LAUNCH_CAR_DOCK = 1;

    private static final String AUTO_LAUNCH_BLUETOOTH = "auto_launch_bluetooth";
    /**
     * A missing setting reads as 0, so auto-connect is off until it is set.
     */
    private static final int DEFAULT_AUTO_LAUNCH_BLUETOOTH = 0;

    private static final String BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String BLUETOOTH_NAME = "bluetooth_name";

    public static boolean getAutoLaunchCarDock(ContentResolver cr)
    {
        return Settings.System.getInt(cr, AUTO_LAUNCH_CAR_DOCK, DEFAULT_AUTO_LAUNCH_CAR_DOCK) == 1;
    }

    public static void setAutoLaunchCarDock(ContentResolver cr, boolean status)
    {
        Settings.System.putInt(cr, AUTO_LAUNCH_CAR_DOCK, (status) ? 1 : 0);
    }

    public static boolean getAutoConnectBluetooth(ContentResolver cr)
    {
        return Settings.System.getInt(cr, AUTO_LAUNCH_BLUETOOTH, DEFAULT_AUTO_LAUNCH_BLUETOOTH) == 1;
    }

    public static void setAutoConnectBluetooth(ContentResolver cr, boolean status)
    {
        Settings.System.putInt(cr, AUTO_LAUNCH_BLUETOOTH, (status) ? 1 : 0);
    }

    public static String getDefaultPairedBluetoothDeviceAddress(ContentResolver cr)
    {
        // Returns null when no address was ever stored; CarDockService then skips auto-connect.
        return Settings.System.getString(cr, BLUETOOTH_ADDRESS);
    }

    public static void setDefaultPairedBluetoothDeviceAddress(ContentResolver cr, String address)
    {
        Settings.System.putString(cr, BLUETOOTH_ADDRESS, address);
    }

    public static String getDefaultPairedBluetoothDeviceName(ContentResolver cr)
    {
        return Settings.System.getString(cr, BLUETOOTH_NAME);
    }

    public static void setDefaultPairedBluetoothDeviceName(ContentResolver cr, String name)
    {
        Settings.System.putString(cr, BLUETOOTH_NAME, name);
    }
}
