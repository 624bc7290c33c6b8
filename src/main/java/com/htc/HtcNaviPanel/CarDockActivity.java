/*
 * A launch-only activity: on creation it asks the UI mode service to enter car mode and open car
 * home, then finishes at once so nothing stays on screen.
 */
package com.htc.HtcNaviPanel;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;

public class CarDockActivity extends Activity
{

    private static final String TAG = "CarDockActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* inform UiModeManagerService to enable Car Mode */
        UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        uiMode.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);

        /* call finish() to destroy this activity */
        finish();
    }
}
