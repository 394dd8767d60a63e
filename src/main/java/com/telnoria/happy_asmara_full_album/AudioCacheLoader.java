/*
 * Loads a saved cache map in the background and reports the outcome by local broadcast.
 * onHandleIntent runs on the IntentService worker thread, one request at a time. It reads the
 * private file through AudioCacheMap.load and registers the map with AudioCacheService.putCache
 * under the same name. It then always sends exactly one broadcast, whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. Receivers match on that suffix and read FILENAME and MERGE_AND_DELETE
 * back from the broadcast.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 * The result is broadcast as LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.happy_asmara_full_album.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE =
        "com.example.happy_asmara_full_album.extra.MERGE_AND_DELETE";
    private static final String BROADCAST =
        "com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty filename skips the load and is reported as ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // putCache runs only after load has returned, so a failed read never registers a
                // partial map.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request did not carry it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
