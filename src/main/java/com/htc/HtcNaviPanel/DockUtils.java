package com.htc.HtcNaviPanel;

import android.content.ContentResolver;
import android.provider.Settings;

public class DockUtils
{
    /* tags for car dock settings */
    private static final String AUTO_LAUNCH_CAR_DOCK = "auto_launch_car_dock";
    private static final int DEFAULT_AUTO_LAUNCH_CAR_DOCK = 1;

    private static final String AUTO_LAUNCH_BLUETOOTH = "auto_launch_bluetooth";
    private static final int DEFAULT_AUTO_LAUNCH_BLUETOOTH = 0;

    private static final String BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String BLUETOOTH_NAME = "bluetooth_name";

    public static boolean getAutoLaunchCarDock(ContentResolver cr)
    {
        int result = Settings.System.getInt(cr, AUTO_LAUNCH_CAR_DOCK, DEFAULT_AUTO_LAUNCH_CAR_DOCK);
        boolean value = (result == 1) ? true : false;
        return value;
    }

    public static void setAutoLaunchCarDock(ContentResolver cr, boolean status)
    {
        Settings.System.putInt(cr, AUTO_LAUNCH_CAR_DOCK, (status) ? 1 : 0);
    }

    public static boolean getAutoConnectBluetooth(ContentResolver cr)
    {
        int result = Settings.System.getInt(cr, AUTO_LAUNCH_BLUETOOTH, DEFAULT_AUTO_LAUNCH_BLUETOOTH);
        boolean value = (result == 1) ? true : false;
        return value;
    }

    public static void setAutoConnectBluetooth(ContentResolver cr, boolean status)
    {
        Settings.System.putInt(cr, AUTO_LAUNCH_BLUETOOTH, (status) ? 1 : 0);
    }

    public static String getDefaultPairedBluetoothDeviceAddress(ContentResolver cr)
    {
        String value = Settings.System.getString(cr, BLUETOOTH_ADDRESS);
        return value;
    }

    public static void setDefaultPairedBluetoothDeviceAddress(ContentResolver cr, String address)
    {
        Settings.System.putString(cr, BLUETOOTH_ADDRESS, address);
    }

    public static String getDefaultPairedBluetoothDeviceName(ContentResolver cr)
    {
        String value = Settings.System.getString(cr, BLUETOOTH_NAME);
        return value;
    }

    public static void setDefaultPairedBluetoothDeviceName(ContentResolver cr, String name)
    {
        Settings.System.putString(cr, BLUETOOTH_NAME, name);
    }
}
