/*
 * Robolectric unit tests of small rules: duration parsing and formatting, the download database,
 * how the download handler routes result codes to its callback, and URL encoding. The callback is
 * a dynamic proxy that records each call's method name and arguments. The tests can then compare
 * whole call sequences as strings.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseDurationReadsEachUnitPresent() {
        DetailsTask task = new DetailsTask(null, context);
        // Each unit present adds its part: PT4M13S is 4 × 60000 + 13 × 1000 = 253000 ms, and
        // PT1H5S, with no minutes, is 3600000 + 5000 = 3605000.
        assertEquals(253000, task.parseDuration("PT4M13S"));
        assertEquals(3725000, task.parseDuration("PT1H2M5S"));
        assertEquals(7200000, task.parseDuration("PT2H"));
        assertEquals(3605000, task.parseDuration("PT1H5S"));
    }

    @Test
    public void formatDurationShowsHoursFromOneHour() {
        VideoItem item = new VideoItem(context, "t", "c", null, null, "v", false, false);
        // A new item has no duration yet and shows the placeholder.
        assertEquals("--:--", item.formatDuration(context));
        item.durationMs = 253000;
        assertEquals("04:13", item.formatDuration(context));
        item.durationMs = 3725000;
        // From one hour on an hours field appears: 3725000 ms is 1 h 2 min 5 s, giving 01:02:05,
        // while 253000 ms stays as 04:13.
        assertEquals("01:02:05", item.formatDuration(context));
    }

    @Test
    public void downloadDatabaseKeepsEntriesPerTypeNewestFirst() {
        AppHarness.server();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        db.insertVideo("a", "/m/a.mp3", "A", 0);
        db.insertVideo("b", "/m/b.mp3", "B", 0);
        // The same id under type 1 is an entry separate from its type 0 entry.
        db.insertVideo("a", "/m/a.mp4", "A", 1);
        assertTrue(db.hasVideo("a", 1));
        assertFalse(db.hasVideo("b", 1));
        assertEquals("/m/a.mp4", db.getPath("a", 1));
        List<TrackFile> audio = db.getAllItems(0);
        assertEquals(2, audio.size());
        // b was inserted after a, so it is listed first.
        assertEquals("B /m/b.mp3 b", audio.get(0).title + " " + audio.get(0).path + " " + audio.get(0).videoId);
        assertEquals("a", audio.get(1).videoId);
        // Deleting the type 0 entry leaves the type 1 entry of the same id in place.
        assertTrue(db.deleteVideo("a", 0));
        assertFalse(db.hasVideo("a", 0));
        assertNull(db.getPath("a", 0));
        assertTrue(db.hasVideo("a", 1));
        assertEquals(1, db.getAllItems(0).size());
    }

    private final List<String> calls = new ArrayList<>();
    private final HandlerDownloadCustom receiver = new HandlerDownloadCustom(null,
            (HandlerDownloadCustom.DownloadCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{HandlerDownloadCustom.DownloadCallback.class}, (p, m, a) -> {
                        // Callbacks without arguments get a null array and are recorded by name
                        // alone, as with onPlaybackError.
                        calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                        return null;
                    }), context);

    @Test
    public void resultCodesReachTheirCallbacks() {
        File file = new File("/m/a.mp3");
        Bundle b = new Bundle();
        b.putInt("id", 7);
        b.putInt("progress", 100);
        b.putInt("download_type", 1);
        b.putSerializable("file", file);
        // One bundle carries every key any callback reads, so each code can be sent with it.
        b.putBoolean("nospace", true);
        b.putString("title", "T");
        b.putBoolean("isnetwork", true);
        b.putString("video_id", "v");
        for (int code : new int[]{8366, 8377, 8202, 8203, 8333, 8344, 8322, 8204, 8200, 8201, 8273, 8274, 8271, 8270, 8999}) {
            receiver.send(code, b);
        }
        // The expected calls are in sending order. Fifteen codes give fourteen entries, so one of
        // the codes reaches no callback.
        assertEquals(Arrays.asList("onDownloadResumed[7, 1]", "onDownloadCancelled[7, 1]",
                "onBufferingUpdated[7, 100]", "onPlaybackProgressed[7, 100]", "onDownloadFailed[7, true, 1]",
                "onDownloadFinished[7, 100, " + file + ", 1]", "onDownloadRetrying[7, 1]", "onPlaybackError",
                "onPlaybackStopped[7]", "onPlaybackStarted[7, T, true]", "onVideoProgress[v, 100]",
                "onVideoFileMissing[v, T]", "onVideoStarted[v, T, true]", "onVideoRemoved[v]"), calls);
    }

    @Test
    public void finishedPassesTheFileOnlyAtHundredAndFailedDefaultsToSpace() {
        Bundle b = new Bundle();
        b.putInt("id", 7);
        b.putSerializable("file", new File("/m/a.mp3"));
        receiver.send(8344, b);
        receiver.send(8333, b);
        b.putInt("progress", 50);
        receiver.send(8344, b);
        // Only two of the three sends produce a call. Keys never put read as false and 0, and the
        // finish call at progress 50 carries a null file.
        assertEquals(Arrays.asList("onDownloadFailed[7, false, 0]", "onDownloadFinished[7, 50, null, 0]"), calls);
    }

    @Test
    public void encodeUrlKeepsTheCharactersJavascriptLeaves() {
        // Space becomes %20 and & : / ? = are escaped, while ! ' ( ) ~ * stay literal, as
        // JavaScript's encodeURIComponent leaves them.
        assertEquals("http%3A%2F%2Fx.com%2Fw%3Fv%3Da%20b!'()~*%26",
                UrlEncoder.encodeUrl("http://x.com/w?v=a b!'()~*&", context));
    }
}
