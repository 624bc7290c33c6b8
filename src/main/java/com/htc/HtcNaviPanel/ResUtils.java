/*
 * Static styling hook the grid adapter calls on each icon view.
 */
package com.htc.HtcNaviPanel;

import android.content.Context;
import android.view.View;

public class ResUtils {
	public static void setItemBackground(Context context, View view) {
	}
}
