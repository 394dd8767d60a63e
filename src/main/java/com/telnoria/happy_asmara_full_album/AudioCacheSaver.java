/*
 * Saves a registered cache map to its private file from a foreground IntentService and reports the
 * result by local broadcast. Each start first promotes the service to the foreground with a quiet
 * notification. The worker thread then looks up the map registered under FILENAME in
 * AudioCacheService, calls save, and broadcasts SAVED or ERROR. AudioCacheUpdater uses the same
 * notification builder.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Differs from the notification id that AudioCacheUpdater uses.
     */
    private static final int NOTIFICATION_ID = 0xCA5E;
    private static final String BROADCAST =
        "com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Every start enters the foreground at once, as startForegroundService requires; the
     * foreground ends when the service stops after its last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the worker takes the intent, so the
        // promotion also happens for a request that later fails.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null)
            ? intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME) : null;
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and ERROR is broadcast.
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The quiet notification the cache services show while they work, on AudioCacheService's
     * channel "audio_cache".
     */
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps the notification silent when it is posted again by a later start.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
}
