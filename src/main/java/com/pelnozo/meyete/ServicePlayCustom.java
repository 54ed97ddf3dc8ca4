/*
 * Plays one item at a time through a single MediaPlayer: either a VideoItem, which may stream or
 * play a local copy, or a downloaded TrackFile. Intents sent to onStartCommand choose what to
 * play, and state goes back through a ResultReceiver taken from an intent extra. Each new item
 * goes through switchTrack or switchTrackFile. These release the old player, report the previous
 * item as no longer playing, cancel notification 0 and build a fresh player. That player's
 * prepared listener starts playback and the once-a-second progressUpdater. onStartCommand stores
 * the new item in currentTrack or currentTrackFile only after the switch call returns, so the
 * switch methods still see the previous item. A ringing call, a stop extra and a player error all
 * end in stopPlayback.
 */
package com.pelnozo.meyete;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

/**
 * Çalma durumlarına göre bildirimi oluşturan, güncelleyen ve durum handler'ını
 * çalıştıran servis
 */
public class ServicePlayCustom extends Service implements MediaPlayer.OnErrorListener {
    /**
     * onBind returns this binder, and ServiceBinder.getService hands a bound client this instance
     * so it can call public methods such as stopPlayback and seekToPercent directly.
     */
    private final IBinder binder = new ServiceBinder(); // Bağlayıcı

    /**
     * Replaced with a new instance on every switch, and set to null by stopPlayback and onDestroy,
     * so code reached after a stop has to check for null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Each switch method clears the other item field, and onStartCommand sets only the matching
     * one after it, so at most one of currentTrack and currentTrackFile is non-null.
     */
    private VideoItem currentTrack;
    private TrackFile currentTrackFile;

    // Durum sahası
    private int stateFlags = 0;

    // Parçanın o anki konumunu almak ve değiştirmek için
    private Handler handler = new Handler();

    // Notification sınıfları
    NotificationManager notificationManager;
    /**
     * Rebuilt for every play request. Every notify and cancel call here uses id 0, so a new
     * notification replaces the old one and any cancel(0) removes whichever is shown.
     */
    NotificationCompat.Builder notificationBuilder;

    // Durumu yayına aktarmayı sağlayan alıcı
    ResultReceiver resultReceiver;

    // Registered in onCreate and released in onDestroy
    private final PhoneStateListener callStateListener = new CallStateListener();

    // Servis oluşturulduğunda çağrılıyor
    @Override
    public void onCreate() {
        super.onCreate();

        // Aramaları dinle
        try {
            // If getting the service or registering throws, the error is only printed and the
            // service runs on without stopping playback for incoming calls.
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Oynatıcıyı olması koşuluyla temizle
        switchTrack(null);
    }

    // Oynatıcıyı durdur, gerekirse yenisi oluştur, değişkenleri değiştir
    private void switchTrack(VideoItem item) {
        // Herhangi bir oynatıcı varsa durdur
        if (mediaPlayer != null) {
            // The old player is stopped only while playing and then released. If this throws, the
            // field is still overwritten by the new player created below.
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Önceden çalınan bir parça varsa
        if (resultReceiver != null && currentTrack != null) {
            // Eğer yüklenen dosya şu anki dosyadan farklıysa;
            if (item != null && item.uniqueId != currentTrack.uniqueId) {
                // Çalma durumu kaldırıldı
                Bundle bundle = new Bundle();
                // This runs only when the previous item was a VideoItem and the new one has a
                // different uniqueId. Restarting the same item, or the null passed from onCreate,
                // sends nothing here.
                bundle.putInt(ResourceStrings.getString(this, R.string.id_string_name), currentTrack.uniqueId);
                resultReceiver.send(8200, bundle);
            }
        } else if (resultReceiver != null && currentTrackFile != null) {
            // Çalma durumu kaldırıldı
            Bundle bundle = new Bundle();
            // When the previous item was a TrackFile, its end is reported with 8270 whatever the
            // new item is, because the first branch only applies to a previous VideoItem.
            bundle.putString(ResourceStrings.getString(this, R.string.handler_video_id), currentTrackFile.videoId);
            resultReceiver.send(8270, bundle);
        }
        // currentTrack is not cleared here. The caller overwrites it right after this returns, and
        // the listeners below read the field when each event fires.
        currentTrackFile = null;


        // Varsa bildirimi kaldır
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the previous item's notification; onStartCommand posts a fresh one after this
        // method returns.
        notificationManager.cancel(0);


        // Yeni bir oynatıcı oluştur
        mediaPlayer = new MediaPlayer();
        // The stream type is set on the brand-new player before any data source or prepare call,
        // the order MediaPlayer requires.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Hazırlandı
        mediaPlayer.setOnErrorListener(this);
        // onStartCommand's prepare() and prepareAsync() calls lead here, and this is the only
        // place start() is called for a VideoItem.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Oynatmaya başla
                if (resultReceiver != null && currentTrack != null) {
                    // Oynatma durumuna ayarla
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.id_string_name), currentTrack.uniqueId);
                    bundle.putString(ResourceStrings.getString(ServicePlayCustom.this, R.string.title_string_name), currentTrack.title);
                    // The flag is false when audioState is 3 or audio is enabled, and true
                    // otherwise; for example audioState 3 gives false, and audioState 1 with audio
                    // disabled gives true.
                    bundle.putBoolean(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_isnetwork),
                            !(currentTrack.audioState == 3 || currentTrack.isAudioEnabled()));
                    resultReceiver.send(8201, bundle);
                }

                // Start first, then post the updater in place of any earlier one. The updater stops
                // rescheduling itself once isPlaying() is false.
                mediaPlayer.start();
                handler.removeCallbacks(progressUpdater);
                handler.post(progressUpdater);
            }
        });


        // Oynatma bitti
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // The player is not released on completion; it stays in mediaPlayer until the next
            // switch or stop. progressUpdater stops rescheduling because isPlaying() is now false.
            public void onCompletion(MediaPlayer mp) {
                if (resultReceiver != null && currentTrack != null) {
                    // Çalma durumu kaldırıldı
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.id_string_name), currentTrack.uniqueId);
                    resultReceiver.send(8200, bundle);
                }
                // Bildirimi kaldır
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        });

        // Buffer güncellendi
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            // Buffering updates are reported only for VideoItems; switchTrackFile registers no
            // buffering listener.
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (resultReceiver != null && currentTrack != null) {
                    // Durumu güncelle
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.id_string_name), currentTrack.uniqueId);
                    bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_progress), percent);
                    resultReceiver.send(8202, bundle);
                }
            }
        });
    }


    // Yukarıdaki switchTrack(...) ile aynı mantık uygulanıyor lakin parametreye trackfile veriliyor
    private void switchTrackFile(TrackFile trackFile) {
        // Mirrors switchTrack, except that the previous and new items are matched by videoId with
        // equals() instead of by uniqueId.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultReceiver != null && currentTrackFile != null) {
            // A previous TrackFile is reported as ended only when the new file's videoId differs,
            // so replaying the same file sends no 8270 here.
            if (trackFile != null && !trackFile.videoId.equals(currentTrackFile.videoId)) {
                // Durumu kaldır
                Bundle bundle = new Bundle();
                bundle.putString(ResourceStrings.getString(this, R.string.handler_video_id), currentTrackFile.videoId);
                resultReceiver.send(8270, bundle);
            }
        } else if (resultReceiver != null && currentTrack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(ResourceStrings.getString(this, R.string.id_string_name), currentTrack.uniqueId);
            resultReceiver.send(8200, bundle);
        }
        // Clearing currentTrack makes progressUpdater and the other listeners take their TrackFile
        // branches from here on.
        currentTrack = null;
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        // Hazırlandı
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // The TrackFile counterpart of switchTrack's prepared listener: it sends 8271 with the
            // network flag always false, then starts playback and the updater.
            public void onPrepared(MediaPlayer mp) {
                // Oynatmaya başla
                if (resultReceiver != null && currentTrackFile != null) {
                    // Oynatma durumuna ayarla
                    Bundle bundle = new Bundle();
                    bundle.putString(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_video_id), currentTrackFile.videoId);
                    bundle.putString(ResourceStrings.getString(ServicePlayCustom.this, R.string.title_string_name), currentTrackFile.title);
                    bundle.putBoolean(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_isnetwork),
                            false);
                    resultReceiver.send(8271, bundle);
                }

                mediaPlayer.start();
                handler.removeCallbacks(progressUpdater);
                handler.post(progressUpdater);
            }
        });

        // Oynatma bitti
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // On completion, 8270 is sent for the current file and the notification is removed;
            // the player itself stays in mediaPlayer.
            public void onCompletion(MediaPlayer mp) {
                if (resultReceiver != null && currentTrackFile != null) {
                    // Durumu kaldır
                    Bundle bundle = new Bundle();
                    bundle.putString(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_video_id), currentTrackFile.videoId);
                    resultReceiver.send(8270, bundle);
                }
                // Bildirimi kaldır
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        });
    }

    // Çalma ilerlemesini her saniye bildiren işleyici
    Runnable progressUpdater = new Runnable() {
        // Percent is position divided by duration, taken as floats, times 100 and then truncated.
        // For example, 45000 ms into 180000 ms gives 0.25 × 100 = 25. The VideoItem branch is
        // checked first, and the runnable reschedules itself every 1000 ms only while something is
        // playing.
        @Override
        public void run() {
            if (resultReceiver != null && currentTrack != null
                    && mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Durumu güncelle
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.id_string_name), currentTrack.uniqueId);
                bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_progress),
                        (int) ((((float) mediaPlayer.getCurrentPosition()) / (float) mediaPlayer.getDuration()) * 100f));
                resultReceiver.send(8203, bundle);

                // Yeniden güncelle
                handler.postDelayed(this, 1000);
            } else if (resultReceiver != null && currentTrackFile != null
                    && mediaPlayer != null && mediaPlayer.isPlaying()) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_video_id), currentTrackFile.videoId);
                bundle.putInt(ResourceStrings.getString(ServicePlayCustom.this, R.string.handler_progress),
                        (int) ((((float) mediaPlayer.getCurrentPosition()) / (float) mediaPlayer.getDuration()) * 100f));
                resultReceiver.send(8273, bundle);
                // Yeniden güncelle
                handler.postDelayed(this, 1000);
            }
        }
    };

    // Arama durumunu dinleyen listener
    class CallStateListener extends PhoneStateListener {
        /**
         * Only CALL_STATE_RINGING has an effect. It stops and releases the player, and nothing
         * here restarts playback when the call ends.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopPlayback();
                    break;
                default:
                    break;
            }
        }
    }

    // Oynatmaya hazırla
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One intent may carry several extras. A stop extra takes priority over everything else;
        // otherwise a receiver extra is stored first, then a track extra is checked before a
        // trackfile extra.
        try {
            if (intent != null) {
                // Eğer durdurma intentı ise
                if (intent.hasExtra(ResourceStrings.getString(this, R.string.intent_extra_stop))) {
                    // stopPlayback already reports 8200 or 8270 for the current item, and this
                    // branch then sends 8200 for currentTrack itself as well.
                    stopPlayback();
                    // Durdurma durumunu gönder
                    if (resultReceiver != null && currentTrack != null) {
                        // Çalma durumu kaldırıldı
                        Bundle bundle = new Bundle();
                        bundle.putInt(ResourceStrings.getString(this, R.string.id_string_name), currentTrack.uniqueId);
                        resultReceiver.send(8200, bundle);
                    }
                } else {
                    // Receiver intenti
                    if (intent.hasExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver))) {
                        // The receiver is replaced only when an intent carries one; later intents
                        // without it keep using the stored receiver.
                        resultReceiver = intent.getParcelableExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver));
                    }


                    // Videoyu çal
                    if (intent.hasExtra(ResourceStrings.getString(this, R.string.intent_extra_track))) {
                        // The switch runs before currentTrack is assigned, so switchTrack compares
                        // the new item against the one being replaced.
                        switchTrack((VideoItem) intent.getExtras().get(ResourceStrings.getString(this, R.string.intent_extra_track)));
                        currentTrack = (VideoItem) intent.getExtras().get(ResourceStrings.getString(this, R.string.intent_extra_track));

                        // Notification için aşağıdakiler gerekli
                        // Durdur(cancel) denildiğinde play servisinin durmasıyla alakalı
                        Intent targetIntent = new Intent(this, ServicePlayCustom.class);
                        // Tapping the notification delivers this stop extra back to this service.
                        // Both play branches build the same intent with request code 0, so they
                        // share one PendingIntent.
                        targetIntent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_stop), true);
                        PendingIntent contentIntent = PendingIntent.getService(this, 0, targetIntent, 0);

                        // Bildirim oluşturucu ve yöneticisi
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(getBaseContext());

                        // Bildirimi düzenle
                        notificationBuilder
                                .setContentTitle(currentTrack.title)
                                .setContentText(ResourceStrings.getString(this, R.string.string_resource_066))
                                .setContentIntent(contentIntent) // Yukarıda yaratılan intent (intent durdur olan)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setOngoing(true);

                        // Bildirimi göster
                        notificationManager.notify(0, notificationBuilder.build());

                        // Ses durumuna ve dosyaya göre dataSource belirle
                        boolean isAsync = true;
                        // Source priority: with audioState 3, an existing localAudioFile is played
                        // directly. With audio enabled, the downloaded path from DownloadDatabase
                        // (type 0) is used if that file exists. Every other case, including any
                        // exception in the lookup, streams from currentTrack.tag. Local files use
                        // a blocking prepare(), while tag sources use prepareAsync().
                        if (currentTrack.audioState == 3
                                && currentTrack.localAudioFile != null
                                && currentTrack.localAudioFile.exists()) {
                            mediaPlayer.setDataSource(currentTrack.localAudioFile.getAbsolutePath());
                            isAsync = false;
                        } else {
                            if (currentTrack.isAudioEnabled()) {
                                // İndirilmiş bir kopya varsa lokal olarak çalmaya çalış
                                try {
                                    // If getPath returns null, new File(null) throws
                                    // NullPointerException, and the catch below falls back to
                                    // streaming from tag.
                                    String path = DownloadDatabase.getInstance(this).getPath(currentTrack.videoId, 0);
                                    if (new File(path).exists()) {
                                        mediaPlayer.setDataSource(path);
                                        isAsync = false;
                                    } else {
                                        mediaPlayer.setDataSource(currentTrack.tag);
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                    mediaPlayer.setDataSource(currentTrack.tag);
                                }
                            } else {
                                mediaPlayer.setDataSource(currentTrack.tag);
                            }
                        }

                        //Oynatmayı başlat
                        if (isAsync)
                            mediaPlayer.prepareAsync();
                        else
                            mediaPlayer.prepare();
                    } else if (intent.hasExtra(ResourceStrings.getString(this, R.string.intent_extra_trackfile))) {
                        // Same ordering as the track branch: switch first, then store the new file
                        // in currentTrackFile.
                        switchTrackFile((TrackFile) intent.getExtras().get(ResourceStrings.getString(this, R.string.intent_extra_trackfile)));
                        currentTrackFile = (TrackFile) intent.getExtras().get(ResourceStrings.getString(this, R.string.intent_extra_trackfile));

                        // Notification için aşağıdakiler gerekli
                        // Durdur(cancel) denildiğinde play servisinin durmasıyla alakalı
                        Intent targetIntent = new Intent(this, ServicePlayCustom.class);
                        targetIntent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_stop), true);
                        PendingIntent contentIntent = PendingIntent.getService(this, 0, targetIntent, 0);

                        // Only the file path is played; a TrackFile never streams.
                        String path = currentTrackFile.path;

                        // Eğer dosya yoksa hata gönder
                        if (!new File(path).exists()) {
                            if (resultReceiver != null && currentTrackFile != null) {
                                // Durumu bildir
                                Bundle bundle = new Bundle();
                                bundle.putString(ResourceStrings.getString(this, R.string.handler_video_id), currentTrackFile.videoId);
                                bundle.putString(ResourceStrings.getString(this, R.string.title_string_name), currentTrackFile.title);
                                resultReceiver.send(8274, bundle);
                            }
                        } else {

                            // Bildirim oluşturucu ve yöneticisi
                            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationBuilder = new NotificationCompat.Builder(getBaseContext());

                            // Bildirimi düzenle
                            notificationBuilder
                                    .setContentTitle(currentTrackFile.title)
                                    .setContentText(ResourceStrings.getString(this, R.string.string_resource_066))
                                    .setContentIntent(contentIntent) // Yukarıda yaratılan intent (intent durdur olan)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setOngoing(true);

                            // Bildirimi göster
                            notificationManager.notify(0, notificationBuilder.build());

                            // The file is local, so a blocking prepare() is used, and the prepared
                            // listener from switchTrackFile starts playback.
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // A source that can't be set or prepared is reported like a playback error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        // START_NOT_STICKY means a killed service is not restarted without a new intent, so
        // playback state is not restored after a kill.
        return START_NOT_STICKY; // Servis kapatılırsa yeniden oluşturma
    }

    // Oynatmayı durdur
    public void stopPlayback() {
        try {
            // The finally block nulls the field even if stop() or release() throws, so a
            // half-released player is never reused; the outer catch then swallows the error.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.release();
                } finally {
                    mediaPlayer = null;
                }

            }
            // Oynatma durumu
            if (resultReceiver != null && currentTrack != null) {
                // Durumu kaldır
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceStrings.getString(this, R.string.id_string_name), currentTrack.uniqueId);
                resultReceiver.send(8200, bundle);
            } else if (resultReceiver != null && currentTrackFile != null) {
                // Durumu kaldır
                Bundle bundle = new Bundle();
                bundle.putString(ResourceStrings.getString(this, R.string.handler_video_id), currentTrackFile.videoId);
                resultReceiver.send(8270, bundle);
            }
            // The field is normally set by onCreate's switchTrack(null); the local lookup covers
            // the case where it is still null.
            if (notificationManager != null)
                notificationManager.cancel(0);
            else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Verilen yüzdeye göre konuma git
    public void seekToPercent(int pos) {
        // Seeks only while playing, and pos is not range-checked. The duration is divided by 100
        // before multiplying, so 180500 ms at pos 50 gives 1805 × 50 = 90250 ms.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            int value = (mediaPlayer.getDuration() / 100) * pos;
            mediaPlayer.seekTo(value);
        }
    }

    // Servis öldürüldüğünde
    @Override
    public void onDestroy() {
        // Unregisters the call listener with LISTEN_NONE so a released service gets no more
        // ringing callbacks, then releases the player as stopPlayback does.
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        if (mediaPlayer != null) {
            try {
                // Stop only while playing, as in stopPlayback: stop() on an idle player throws.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    // Bağlayıcıyı döndür
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Oynatma hatasını bildir
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Durumu güncelle
        if (resultReceiver != null) {
            // The TrackFile's videoId is used when one is set; otherwise currentTrack's videoId is
            // used.
            Bundle bundle = new Bundle();
            bundle.putString(ResourceStrings.getString(this, R.string.handler_video_id),
                    currentTrackFile != null ? currentTrackFile.videoId : currentTrack.videoId);
            resultReceiver.send(8204, bundle);
        }
        stopPlayback();
        // stopPlayback has already released the player before false is returned to MediaPlayer.
        return false;
    }

    // Bağlayıcı için kullanılan bir class
    public class ServiceBinder extends Binder {
        // Servis objesini döndür
        ServicePlayCustom getService() {
            return ServicePlayCustom.this;
        }
    }
}
