/*
 * Records one finished download in a named cache file and saves that file, from a foreground
 * IntentService. The worker uses the map registered with AudioCacheService under that name if
 * there is one. Otherwise it loads the file, or starts an empty map when the file does not exist
 * yet. It then sets the path, completion and DOWNLOADED status and writes the file back. The SAVED
 * or ERROR broadcast carries the request's extras so the sender can match the reply.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded
 * at PATH in AUDIO_CACHE_FILENAME and saves that file, in the foreground. SAVED or ERROR is
 * broadcast with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
        "com.example.happy_asmara_full_album.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST =
        "com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.happy_asmara_full_album.extra.";
    private static final int NOTIFICATION_ID = 0xCA5F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            boolean saved = false;
            // All three extras must be non-empty; otherwise nothing changes and ERROR is
            // broadcast.
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0) {
                try {
                    AudioCacheMap cache = AudioCacheService.getCache(filename);
                    if (cache == null) {
                        try {
                            cache = AudioCacheMap.load(this, filename);
                        } catch (FileNotFoundException e) {
                            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                        }
                    }
                    // The setters run in this order so that a status listener, which only
                    // setStatus notifies, finds the path and completion already set.
                    cache.setPath(key, path);
                    cache.setComplete(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    cache.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    // A failed load, including a malformed file, also ends here, and nothing is
                    // saved.
                    saved = false;
                }
            }
            Intent broadcast = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            // KEY is written after the copied extras, so it is always present, possibly as null.
            broadcast.putExtra(EXTRA + "KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
