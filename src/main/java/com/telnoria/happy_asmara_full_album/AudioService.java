/*
 * Plays one audio location at a time through a single MediaPlayer and keeps a shared playlist's
 * current item pointing at what is playing. Callers build the start intent with createPlayIntent.
 * onStartCommand passes the intent's data and cache file name to play. play updates the playlist,
 * swaps in the cached file when that cache holds the URL complete, and prepares the player
 * asynchronously. The playlist managers set the static playlist reference through onPlaylistLoaded
 * and onPlaylistExpanded.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Plays the location it is started with, from its cached file when it has one, and keeps the
 * current item of the playlist it plays from in step.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";
    private static final String EXTRA_CACHE_FILENAME =
            "com.telnoria.happy_asmara_full_album.AudioService.extra.CACHE_FILENAME";

    /** The playlist it plays from, as the playlist managers last loaded or expanded it. */
    private static volatile Playlist playlist;

    /** Plays one location at a time. */
    MediaPlayer player;

    /** Creates an intent to play location (a URL or file path), or its file in the named cache (or null). */
    static Intent createPlayIntent(Context context, String location, String cacheFilename) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setData(Uri.parse(location));
        intent.putExtra(EXTRA_CACHE_FILENAME, cacheFilename);
        return intent;
    }

    /** Plays from the playlist just loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Plays from the playlist that was expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** Plays the location in the intent's data. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            play(intent.getDataString(), intent.getStringExtra(EXTRA_CACHE_FILENAME));
        }
        // START_NOT_STICKY means that after the process is killed the service is not restarted
        // with a null intent.
        return START_NOT_STICKY;
    }

    /** Makes the matching item current and plays its cached file, or else the location itself. */
    private void play(String location, String cacheFilename) {
        Playlist current = playlist;
        List<AudioItem> items = current != null ? current.items : null;
        // A location matches an item by URL or by cached path, so playing from a cached file still
        // selects the right item; when nothing matches, the current item stays as it was.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (location.equals(items.get(i).url) || location.equals(items.get(i).path)) {
                current.currentItem = i;
                break;
            }
        }
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        // Unless the cache entry is complete, the location itself is played, never a partial file.
        String source = cache != null && cache.isCached(location) ? cache.getFilePath(location) : location;
        if (player == null) {
            player = new MediaPlayer();
        } else {
            // reset() returns a used player to the idle state that setDataSource needs; a new
            // player starts idle.
            player.reset();
        }
        try {
            player.setDataSource(source);
            // Playback starts only once the asynchronous preparation finishes, which keeps the
            // main thread free.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + source, e);
        }
    }

    /** Releases the player. */
    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** Not bound: it is only started. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
