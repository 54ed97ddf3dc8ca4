/*
 * Robolectric tests of what MainActivity does on start: the update check (plain notice, forced
 * direct update, the later path), the follow and rating dialogs, ad fall-back banners, a moved
 * package, settings backup and restore, the storage request and the low-space notice, plus
 * SettingsImporter on bad input. Each test sets up a StubServer, preferences, permissions or
 * files, then launches through start(). The helpers at the end wait on dialogs, started activities
 * and the view tree, and drain the main looper after clicks.
 */
package com.pelnozo.meyete;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelnozo.meyete.stub.StubServer;
import com.startapp.android.publish.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * The permission pair that is granted, denied or reported; its order matches the two-entry
     * result arrays passed to onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private AppHarness app;
    /**
     * Banner children removed from the ad row since the last waitBanners call; the hierarchy
     * listener set there writes it.
     */
    private int banners;

    @Test
    public void noUpdateRunsAdFallbacksAndKeepsDialogChoices() throws Exception {
        // This test expects the follow and rating dialogs at a launch count of 39.
        prefs.edit().putInt("launch_count", 39).apply();
        app = start(AppHarness.server(), true);
        // ShadowDialog keeps shown dialogs in the order they appeared, which the indexes 0 and 1
        // below rely on.
        AppHarness.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // The update check sends the package and version 1, which the forced tests' minimum of 2
        // lies above.
        assertTrue(app.server.requests.contains("http://update.example.com/info?package=com.pelnozo.meyete&version=1"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shows(decor(shown.get(0)), "Follow us"));
        assertTrue(shows(decor(shown.get(1)), "Do you like the app?"));
        click((AlertDialog) shown.get(0), BUTTON_POSITIVE);
        // The follow dialog's positive button starts an activity whose data is the app's social
        // page.
        assertEquals("http://twitter.com/meyeteapp", started().getDataString());
        ((CheckBox) shown.get(1).findViewById(R.id.layout_resource_012)).setChecked(true);
        click((AlertDialog) shown.get(1), BUTTON_NEGATIVE);
        // No first banner ad: the fall-back banner comes, gets none, leaves; the ad-blocker notice follows
        // (and retries stop) only where /etc/hosts lists the ad host, which a test can't write.
        boolean listed = new String(Files.readAllBytes(Paths.get("/etc/hosts"))).contains("admob");
        // Counts fall-back banners that left the ad row: one where the hosts file lists the ad
        // host, two otherwise.
        waitBanners(listed ? 1 : 2);
        assertEquals(listed, shows(app.activity.findViewById(R.id.advertisement_layout), "Why?"));
        // A closed screen loads no more banners.
        app.controller.pause().stop().destroy();
        // A count of 0 is met at once, so this call only resets the counter and hooks the
        // listener; after that, 45 s of clock must remove no banner.
        waitBanners(0);
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals(0, banners);
        prefs.edit().putInt("launch_count", 79).apply();
        app.launch();
        waitBanners(1);
        // Still only the first two dialogs after the relaunch at 79, so the earlier choices were
        // kept.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateNoticeOpensStorePage() {
        StubServer s = AppHarness.server();
        s.latestVersion = 2;
        app = start(s, true);
        // On the update notice, the positive button dismisses and the neutral one leads to the
        // store.
        AlertDialog d = dialog("A new version of the app is out.");
        assertEquals("Dismiss", d.getButton(BUTTON_POSITIVE).getText().toString());
        click(d, BUTTON_NEUTRAL);
        // The neutral button starts the store page for this package.
        assertEquals("market://details?id=com.pelnozo.meyete", started().getDataString());
    }

    @Test
    public void forcedDirectUpdateDownloadsAndOpensInstaller() {
        // forced() puts latest and minimum at 2 with direct download, above the version 1 the app
        // reports.
        app = start(forced(), true);
        AlertDialog d = dialog("This version is no longer supported. Please update the app.");
        assertEquals("Later", d.getButton(BUTTON_NEGATIVE).getText().toString());
        assertEquals("Follow", d.getButton(BUTTON_NEUTRAL).getText().toString());
        // Positive starts the direct download: a ProgressDialog shows, then the installer intent
        // for the saved file follows.
        click(d, BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved package file must hold exactly 30000 bytes.
        assertEquals(30000, new File(install.getData().getPath()).length());
        // After handing off to the installer, the activity finishes itself.
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void laterSendsPlaysToDelayServerAndItsFailureOffersUpdateAgain() {
        app = start(forced(), true);
        click(dialog("This version is no longer supported. Please update the app."), BUTTON_NEGATIVE);
        // Past this warning the old version keeps running, so play and search still work below.
        click(dialog("Plays and downloads may fail with this version."), BUTTON_POSITIVE);
        // Play still plays: the link is asked of the delay server for playback.
        shadowOf(ctx).setComponentNameAndServiceForBindService(new android.content.ComponentName(ctx, ServicePlayCustom.class),
                Robolectric.buildService(ServicePlayCustom.class).create().get().onBind(null));
        app.row(0).findViewById(R.id.button_003).performClick();
        Intent[] next = new Intent[1];
        // Intents without extras are popped and skipped until one with extras arrives; the
        // one-element array carries it out of the lambda.
        AppHarness.waitFor(() -> (next[0] = shadowOf(ctx).getNextStartedService()) != null && next[0].getExtras() != null);
        assertEquals(ServicePlayCustom.class.getName(), next[0].getComponent().getClassName());
        // A search intent is sent to the running activity, and the server answers this query with
        // a single result.
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rain sounds"));
        AppHarness.waitFor(() -> app.results().getAdapter().getItemCount() == 1);
        // button_001 is the MP3 button; under the old version its request fails and the update
        // offer comes back.
        app.row(0).findViewById(R.id.button_001).performClick();
        AlertDialog again = dialog("This failed with the old version. Update now?");
        // By now the delay server has had two requests, one from the play and one from the MP3
        // tap.
        assertEquals(2, app.server.requests.stream().filter(u -> u.startsWith("http://delay.example.com/")).count());
        // The update file can't be written, so the download fails.
        new File(ctx.getExternalCacheDir(), "update.apk/x").mkdirs();
        click(again, BUTTON_POSITIVE);
        // With the download failed, the update link is opened as a started activity instead.
        assertEquals("http://update.example.com/download", started().getDataString());
    }

    @Test
    public void movedAppOpensTheOtherPackageNowAndOnNextStart() {
        String other = "com.example.moved";
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        // An installed package with a launcher activity lets the app resolve a launch intent for
        // it.
        pm.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = other;
        launcher.activityInfo.name = other + ".Main";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other), launcher);
        StubServer s = AppHarness.server();
        // The server reports the other package; the test expects the app to start it and finish.
        s.packageName = other;
        app = start(s, true);
        AppHarness.waitFor(() -> app.activity.isFinishing());
        assertEquals(other, started().getComponent().getPackageName());
        assertEquals(other, prefs.getString("moved_package", null));
        // Only create() runs: the stored name alone makes this next start finish and open the
        // other package.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(next.isFinishing());
        assertEquals(other, shadowOf(next).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void updateDialogBacksUpAndFirstGrantedStartRestores() throws Exception {
        StubServer s = AppHarness.server();
        s.latestVersion = 2;
        // Files go into the app's download folder, where the backup and the restore both look.
        File dir = MainActivity.getDownloadFolder(ctx);
        File song = new File(dir, "song.mp3"), clip = new File(dir, "clip.mp4");
        assertTrue(song.createNewFile() && clip.createNewFile());
        DownloadDatabase db = DownloadDatabase.getInstance(ctx);
        // Three rows: a song and a clip whose files exist, and one whose file never does; after
        // restore each drawer holds one row, so the missing one is dropped.
        db.insertVideo("aB3dE5gH7jK", song.getPath(), "Song", 0);
        db.insertVideo("Qw9eR2tY4uI", dir + "/gone.mp3", "Gone", 0);
        db.insertVideo("Zx8cV6bN1mL", clip.getPath(), "Clip", 1);
        // A marker setting that has to come back after the clear below.
        prefs.edit().putBoolean("kept", true).apply();
        app = start(s, true);
        dialog("A new version of the app is out.");
        // This toast confirms the backup written once the update dialog is up.
        AppHarness.waitFor(() -> "Settings saved to the download folder".equals(ShadowToast.getTextOfLatestToast()));

        // A new install on the same storage, storage not granted yet.
        prefs.edit().clear().commit();
        db.getWritableDatabase().delete("downloads", null, null);
        // Back to version 1, so this launch shows no update notice.
        s.latestVersion = 1;
        shadowOf(ctx).denyPermissions(STORAGE);
        app.launch();
        // Without storage nothing is restored yet, so the left drawer is empty.
        assertEquals(0, drawer(R.id.fragment_drawer).getItemCount());
        shadowOf(ctx).grantPermissions(STORAGE);
        // 133 is the code the activity asks with (see the refused test); 0 is PERMISSION_GRANTED
        // for both entries.
        app.activity.onRequestPermissionsResult(133, STORAGE, new int[]{0, 0});
        AppHarness.waitFor(() -> "Settings and downloads restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, drawer(R.id.fragment_drawer).getItemCount());
        assertEquals(1, drawer(R.id.fragment_drawer_right).getItemCount());
        // The restore brings back kept and also sets settings_imported.
        assertTrue(prefs.getBoolean("kept", false) && prefs.getBoolean("settings_imported", false));
    }

    @Test
    public void refusedStorageIsExplainedAndAskedAgain() {
        // Storage is not granted, so the start requests it.
        app = start(AppHarness.server(), false);
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(133, first.requestCode);
        // -1 is PERMISSION_DENIED for both entries, which brings up the explaining dialog.
        app.activity.onRequestPermissionsResult(133, first.requestedPermissions, new int[]{-1, -1});
        click(dialog("Downloads are saved to the storage. Please allow the app to use it."), BUTTON_POSITIVE);
        // A different request object from the first shows the permission was asked again.
        assertNotSame(first, shadowOf(app.activity).getLastRequestedPermission());
    }

    /** The system reports 50 MB free in the music folder. */
    @Implements(Environment.class)
    public static class LowSpace extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // An anonymous File keeps the real path but overrides getFreeSpace.
            return new File(Environment.getExternalStorageDirectory(), type) {
                public long getFreeSpace() {
                    // 50L << 20 is 52,428,800 bytes, which the test expects shown as 52 MB, i.e.
                    // in millions of bytes.
                    return 50L << 20;
                }
            };
        }
    }

    @Test
    @Config(shadows = LowSpace.class)
    public void lowFreeSpaceShowsSnackbarWithFreeSize() throws Exception {
        // A file takes the download folder's name, so the app falls back to the music folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Meyete").createNewFile());
        app = start(AppHarness.server(), true);
        // An earlier test's snack bar may still be current: it has to slide out before this one shows.
        AppHarness.waitFor(() -> {
            // Each poll runs 100 ms of main-looper time so snack bar animations move on between
            // checks.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shows(app.activity.getWindow().getDecorView(), "Little free space left: 52 MB");
        });
    }

    @Test
    public void importerChangesNothingWhenFileIsMissingOrBroken() throws Exception {
        File file = new File(MainActivity.getDownloadFolder(ctx), "meyete_settings.json");
        // The settings file must not exist for the first run.
        assertFalse(file.exists());
        // A missing file gives the start callback but no finish callback.
        assertFalse(runImport());
        // A comment line and a tracks array that is never closed make the file broken.
        Files.write(file.toPath(), "// backup\n{\"settings\":{\"kept\":true},\"tracks\":[".getBytes());
        assertFalse(runImport());
        // Neither run wrote any setting, not even the imported marker.
        assertFalse(prefs.contains("kept") || prefs.contains("settings_imported"));
    }

    /**
     * Runs importSettings and reports whether onImportFinished ran; onImportStarted must run in
     * either case.
     */
    private boolean runImport() throws Exception {
        boolean[] calls = new boolean[2];
        // Threads alive before the call; any thread started during it is joined below for up to 5
        // s, so the callbacks have run before the flags are read.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new SettingsImporter(ctx, new SettingsImporter.ImportListener() {
            public void onImportStarted() {
                calls[0] = true;
            }

            public void onImportFinished() {
                calls[1] = true;
            }
        }).importSettings();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5000);
        assertTrue(calls[0]);
        return calls[1];
    }

    private static StubServer forced() {
        StubServer s = AppHarness.server();
        // Latest and minimum are both 2, above the app's 1, and direct is set; this is the setup
        // for the forced update tests.
        s.latestVersion = s.minimumVersion = 2;
        s.direct = true;
        return s;
    }

    /** AppHarness.start in its parts, with storage granted or not. */
    private AppHarness start(StubServer server, boolean granted) {
        AppHarness h = new AppHarness();
        h.server = server;
        // Granting before launch avoids a start-up permission request; refusedStorage passes false
        // to get one.
        if (granted) shadowOf(ctx).grantPermissions(STORAGE);
        h.launch();
        return h;
    }

    private VideoListAdapter drawer(int id) {
        // Each drawer is a NavigationDrawerFragment found by its fragment id; its adapter holds
        // the restored downloads.
        return ((NavigationDrawerFragment) app.activity.getSupportFragmentManager().findFragmentById(id)).getAdapter();
    }

    /** Counts fall-back banners leaving the ad row while the clock moves on in 15 s steps. */
    private void waitBanners(int count) {
        // Reset for each count; the listener below replaces any earlier one on the current
        // activity's ad row.
        banners = 0;
        ((ViewGroup) app.activity.findViewById(R.id.advertisement_layout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View p, View c) {}

            public void onChildViewRemoved(View p, View c) {
                // Only Banner views count; other children leaving the row are ignored.
                if (c instanceof Banner) banners++;
            }
        });
        AppHarness.waitFor(() -> {
            // Each poll moves the main looper's clock 15 s so timed banner reloads can run.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            return banners >= count;
        });
    }

    private static AlertDialog dialog(String text) {
        // Waits until the latest dialog is showing and holds the exact text somewhere in its
        // window.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(decor(ShadowDialog.getLatestDialog()), text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View decor(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Draining the main looper lets the click's handlers, and anything they post, run before
        // the next check.
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity pops from a queue, so each call returns a later start.
        AppHarness.waitFor(() -> (next[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static boolean shows(View v, String text) {
        // A depth-first search for a TextView whose whole text equals the string, e.g. "Why?"
        // matches only a view reading exactly Why?; a leaf that is not a match gives false.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
