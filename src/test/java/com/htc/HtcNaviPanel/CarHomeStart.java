/*
 * Runs as a JUnit test but asserts nothing: it only prints and saves, so it passes unless a step
 * throws.
 */
package com.htc.HtcNaviPanel;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as a phone would: the launcher opens CarDockActivity, which turns
 * car mode on; the system then opens the car home, HtcNaviPanel, with the car-dock intent.
 * Prints the cells the panel shows and writes its screen to target/car-home.png.
 * Run: mvn -q test -Dtest=CarHomeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarHomeStart {

    @Test
    public void start() throws Exception {
        // setup() takes CarDockActivity from create to resume, which is where car mode is turned
        // on before the activity finishes.
        Robolectric.buildActivity(CarDockActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        System.out.println("car mode: " + (uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR));

        Intent carHome = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        HtcNaviPanel panel = Robolectric.buildActivity(HtcNaviPanel.class, carHome).setup().get();

        // Only cells the GridView has laid out as child views are counted and printed.
        GridView grid = (GridView) panel.findViewById(R.id.myGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.ItemText);
            System.out.println("cell " + i + ": " + name.getText());
        }

        View screen = panel.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws IllegalArgumentException if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode on the class lets draw produce real pixels in the bitmap.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/car-home.png");
        // FileOutputStream throws FileNotFoundException if the target directory does not exist;
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath());
    }
}
