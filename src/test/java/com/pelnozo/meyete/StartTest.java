package com.pelnozo.meyete;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness app;

    @Test
    public void startListsThePopularChartWithDurations() {
        app = AppHarness.start();
        TabLayout tabs = (TabLayout) app.activity.findViewById(R.id.tabLayout_lay);
        assertEquals("Popular today", tabs.getTabAt(0).getText().toString());
        final ResultsAdapter adapter = (ResultsAdapter) app.results().getAdapter();
        assertEquals(25, adapter.getItemCount());
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItem(0).durationMs != -1;
            }
        });
        TextView duration = (TextView) app.row(0).findViewById(R.id.duration);
        assertTrue(duration.getText().toString(), duration.getText().toString().matches("\\d\\d:\\d\\d(:\\d\\d)?"));
        assertEquals(adapter.getItem(0).title, ((TextView) app.row(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("MP3", ((TextView) app.row(0).findViewById(R.id.button_001)).getText().toString());
    }
}
