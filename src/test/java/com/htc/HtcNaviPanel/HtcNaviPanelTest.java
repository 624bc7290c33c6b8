package com.htc.HtcNaviPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcNaviPanelTest {

    private static Intent carDockIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
    }

    @Test
    public void carDockLaunchShowsSixCellsAndStartsService() {
        HtcNaviPanel panel = Robolectric.buildActivity(HtcNaviPanel.class, carDockIntent()).setup().get();

        GridView grid = (GridView) panel.findViewById(R.id.myGrid);
        String[] names = panel.getResources().getStringArray(R.array.app_name);
        TypedArray icons = panel.getResources().obtainTypedArray(R.array.app_icon_drawables);
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.ItemText);
            ImageView icon = (ImageView) grid.getChildAt(i).findViewById(R.id.ItemImage);
            assertEquals(names[i], text.getText().toString());
            assertEquals(icons.getResourceId(i, 0), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        Intent service = shadowOf(panel).getNextStartedService();
        assertEquals(CarDockService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void launchWithoutCarDockCategoryStartsNoService() {
        HtcNaviPanel panel = Robolectric.buildActivity(HtcNaviPanel.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        assertNull(shadowOf(panel).getNextStartedService());
    }
}
