/*
 * Robolectric tests that drive MainActivity through AppHarness and its stub server. The first test
 * checks the first tab's title and the 25 rows of the popular chart. It then waits for the first
 * row's duration before reading that row's text views. The second test makes the server fail the
 * first load, lets it succeed again, and fires the pull-to-refresh listener by hand until the list
 * fills.
 */
package com.pelnozo.meyete;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
                // -1 marks a duration not yet known, so this wait has to end before the row's
                // duration text is read.
                return adapter.getItem(0).durationMs != -1;
            }
        });
        TextView duration = (TextView) app.row(0).findViewById(R.id.duration);
        // Accepts minutes and seconds, or hours, minutes and seconds, e.g. 03:45 or 01:02:03; the
        // text itself is the failure message.
        assertTrue(duration.getText().toString(), duration.getText().toString().matches("\\d\\d:\\d\\d(:\\d\\d)?"));
        assertEquals(adapter.getItem(0).title, ((TextView) app.row(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("MP3", ((TextView) app.row(0).findViewById(R.id.button_001)).getText().toString());
    }

    @Test
    public void firstLoadFailsThenPullToRefreshLoadsTheList() throws Exception {
        app = new AppHarness();
        app.server = AppHarness.server();
        // Failing is set before the activity is built, so the very first load meets the error.
        app.server.failing = true;
        // Storage is granted before the activity exists, so the start does not wait on a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.activity.findViewById(R.id.swipe_container);
        // The wait ends once the failed load has left the spinner off with swiping still enabled.
        AppHarness.waitFor(() -> swipe.isEnabled() && !swipe.isRefreshing());
        assertEquals(0, app.results().getAdapter().getItemCount());
        app.server.failing = false;
        // SwipeRefreshLayout offers no getter for its refresh listener, so the private mListener
        // field is read by reflection and onRefresh is called as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHarness.waitFor(() -> app.results().getAdapter().getItemCount() == 25);
    }
}
