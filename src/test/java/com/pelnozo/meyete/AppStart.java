/*
 * Launches the app through AppHarness and waits until the first result's durationMs is no longer
 * -1. It then lays the window out at 720x1280, prints the first tab's title and the texts and
 * button labels of each row, and saves a PNG of the drawn window.
 */
package com.pelnozo.meyete;

import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: runs MainActivity against the stand-in server, prints what its first screen shows and
 * writes target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        final AppHarness app = AppHarness.start();
        final ResultsAdapter adapter = (ResultsAdapter) app.results().getAdapter();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting on durationMs makes the printed rows and the picture show loaded
                // durations.
                return adapter.getItem(0).durationMs != -1;
            }
        });
        // The fixed pause gives other background work time to finish. The always-true wait that
        // follows idles the main looper once, so results posted during the pause are applied
        // before drawing.
        Thread.sleep(1500);
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        View decor = app.activity.getWindow().getDecorView();
        // Lays out the whole window at the bitmap's size, so the list creates its row views and
        // the drawing fills exactly the 720x1280 bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        System.out.println("Tab: " + ((TabLayout) app.activity.findViewById(R.id.tabLayout_lay)).getTabAt(0).getText());
        RecyclerView list = app.results();
        // Only rows that the layout created as child views are printed, not every item in the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.textView) + " | " + text(row, R.id.textView2) + " | " + text(row, R.id.duration)
                    + " | [" + text(row, R.id.button_003) + "] [" + text(row, R.id.button_001) + "] [" + text(row, R.id.button_002) + "] [" + text(row, R.id.button_004) + "]");
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The relative path resolves against the working directory. The target folder must already
        // exist, or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static String text(View row, int id) {
        // Throws if the row has no view with this id or that view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
