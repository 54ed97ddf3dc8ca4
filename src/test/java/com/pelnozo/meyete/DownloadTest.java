/*
 * Runs downloads end to end: each test taps a button on a result row through AppHarness, takes the
 * service Intent the app started, and runs it on one ServiceDownloadCustom controller. The service
 * is therefore created once per test, and every start gets a rising start id counted in starts.
 * Outcomes are checked through the row's button and status texts, the notifications posted under
 * the item's uniqueId (1000 plus that id for video), files in the download folder,
 * DownloadDatabase and the two drawers.
 */
package com.pelnozo.meyete;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.RealResultReceiver.class)
public class DownloadTest {
    /**
     * Robolectric's ResultReceiver shadow runs onReceiveResult on the sending thread; this empty
     * one lets the real send() post to the receiver's handler, as on a device.
     */
    @Implements(ResultReceiver.class)
    public static class RealResultReceiver {
    }

    /**
     * Ids of the row buttons for the audio and video downloads.
     */
    private static final int MP3 = R.id.button_001, MP4 = R.id.button_002;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppHarness app;
    private ServiceController<ServiceDownloadCustom> service;
    /**
     * Counts startCommand calls; the retry test compares it with the expected number of attempts.
     */
    private int starts;

    private ResultsAdapter list() {
        return (ResultsAdapter) app.results().getAdapter();
    }

    private String button(int id) {
        return ((TextView) app.row(0).findViewById(id)).getText().toString();
    }

    private void click(int id) {
        app.row(0).findViewById(id).performClick();
    }

    private Intent next() {
        // Waits until the app has requested a service start, then removes that Intent, so the next
        // call sees only later starts.
        AppHarness.waitFor(() -> shadowOf(ctx).peekNextStartedService() != null);
        return shadowOf(ctx).getNextStartedService();
    }

    private void run(Intent i) {
        // The first Intent also creates the service. Later Intents reach the same instance and its
        // state, as repeated starts would on a device.
        if (service == null) service = Robolectric.buildService(ServiceDownloadCustom.class, i).create();
        service.withIntent(i).startCommand(0, ++starts);
    }

    private void search(String q) {
        // Sends a search Intent to the running activity, then waits until the first row's title
        // contains the query. Titles are lowercased for that check, so the query must be
        // lowercase.
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
        AppHarness.waitFor(() -> list().getItemCount() > 0 && list().getItem(0).title.toLowerCase().contains(q));
    }

    private Notification note(int id) {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String noteText(int id) {
        Notification n = note(id);
        // Returns null rather than the text "null" when no notification has that id, so waits can
        // detect a cleared notification.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String drawerTitle(int fragment, int position) {
        // Lays the drawer list out by hand, so view holders exist for the requested positions.
        RecyclerView r = (RecyclerView) app.activity.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.drawerList);
        r.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 600, 1200);
        return ((TextView) r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.drawer_title)).getText().toString();
    }

    private void setting(String key) {
        // commit writes synchronously, so the service reads the new value as soon as it runs.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, true).commit();
    }

    private File saved(VideoItem v, String ext) {
        return new File(MainActivity.getDownloadFolder(ctx), v.title + ext);
    }

    @Test
    public void mp3ButtonSavesTaggedFileListedInDatabaseAndMusicDrawer() throws Exception {
        // Resetting the server data also drops the cached database instance. The row inserted
        // below therefore goes into a fresh database, which the app then reads.
        AppHarness.server();
        File older = new File(MainActivity.getDownloadFolder(ctx), "older.mp3");
        assertTrue(older.createNewFile());
        DownloadDatabase.getInstance(ctx).insertVideo("olderSong00", older.getPath(), "Older", 0);
        app = AppHarness.start();
        // Set before the service runs, so the saved file gets the album image that is checked
        // below.
        setting("embed_thumbnail");
        final VideoItem v = list().getItem(0);
        click(MP3);
        Intent i = next();
        // Between the tap and the service run, the button shows the pending mark.
        assertEquals("…", button(MP3));
        run(i);
        AppHarness.waitFor(() -> "Download finished, tap to open".equals(noteText(v.uniqueId)));
        assertEquals("✔", button(MP3));
        File f = saved(v, ".mp3");
        ID3v2 tag = new Mp3File(f.getPath()).getId3v2Tag();
        assertEquals("Nova Reyes", tag.getArtist());
        assertEquals("Love Again (Official Music Video)", tag.getTitle());
        assertTrue(tag.getAlbumImage().length > 0);
        assertEquals(f.getPath(), DownloadDatabase.getInstance(ctx).getPath(v.videoId, 0));
        // The finished notification must open the saved file as MP3 audio.
        Intent open = shadowOf(note(v.uniqueId).contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(f), open.getData());
        assertEquals("audio/mpeg", open.getType());
        // The new download is listed first, followed by the row inserted before the app started.
        assertEquals(v.title, drawerTitle(R.id.fragment_drawer, 0));
        assertEquals("Older", drawerTitle(R.id.fragment_drawer, 1));
    }

    @Test
    public void mp4ButtonSavesVideoIntoVideoDrawerAndClearsNotification() throws Exception {
        app = AppHarness.start();
        setting("clear_notification");
        search("wide horizon");
        final VideoItem v = list().getItem(0);
        // Occupies the video's plain file name before the download starts.
        assertTrue(saved(v, ".mp4").createNewFile());
        click(MP4);
        run(next());
        // Waits until the video is recorded and its notification, posted under 1000 plus uniqueId,
        // has been removed because of the clear_notification setting.
        AppHarness.waitFor(() -> DownloadDatabase.getInstance(ctx).getPath(v.videoId, 1) != null && note(1000 + v.uniqueId) == null);
        assertTrue(app.server.requests.toString().contains("//edge.example.com/convert"));
        // The name is taken, so the video gets a numbered name with its own extension.
        assertEquals(20000, saved(v, " (1).mp4").length());
        assertEquals("✔", button(MP4));
        assertEquals(v.title, drawerTitle(R.id.fragment_drawer_right, 0));
    }

    @Test
    public void pressingADownloadInProgressCancelsItAndDeletesThePartialFile() throws Exception {
        app = AppHarness.start();
        // The latch is handed to the server so that the download is still running when the test
        // taps the button again.
        CountDownLatch hold = new CountDownLatch(1);
        app.server.hold = hold;
        try {
            final VideoItem v = list().getItem(0);
            click(MP3);
            run(next());
            AppHarness.waitFor(() -> v.audioProgress > 0);
            assertEquals(v.audioProgress + "%", button(MP3));
            File partial = saved(v, ".mp3");
            assertTrue(partial.exists());
            // A second tap on a running download starts the service again, this time to cancel it.
            click(MP3);
            run(next());
            assertEquals("Cancelled", v.statusText);
            // The server is released only after the cancel, so the running download sees the
            // cancel and deletes its partial file.
            hold.countDown();
            AppHarness.waitFor(() -> !partial.exists() && note(v.uniqueId) == null);
        } finally {
            // Released again in finally, so a failed assertion never leaves the shared server
            // blocked for later tests.
            hold.countDown();
            app.server.hold = null;
        }
    }

    @Test
    public void downloadedButtonOpensTheFileOrOffersToDownloadItAgain() {
        app = AppHarness.start();
        click(MP3);
        run(next());
        final String videoId = list().getItem(0).videoId;
        AppHarness.waitFor(() -> DownloadDatabase.getInstance(ctx).getPath(videoId, 0) != null);
        File f = saved(list().getItem(0), ".mp3");
        final VideoItem before = list().getItem(0);
        // Switching lists produces new VideoItem objects. The ✔ on the fresh row therefore has to
        // come from the recorded download, not from the old item's state.
        shadowOf(app.activity).clickMenuItem(R.id.action_popular);
        AppHarness.waitFor(() -> list().getItemCount() > 0 && list().getItem(0) != before);
        assertEquals("✔", button(MP3));
        click(MP3);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("file://" + f.getPath(), view.getDataString());
        // Deleting the file while its database row stays makes the next tap offer to download
        // again.
        assertTrue(f.delete());
        click(MP3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The file is gone. Download it again?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(next());
        AppHarness.waitFor(() -> f.exists() && DownloadDatabase.getInstance(ctx).getPath(videoId, 0) != null);
    }

    @Test
    public void firstServerFailureTriesTheSecondWithANoticeUntilTicked() {
        app = AppHarness.start();
        search("second wind");
        click(MP3);
        // The toast appears before any service start, while the link is still being resolved on
        // the second server.
        assertEquals("The first server failed, trying the second one. This may be slow.", waitToast());
        next();
        assertTrue(app.server.requests.toString().contains("http://giga.example.com/convert"));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.layout_resource_012)).setChecked(true);
        // Ticking the box and confirming should keep the notice from showing on the next fallback.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowToast.reset();
        search("second wind");
        click(MP3);
        assertNotNull(waitToast());
        next();
        // No new dialog was created, and the old one stays hidden after the second fallback.
        assertEquals(notice, ShadowDialog.getLatestDialog());
        assertFalse(notice.isShowing());
    }

    private String waitToast() {
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void secondFailureDescribesTheErrorOnTheRowOrInAToastWhenPlaying() {
        app = AppHarness.start();
        search("rain sounds");
        final VideoItem v = list().getItem(0);
        click(MP3);
        // -1 is the state the item reaches once both servers have refused the link.
        AppHarness.waitFor(() -> v.audioState == -1);
        assertEquals("This video is too long to convert.", button(R.id.status));
        // Binds the play service, so the play button can reach the same resolve failure.
        shadowOf(ctx).setComponentNameAndServiceForBindService(new android.content.ComponentName(ctx, ServicePlayCustom.class),
                Robolectric.buildService(ServicePlayCustom.class).create().get().onBind(null));
        ShadowToast.reset();
        click(R.id.button_003);
        AppHarness.waitFor(() -> "This video is too long to convert.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed resolve for playback leaves the item in the not-playing state.
        assertEquals(0, v.playState);
    }

    @Test
    public void brokenDownloadIsRetriedUpToMaxRetriesThenFailsWithARetryNotification() throws Exception {
        app = AppHarness.start();
        search("broken signal");
        final VideoItem v = list().getItem(0);
        click(MP3);
        run(next());
        // Each failed attempt starts the service again. The loop runs those starts until the
        // failure notification appears instead of a new start.
        while (true) {
            AppHarness.waitFor(() -> shadowOf(ctx).peekNextStartedService() != null || "Download failed, tap to retry".equals(noteText(v.uniqueId)));
            if (shadowOf(ctx).peekNextStartedService() == null) break;
            run(next());
        }
        // Ten starts in all, counting the first one.
        assertEquals(10, starts);
        assertEquals("Download failed", button(R.id.status));
        assertEquals("⚠", button(MP3));
        assertFalse(saved(v, ".mp3").exists());
        // Sending the failure notification's intent must start the service again for the same
        // item.
        note(v.uniqueId).contentIntent.send();
        assertEquals(v, next().getSerializableExtra(ResourceStrings.getString(ctx, R.string.intent_extra_track)));
    }

    @Test
    public void noUsableDownloadFolderGivesTheNoSpaceText() throws Exception {
        app = AppHarness.start();
        final VideoItem v = list().getItem(0);
        click(MP3);
        Intent i = next();
        File full = ctx.getFilesDir();
        // Both folder names point at /proc, where new files cannot be created. External storage is
        // then redirected here, so no download folder can be used.
        Files.createSymbolicLink(new File(full, "Meyete").toPath(), Paths.get("/proc"));
        Files.createSymbolicLink(new File(full, "Music").toPath(), Paths.get("/proc"));
        ShadowEnvironment.setExternalStorageDirectory(full.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(full.toPath());
        // The Intent was taken before the redirection, so only the service sees the unusable
        // folders.
        run(i);
        AppHarness.waitFor(() -> v.audioState == -1);
        assertEquals("Not enough free space", v.statusText);
        assertEquals("Not enough free space", noteText(v.uniqueId));
    }
}
