/*
 * Robolectric tests of playing a search result through the player service: the row's play button,
 * the player bar, the seek bar and every way playback ends. start creates the service and
 * registers its binder so the activity binds to this instance. Started intents are only recorded
 * here, so runService hands each one to the service by hand. play and assertEnded check the bar
 * and the row button together, and one test chains several play and stop cycles on the same
 * service.
 */
package com.pelnozo.meyete;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.RealResultReceiver.class)
public class PlayTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppHarness app;
    private ServiceController<ServicePlayCustom> service;
    /**
     * Start id counter, incremented for each delivered command so every start id is distinct.
     */
    private int starts;

    private void start() {
        // Every source reports a 10000 ms duration; the seek-bar numbers below follow from it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        app = AppHarness.start();
        service = Robolectric.buildService(ServicePlayCustom.class).create();
        shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, ServicePlayCustom.class), service.get().onBind(null));
    }

    private View player() {
        return app.activity.findViewById(R.id.player_lay);
    }

    private TextView playButton() {
        // Third button of the first results row, the play/stop toggle: it shows ■ while playing
        // and ▶ otherwise.
        return (TextView) app.row(0).findViewById(R.id.button_003);
    }

    /** Sends the app's next intent for the player service to the service (the bind intent is not one). */
    private void runService() {
        AppHarness.waitFor(() -> {
            Intent i = shadowOf(ctx).peekNextStartedService();
            // An intent without extras, such as the bind intent, is dropped so the wait can move
            // on to the next one.
            if (i != null && i.getExtras() == null) shadowOf(ctx).getNextStartedService();
            return i != null && i.getExtras() != null;
        });
        service.withIntent(shadowOf(ctx).getNextStartedService()).startCommand(0, ++starts);
        ShadowLooper.idleMainLooper();
    }

    private void play() {
        playButton().performClick();
        runService();
        AppHarness.waitFor(() -> player().getVisibility() == View.VISIBLE);
        assertEquals("■", playButton().getText().toString());
    }

    private void assertEnded() {
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, player().getVisibility());
        assertEquals("▶", playButton().getText().toString());
    }

    @Test
    public void playStreamsTheResolvedAudioAndTheSeekBarFollowsAndMovesIt() {
        start();
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        play();
        VideoItem v = ((ResultsAdapter) app.results().getAdapter()).getItem(0);
        // The service must stream the URL the app resolved for the first result.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource("http://media.example.com/media/aB3dE5gH7jK.mp3"), shadowOf(service.get().mediaPlayer).getDataSource());
        assertEquals(v.title, ((TextView) app.activity.findViewById(R.id.title_player_control)).getText().toString());
        assertEquals("Turn up the media volume to hear the sound.", ShadowToast.getTextOfLatestToast());
        // After 3000 ms of the 10000 ms track the bar reads 30, so progress is a percentage of the
        // duration.
        shadowOf(ctx.getMainLooper()).idleFor(Duration.ofMillis(3000));
        SeekBar seek = (SeekBar) app.activity.findViewById(R.id.seekBar_pl);
        assertEquals(30, seek.getProgress());
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right-key step moves the bar to 31, and the player must seek to 31% of 10000 ms,
        // that is 3100 ms. The upper bound below allows a little playback after the seek.
        assertEquals(31, seek.getProgress());
        ShadowLooper.idleMainLooper();
        int at = service.get().mediaPlayer.getCurrentPosition();
        assertTrue(at + "", at >= 3100 && at < 3200);
    }

    @Test
    public void playerStopRowStopNotificationStopCallOrMediaErrorEndPlayback() throws Exception {
        start();
        play();
        app.activity.findViewById(R.id.buttonStop).performClick();
        assertEnded();
        play();
        // Clicking the row's button again while playing stops playback.
        playButton().performClick();
        assertEnded();
        play();
        // The notification's content intent reaches the service as a command, so it is delivered
        // with runService; afterwards the notification must be gone.
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
        runService();
        assertEnded();
        assertNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        play();
        // A ringing call alone must end playback, without any service command.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEnded();
        play();
        // A media error must end playback and show the could-not-play toast.
        shadowOf(service.get().mediaPlayer).invokeErrorListener(1, 0);
        assertEnded();
        assertEquals("This track could not be played.", ShadowToast.getTextOfLatestToast());
        // A player service that never played closes without an invalid call on its idle player.
        ServiceController<ServicePlayCustom> idle = Robolectric.buildService(ServicePlayCustom.class).create();
        // ASSERT makes any call that is invalid in the player's current state fail the test during
        // destroy.
        shadowOf(idle.get().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        idle.destroy();
    }
}
