/*
 * Robolectric tests of TrackTagger and of ServiceDownloadCustom's file naming. tag() copies an MP3
 * from the server into the files folder, runs writeTags with a VideoItem of the given title, and
 * reads the ID3v2 tag back with mp3agic. One test feeds a non-MP3 file and expects it back byte
 * for byte. The naming test calls resolveOutputFile before and after creating the first file.
 */
package com.pelnozo.meyete;

import android.app.Application;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaggerTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private VideoItem item(String title) {
        // Only the title varies; the other constructor arguments are the same in every test.
        return new VideoItem(ctx, title, "c", null, null, "id", false, false);
    }

    private ID3v2 tag(String title) throws Exception {
        // The server is set up before the media URL below is opened.
        AppHarness.server();
        File f = new File(ctx.getFilesDir(), "t.mp3");
        try (InputStream in = new URL("http://media.example.com/media/aB3dE5gH7jK.mp3").openStream()) {
            // REPLACE_EXISTING lets each call overwrite t.mp3.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new TrackTagger(item(title), f, ctx, false).writeTags();
        return new Mp3File(f.getPath()).getId3v2Tag();
    }

    @Test
    public void titleWithoutExactlyOneDashIsTheWholeTitleWithNoArtist() throws Exception {
        // With two " - " separators, the whole text is expected as the title and no artist.
        ID3v2 two = tag("Orchid Lane - Midnight - Live Session");
        assertEquals("Orchid Lane - Midnight - Live Session", two.getTitle());
        assertTrue(two.getArtist() == null || two.getArtist().isEmpty());
    }

    @Test
    public void failedTaggingPutsTheFileBackUnchanged() throws Exception {
        File f = new File(ctx.getFilesDir(), "song.mp3");
        byte[] notMp3 = "not an mp3 at all".getBytes("UTF-8");
        Files.write(f.toPath(), notMp3);
        new TrackTagger(item("A - B"), f, ctx, false).writeTags();
        assertArrayEquals(notMp3, Files.readAllBytes(f.toPath()));
        // Only song.mp3 is left in the files folder, so no temporary copy remains.
        assertEquals(1, ctx.getFilesDir().list().length);
    }

    @Test
    public void outputFileNameIsCleanedAndNumberedOnClash() throws Exception {
        ServiceDownloadCustom service = Robolectric.buildService(ServiceDownloadCustom.class).create().get();
        // resolveOutputFile is private, so it is reached by reflection.
        Method resolve = ServiceDownloadCustom.class.getDeclaredMethod("resolveOutputFile", VideoItem.class, int.class);
        resolve.setAccessible(true);
        VideoItem v = item("AC/DC: \"Live\" <1>? [a|b]*+'\\");
        File first = (File) resolve.invoke(service, v, 0);
        // Each of / : " < > ? [ | ] * + ' \ becomes _ while spaces stay, e.g. AC/DC: becomes
        // AC_DC_.
        assertEquals("AC_DC_ _Live_ _1__ _a_b_____.mp3", first.getName());
        assertTrue(first.createNewFile());
        File second = (File) resolve.invoke(service, v, 0);
        // Once the first name exists, the same title gets " (1)" before the extension.
        assertEquals("AC_DC_ _Live_ _1__ _a_b_____ (1).mp3", second.getName());
    }
}
