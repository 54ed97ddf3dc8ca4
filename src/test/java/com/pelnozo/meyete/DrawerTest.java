/*
 * Robolectric tests of the side drawers that list saved downloads: audio entries (type 0) fill the
 * start drawer and video entries (type 1) fill the end drawer. Each test seeds the download
 * database and empty files through launch, opens a drawer from the options menu, then reads or
 * taps rows of the drawer's RecyclerView. No frame is drawn, so settle advances the main looper
 * and calls computeScroll to finish a drawer slide. For the same reason, row lays the list out by
 * hand before it looks up a view holder.
 */
package com.pelnozo.meyete;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Shared application context; permissions, the download folder and the database all go through
     * it.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppHarness app;

    /** Starts the app with the given downloads (videoId, title, type) already in the database, oldest first. */
    private void launch(Object... rows) throws Exception {
        app = new AppHarness();
        app.server = AppHarness.server();
        // Both storage permissions are granted up front, before any file is created in the
        // download folder.
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Rows are read in strides of three. For "v1","Older",0,"v2","Newer",0 this inserts v1 and
        // then v2, so v2 is the newer entry and the drawer must list it first.
        for (int i = 0; i < rows.length; i += 3) {
            // The stored path is that of a real empty file, so a later removal or viewer intent
            // has something on disk to act on.
            DownloadDatabase.getInstance(ctx).insertVideo((String) rows[i], file(rows[i]).getPath(), (String) rows[i + 1], (Integer) rows[i + 2]);
        }
        app.launch();
    }

    private File file(Object id) throws Exception {
        // The name always ends in .mp3, whatever the entry's type. Calling this again for the same
        // id returns the same path and leaves the existing file in place.
        File f = new File(MainActivity.getDownloadFolder(ctx), id + ".mp3");
        f.createNewFile();
        return f;
    }

    private void menu(int id) {
        app.activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Runs the drawer's slide as drawn frames would (no frame is drawn here). */
    private void settle() {
        // Four rounds of 300 ms give the drawer 1200 ms of looper time. Calling computeScroll
        // after each round steps the slide that drawing would normally advance.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            layout().computeScroll();
        }
    }

    private DrawerLayout layout() {
        return (DrawerLayout) app.activity.findViewById(R.id.drawer_lay_out);
    }

    private boolean open(int gravity) {
        return layout().isDrawerOpen(gravity);
    }

    private View drawer(int fragmentId) {
        return app.activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private View row(int fragmentId, int i) {
        // Pending main-thread work runs first, so the adapter holds the current entries.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) drawer(fragmentId).findViewById(R.id.drawerList);
        // Without this fixed 840 by 1920 measure and layout the list binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 840, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String title(int fragmentId, int i) {
        return ((TextView) row(fragmentId, i).findViewById(R.id.drawer_title)).getText().toString();
    }

    private int count(int fragmentId) {
        // Reads the adapter's item count, so unlike row it needs no layout.
        return ((RecyclerView) drawer(fragmentId).findViewById(R.id.drawerList)).getAdapter().getItemCount();
    }

    private void tap(View v) {
        v.performClick();
        // Idling after the click lets work posted by the click handler finish before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawersListDownloadsNewestFirstShowEmptyTextAndCloseOnBack() throws Exception {
        launch("v1", "Older", 0, "v2", "Newer", 0);
        menu(R.id.action_music);
        assertTrue(open(GravityCompat.START));
        assertEquals(2, count(R.id.fragment_drawer));
        assertEquals("Newer", title(R.id.fragment_drawer, 0));
        assertEquals("Older", title(R.id.fragment_drawer, 1));
        // With entries present the empty text stays hidden; the end drawer below checks the
        // opposite case.
        assertEquals(View.GONE, drawer(R.id.fragment_drawer).findViewById(R.id.emptyView).getVisibility());
        // Back first closes the open drawer instead of finishing the activity.
        app.activity.onBackPressed();
        settle();
        assertFalse(open(GravityCompat.START));
        assertFalse(app.activity.isFinishing());

        menu(R.id.action_video);
        assertTrue(open(GravityCompat.END));
        assertEquals(0, count(R.id.fragment_drawer_right));
        TextView empty = (TextView) drawer(R.id.fragment_drawer_right).findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No videos downloaded yet", empty.getText().toString());
        app.activity.onBackPressed();
        settle();
        assertFalse(open(GravityCompat.END));
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void tappingADownloadPlaysItAndTapOrStopButtonStopsIt() throws Exception {
        // Every data source reports a 10000 ms duration, so the shadow player can prepare any
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        launch("v1", "My Song", 0);
        // The service is created here and its binder registered, so the activity's bind reaches
        // this instance and commands can be delivered by hand.
        ServiceController<ServicePlayCustom> service = Robolectric.buildService(ServicePlayCustom.class).create();
        shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, ServicePlayCustom.class), service.get().onBind(null));
        View bar = app.activity.findViewById(R.id.player_lay);
        menu(R.id.action_music);
        // Two rounds check that a track can be played again after a stop. The first round ends
        // playback by tapping the row again, the second by the bar's stop button.
        for (int round = 0; round < 2; round++) {
            tap(row(R.id.fragment_drawer, 0));
            Intent play;
            // Started-service intents without a trackfile extra are skipped until the play request
            // appears.
            do play = shadowOf(ctx).getNextStartedService(); while (!play.hasExtra("trackfile"));
            assertEquals(file("v1").getPath(), ((TrackFile) play.getSerializableExtra("trackfile")).path);
            // Start ids 1 and 2 keep each round's command distinct.
            service.withIntent(play).startCommand(0, round + 1);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals("My Song", ((TextView) bar.findViewById(R.id.title_player_control)).getText().toString());
            // The row of the track being played is marked selected while it plays.
            assertTrue(row(R.id.fragment_drawer, 0).isSelected());
            tap(round == 0 ? row(R.id.fragment_drawer, 0) : bar.findViewById(R.id.buttonStop));
            assertNull(service.get().mediaPlayer);
            assertEquals(View.GONE, bar.getVisibility());
            assertFalse(row(R.id.fragment_drawer, 0).isSelected());
        }
    }

    @Test
    public void removingADownloadDeletesItsFileAndRowAndResetsTheResultButton() throws Exception {
        launch("aB3dE5gH7jK", "Nova Reyes - Love Again (Official Music Video)", 0);
        // The first button of the results row shows a tick because this video is in the database;
        // after removal it must return to the MP3 label.
        TextView mp3 = (TextView) app.row(0).findViewById(R.id.button_001);
        assertEquals("✔", mp3.getText().toString());
        menu(R.id.action_music);
        tap(row(R.id.fragment_drawer, 0).findViewById(R.id.drawer_remove));
        assertFalse(new File(MainActivity.getDownloadFolder(ctx), "aB3dE5gH7jK.mp3").exists());
        assertFalse(DownloadDatabase.getInstance(ctx).hasVideo("aB3dE5gH7jK", 0));
        assertEquals(0, count(R.id.fragment_drawer));
        assertEquals("MP3", ((TextView) app.row(0).findViewById(R.id.button_001)).getText().toString());
    }

    @Test
    public void aVideoEntryOpensItsFileInAViewer() throws Exception {
        launch("v9", "A Clip", 1);
        menu(R.id.action_video);
        tap(row(R.id.fragment_drawer_right, 0));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + file("v9").getPath(), view.getDataString());
        assertEquals("video/mp4", view.getType());
    }
}
