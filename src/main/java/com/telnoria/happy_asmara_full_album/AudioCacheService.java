/*
 * Keeps a map of cached audio entries for the selected cache file and runs downloads, loads and
 * saves by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services with intents. Their results come back as local broadcasts, which the four inner
 * receivers registered in onCreate turn into cache status changes and into this service's own
 * local broadcasts. Cache maps are shared per filename through a static registry, while the
 * current map, currentFilename and the in-flight loader and saver filenames decide which results
 * still apply. Each download call puts the service in the foreground and raises downloadCount, and
 * each finished, cancelled or failed download lowers it. When the count reaches zero the cache is
 * saved if it changed since the last save, and the service leaves the foreground.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telnoria.happy_asmara_full_album.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AUDIO CACHE SERVICE
 *
 * Service providing audio download/caching capabilities
 *
 */
public class AudioCacheService extends Service
    implements AudioCacheManager {

    /**
     * Each receiver is non-null only while it is registered with the local broadcast manager;
     * onCreate registers only null ones, and onDestroy unregisters them and sets them back to
     * null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Obtained in onCreate and used by progress updates to refresh the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused by both the foreground start in download
     * and the progress updates, so content text and progress set by one call stay on the builder
     * for the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry from cache filename to its map, shared by every instance in the process;
     * putCache creates it lazily as a ConcurrentHashMap, so it is null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of foreground entries not yet matched by finishDownload; startDownloadForeground
     * raises it and finishDownload lowers it and clamps it at zero.
     */
    private int downloadCount;
    /**
     * URIs whose downloads this service is waiting on; the set is set back to null when its last
     * URI is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock milliseconds of the last SAVED report from the saver; compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change in the current map and after a load or merge is adopted.
     */
    private long lastChangeTime;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Filename the current map belongs to; empty while the map has never been tied to a file.
     */
    private String currentFilename = "";
    /**
     * Filename of the plain load in flight; loadFile ignores a request for the same name until a
     * loader result clears it.
     */
    private String loaderFilename;
    /**
     * Filename of the save in flight; startSaver skips that name until the saver receiver clears
     * it.
     */
    private String savingFilename;
    /**
     * Filename whose load waits for the running save; the saver receiver loads it on any save
     * outcome and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Ignores null or empty names and the name already loading, and otherwise starts
     * AudioCacheLoader with only the filename. For example, two calls with "a" before the loader
     * reports start one load, because the second finds loaderFilename equal to "a". The result
     * arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(
                        "com.example.happy_asmara_full_album.extra.FILENAME",
                        filename);
                // Recorded before the service starts so the duplicate check covers the whole time
                // the load is running.
                loaderFilename = filename;
                startService(loaderIntent);
                // The load this name was waiting for is now started, so the deferred entry is
                // dropped.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Attached to each map this service adopts; turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose message is the unable_to_delete_file string
     * formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String uri, String path,
                    boolean success) {
                if (success) {
                    broadcastDeleted(uri, path);
                } else {
                    String msg = getString(R.string.
                        unable_to_delete_file,path);
                    broadcastError(uri,msg);
                }
            }
        };


    /**
     * Uses one fixed notification id, so each call replaces the same notification; every call has
     * to be balanced by one finishDownload for the service to leave the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification,
            notification);
    }

    /**
     * Hands a download that finished for a cache file other than the current one to
     * AudioCacheUpdater as a foreground service. It does nothing unless the filename, URI and path
     * are all non-empty, and its outcome arrives at AudioCacheUpdaterReceiver.
     */
    private void startUpdater(
            String filename,
            String fromUri,
            String toPath,
            Intent downloaderIntent) {
        if (filename != null && !filename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent(
                "com.example.happy_asmara_full_album.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
            // The downloader's extras, including any autoplay extras, are copied first so that the
            // three explicit extras below replace any entries with the same keys.
            if (downloaderIntent != null) {
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }
            updaterIntent.putExtra("com.example.happy_asmara_full_album.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.example.happy_asmara_full_album.extra.KEY",fromUri);
            updaterIntent.putExtra("com.example.happy_asmara_full_album.extra.PATH",toPath);
            ContextCompat.startForegroundService(this,updaterIntent);
        }
    }

    /**
     * Each change makes hasUnsavedChanges true by stamping lastChangeTime, then reports the change
     * by local broadcast and, if one is set, to the external listener.
     */
    private AudioCacheManager.StatusListener statusListener =
            new AudioCacheManager.StatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(uri, status);
                    if (externalStatusListener != null) {
                        externalStatusListener.onStatusChanged(uri,status);
                    }
                }
            };

    /**
     * CACHE MANAGEMENT
     */
    public static void putCache(String filename,
            AudioCacheMap cache) {
        // An empty or null filename is ignored; a null cache removes the name from the registry
        // instead of storing null.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created, or nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Persists a "notfound_" flag for the filename in the private "AudioCacheService" preferences;
     * loadCache reads it and skips merge loads for flagged names. apply() writes the change
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename,
                        true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is put into the static registry under
     * that name before the saver starts. A second request for the name already saving is skipped
     * until a saver result clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this,
                    AudioCacheSaver.class);
                putCache(filename,cache);
                saverIntent.putExtra(
                        "com.example.happy_asmara_full_album.extra.FILENAME",
                        filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this,saverIntent);
            }
        }
    }

    /**
     * With no map registered for the filename, a fresh empty map becomes current and a load is
     * started; its LOADED result calls back here with started set to true. With a registered map,
     * that map becomes current, and when started is true and the old map is a different object,
     * the old map's entries are first merged into it. Either way the current filename becomes the
     * new one.
     */
    private void switchCache(String filename, boolean started) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The local variable is null in this branch, so the new map is assigned to the field
            // and then registered.
            this.cache = new AudioCacheMap(
                    defaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // When started is false the old map is not merged; selectFile has already registered
            // and saved it under its own name.
            if (started && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Handles a merge load of another cache file: the current map's entries are merged into the
     * loaded map, which then becomes current. The other file is deleted and flagged as not found,
     * and its registry entry is removed. Returns false when the name is empty, equals the current
     * filename or has no loaded map in the registry.
     */
    private boolean mergeCache(String filename) {
        boolean handled = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != this.cache && this.cache != null) {
                        cache.mergeFrom(this.cache);
                    }
                    this.cache = cache;
                    // Registered under the current filename rather than the loaded one, so the
                    // merged map takes the place of the current cache.
                    putCache(currentFilename, this.cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete result is not used; the file is removed asynchronously.
                        new FileDeleteTask(new FileDeleteTask.
                            TaskResultListener() {
                                @Override
                                public void onResult(boolean success) {}
                            }).execute(new String[]{path});
                    }
                    // Flagged whether or not the file existed, so loadCache will not request this
                    // name again.
                    markNotFound(this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Saves the current map under the current filename only when a change was stamped after the
     * last successful save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * All broadcasts here go through LocalBroadcastManager, so only receivers registered in this
     * process get them; CATEGORY_DEFAULT is added on each. DOWNLOADED is sent for both
     * current-cache and updater-completed downloads.
     */
    final void broadcastDownloaded(String fromUri,
            String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the downloader reports that a URI tracked by the current map has started.
     */
    private void broadcastDownloading(String fromUri,
            String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download when the URI is cached and its file still exists, instead of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri,
            String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a successful delete, both from deleteListener and from delete().
     */
    final void broadcastDeleted(String fromUri,
            String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a plain load is adopted or a merge load succeeds.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only for the save that matches savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both cancelled loads and cancelled saves; only the filename is included.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the URI or file together with a readable message.
     */
    final void broadcastError(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.ERROR_MESSAGE",message);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILE",file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message extra, for failures that come without
     * a usable message.
     */
    final void broadcastError() {
        // file unknown
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILE","");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum constant name string, not as the enum itself.
     */
    private void broadcastStatusChange(String file, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.happy_asmara_full_album.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.STATUS",status.name());
        broadcast.putExtra("com.example.happy_asmara_full_album.extra.FILE",file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both times start at zero, so a new service reports no changes. For example, a change stamped
     * at 1000 after a save at 900 returns true; a change in the same millisecond as the save
     * returns false because the test is strict.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves the current map, whatever file the given name refers to.
     */
    private void saveCache (String filename) {
        startSaver(filename,cache);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on API 26 and later;
     * the notification is ongoing and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(
                        R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so repeated reports for the same URI do not add
     * duplicates.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null &&
            pendingDownloads.contains(uri));
    }

    /**
     * Drops the set when its last URI goes, so a null set and an empty one mean the same to
     * isPending.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Only the call that brings the count to zero saves and leaves the foreground. For example,
     * with two downloads running, the first finish leaves 1 and keeps the notification; the second
     * reaches 0, saves if changed and removes the notification. Extra finishes are clamped to zero
     * instead of going negative.
     */
    private void finishDownload() {
        --downloadCount;
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For
     * example, "dir/sub/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", "a\b/c" gives "c",
     * "x" gives "x" and null gives "".
     */
    static String baseName(String path) {
        String result;
        if (path == null) {
            result = "";
        } else {
            int i = path.lastIndexOf('/');
            if (i < 0) {
                i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
                result = path.substring(i+1);
            } else {
                result = path;
            }
        }
        return result;
    }

    /**
     * Receives results from AudioCacheUpdater started by startUpdater. A SAVED result sends the
     * autoplay intent if asked and then a DOWNLOADED broadcast; for a pending URI it also ends the
     * download. CANCELLED and ERROR results only end a pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                        "com.example.happy_asmara_full_album.extra.PATH");

                    // The autoplay extras arrive here because startUpdater copied the downloader's
                    // extras onto the updater intent.
                    boolean autoplay = intent.getBooleanExtra(
                        "com.example.happy_asmara_full_album.extra.AUTOPLAY",
                        false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(
                                "com.example.happy_asmara_full_album.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so playback simply does
                                // not start.
                                autoplayIntent.send(); // start media player
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }

                    // Both branches report the download; only a pending URI also releases its
                    // foreground count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        // this is a regular download
                        broadcastDownloaded(fromUri,toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri,toPath);
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. An event applies to the current map when the download was
     * tagged with the current filename or the current map has an entry for the URI; other events
     * are dropped, except a DOWNLOADED event for another file, which is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                "com.example.happy_asmara_full_album.extra.AUDIO_CACHE_FILENAME");

            // The filename extra is the currentFilename that download() put on the downloader
            // intent, so a download started before the user switched files is not current.
            boolean isCurrent = (filename != null &&
                filename.equals(currentFilename));

            if ("com.example.happy_asmara_full_album.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry test lets the event update a newly selected cache that also lists
                    // this URI.
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                            "com.example.happy_asmara_full_album.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Adding the URI to the pending set makes its later DOWNLOADED, CANCELLED
                        // or ERROR event call finishDownload.
                        addPending(fromUri);
                        broadcastDownloading(fromUri,toPath);
                    }
                }
            }

            if ("com.example.happy_asmara_full_album.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                            "com.example.happy_asmara_full_album.extra.TO_PATH");
                        // Marked complete before the DOWNLOADED status is set.
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                            "com.example.happy_asmara_full_album.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.
                                getParcelableExtra(
                                "com.example.happy_asmara_full_album.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send(); // start media player
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before removePending, since removal would make isPending false.
                        boolean finished = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri,toPath);

                        if (finished) {
                            finishDownload();
                        }
                    }
                    // For another file's download, the record in that file is updated through
                    // AudioCacheUpdater; this happens even when the current map also matched the
                    // URI and was updated above.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(
                            "com.example.happy_asmara_full_album.extra.TO_PATH");
                        startUpdater(filename,fromUri,toPath,intent);
                    }
                }
            }

            // Shows the target file's base name and the byte counts in the shared notification;
            // missing byte extras default to 0, and both counts are cast to int for setProgress.
            if ("com.example.happy_asmara_full_album.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        long progress = intent.getLongExtra(
                            "com.example.happy_asmara_full_album.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra(
                            "com.example.happy_asmara_full_album.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra(
                            "com.example.happy_asmara_full_album.extra.TO_PATH");
                        String text = (toPath != null)
                            ? baseName(toPath) : "";

                        getNotificationBuilder().setContentText(text);
                        getNotificationBuilder().setProgress(
                            (int) max, (int) progress, false);
                        Notification notification = getNotificationBuilder().build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one added.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                    }
                }
            }

            if ("com.example.happy_asmara_full_album.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // The status changes even when the download is not treated as finished.
                        cache.setStatus(fromUri, CacheStatus.CANCELLED);
                        boolean finished = isCurrent || isPending(fromUri);
                        if (finished) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.example.happy_asmara_full_album.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // With a message the error names the URI; without one the generic error is
                        // sent.
                        cache.setStatus(fromUri, CacheStatus.ERROR);
                        String message = intent.getStringExtra(
                            "com.example.happy_asmara_full_album.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastError(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean finished = isCurrent || isPending(fromUri);
                        if (finished) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results and acts only on the filename currently saving; results for
     * any other name are ignored. Each handled outcome clears savingFilename and starts any
     * deferred load. CANCELLED and ERROR leave lastSaveTime alone, so the changes remain unsaved
     * for the next saveCacheIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the saver reports rather than when it started, so every change
                    // stamped before this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results for two kinds of load: plain loads from loadFile, and
     * merge loads from loadCache, which set MERGE_AND_DELETE. A plain LOADED result is adopted
     * only while its file is still current, and the current map is merged into the loaded one
     * through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.example.happy_asmara_full_album.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.happy_asmara_full_album.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            // Stamped so the merged map counts as changed and is written by the
                            // next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            switchCache(filename,true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamped so the next saveCacheIfChanged writes the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.happy_asmara_full_album.extra.MERGE_AND_DELETE",
                        false);
                // A missing merge source is flagged so loadCache stops asking for it; the plain
                // load state is left untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.happy_asmara_full_album.extra.MERGE_AND_DELETE",
                        false);
                // Merge-load errors set no flag and send no broadcast, so a later loadCache will
                // try that name again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * PUBLIC INTERFACE
     */

    public void selectFile(String filename) {
        // Does nothing for the current file. With a named current map, that map is registered and
        // saved under its own name before switching without a merge. With an unnamed current map,
        // the switch passes started as true, so entries collected so far are merged into a map
        // already registered for the new name. With no map at all, the switch starts fresh.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null &&
                        currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                    switchCache(filename,false);
                } else {
                    switchCache(filename,true);
                }
            } else {
                switchCache(filename,false);
            }
        }
    }

    /**
     * Returns "" when there is no current map.
     */
    public String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Requests a merge load of another cache file into the current one unless preferences flag
     * that name as not found or it is the current file. A successful merge deletes the file and
     * flags it, so later calls with that name do nothing. loaderFilename is not used, so this does
     * not block plain loads.
     */
    public void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean known = false;
            SharedPreferences prefs = getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null) {
                known = prefs.getBoolean("notfound_"+filename,false);
            }
            if (!known) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(
                        "com.example.happy_asmara_full_album.extra.FILENAME", filename);
                    loaderIntent.putExtra(
                        "com.example.happy_asmara_full_album.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Same as the full form with no overwrite and no autoplay.
     */
    public boolean download(String fromUri) {
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. Returns false when there is no cache, the URI is empty, or the device is offline.
     * The service enters the foreground before any of these checks, so every call that gets past
     * the pending test raises downloadCount; a call that starts no download finishes it again.
     */
    public boolean download(String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before entering the foreground, so a repeated request for a URI already in
        // flight does not raise downloadCount.
        if (isPending(fromUri)) {
            return true;
        } else {
            startDownloadForeground(getNotificationBuilder().
                    setContentText("").build());
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // overwrite skips the cached shortcut and forces a new download even for a
                // cached URI.
                if ((!overwrite) && cache.isCached(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri,toPath);
                        finishDownload();
                        return true;
                    }
                }
                // When offline, control falls through to finishDownload and false is returned with
                // the entry's status unchanged.
                if (NetworkUtil.isOnline()) {
                    // start download
                    cache.setStatus(fromUri, CacheStatus.QUEUED);
                    String dir = cache.getDirectory();
                    File dirFile = new File(dir);
                    // Creates the cache directory if needed; an existing directory is fine and the
                    // result is not checked.
                    dirFile.mkdirs();
                    // The path is created and stored in the map, then read back through
                    // getFilePath, so the downloader writes to the path the map records.
                    String toPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
                    intent.putExtra("com.example.happy_asmara_full_album.extra.TO_PATH",cache.getFilePath(fromUri));
                    intent.putExtra("com.example.happy_asmara_full_album.extra.ACCEPT_HEADER","audio/*");
                    intent.putExtra("com.example.happy_asmara_full_album.extra.AUTOPLAY",autoplay);
                    // Tags the download with the file that is current now; FileDownloaderReceiver
                    // compares this tag with currentFilename when events arrive.
                    intent.putExtra("com.example.happy_asmara_full_album.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                    intent.putExtra("com.example.happy_asmara_full_album.extra.TIMESTAMP",System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.happy_asmara_full_album.extra.AUTOPLAY_INTENT",autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE as false; the overwrite parameter
                    // acts only on the cached check above.
                    intent.putExtra("com.example.happy_asmara_full_album.extra.OVERWRITE",false);
                    ArrayList<String> types = new ArrayList<String>();
                    // text/html is listed as a type the downloader should not accept for this
                    // download.
                    types.add("text/html"); // not supported
                    intent.putStringArrayListExtra(
                        "com.example.happy_asmara_full_album.extra.UNACCEPTABLE_MIME_TYPES",
                        types);
                    startService(intent);
                    // Marks the URI pending only after the downloader is started; its terminal
                    // event will call finishDownload.
                    addPending(fromUri);
                    return true;
                }
            }
            finishDownload();
        }
        return false;
    }

    /**
     * Acts only when the entry is QUEUED or DOWNLOADING, and only sends a CANCEL request to
     * FileDownloader. Pending and foreground state change later, when the CANCELLED event reaches
     * FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.example.happy_asmara_full_album.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("com.example.happy_asmara_full_album.extra.FROM_URI",fromUri);
                intent.putExtra("com.example.happy_asmara_full_album.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.example.happy_asmara_full_album.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                startService(intent);
            }
        }
    }


    /**
     * Returns true whenever the device is online and the URI is cached, even if its path is empty
     * and nothing is deleted. An existing file is deleted asynchronously, and the entry is reset
     * and DELETED sent only on success. A file already gone resets the entry at once with no
     * broadcast. Returns false when offline, when there is no map, or when the URI is empty or not
     * cached.
     */
    public boolean delete(String uri) {
        boolean handled = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtil.isOnline()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        boolean fileExists = file.exists();
                        if (fileExists) {
                            new FileDeleteTask(
                                new FileDeleteTask.TaskResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // On success the entry stays in the map but is no
                                            // longer complete and goes back to READY, so it can be
                                            // downloaded again.
                                            cache.setComplete(uri,
                                                false);
                                            cache.setStatus(uri,
                                                CacheItem.CacheStatus.READY);
                                            broadcastDeleted(uri,path);
                                        } else {
                                            // problem deleting file
                                            String msg = getString(R.string.
                                                unable_to_delete_file,path);
                                            broadcastError(uri,msg);
                                        }
                                    }
                                }).execute(new String[]{path});

                        } else {
                            cache.setComplete(uri,false);
                            cache.setStatus(uri,CacheItem.CacheStatus.READY);
                        }
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * These delegates return false, "" or CacheItem.empty() when there is no current map, as after
     * onDestroy.
     */
    public boolean hasEntry(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(uri);
        }
        return result;
    }

    public boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    public String getFilePath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(uri);
        }
        return result;
    }

    public String getFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * The empty item stands for any URI while no map is current.
     */
    public CacheItem getItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Setters are silently ignored while no map is current.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setProgress(String uri, int progress,
            CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(uri, progress, status);
        }
    }

    public void setComplete(String uri, boolean complete) {
        if (cache != null) {
            cache.setComplete(uri, complete);
        }
    }

    /**
     * Set in onCreate; every broadcast helper needs onCreate to have run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Field initializers run in textual order, so deleteListener, declared earlier, is already set
     * here; statusListener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
    /**
     * Optional listener that receives each status change after its broadcast; null means none.
     */
    private AudioCacheManager.StatusListener externalStatusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    /**
     * Sets up broadcasting and the notification channel, makes sure a private map is current with
     * the status listener attached, then registers each receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, foreground notifications need a channel; this one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared emptyCache instance is replaced, so this service never writes
        // into the shared empty map.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.happy_asmara_full_album.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.happy_asmara_full_album.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.happy_asmara_full_album.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.happy_asmara_full_album.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.happy_asmara_full_album.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver,intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver,intentFilter);
            // Cleared together with the registration so an in-flight marker from before cannot
            // block a save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver,intentFilter);
            // Cleared together with the registration so an in-flight marker from before cannot
            // block a load.
            loaderFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.happy_asmara_full_album.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                updaterReceiver,intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no loader, saver or downloader result reaches this
        // instance while it shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save if needed; its SAVED broadcast is no longer received by this instance
        // because the saver receiver is gone.
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the map cleared, the public methods fall back to their no-cache results.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. LOAD_CACHE and SAVE_CACHE fall back to the current
        // filename when none is given, DOWNLOAD and DELETE forward their extras, and START only
        // makes sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.
                getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.
                getStringExtra("com.example.happy_asmara_full_album.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.example.happy_asmara_full_album.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when a
            // change was stamped after the last save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.
                getStringExtra("com.example.happy_asmara_full_album.extra.FROM_URI");
            boolean overwrite = intent.
                getBooleanExtra("com.example.happy_asmara_full_album.extra.OVERWRITE",false);
            boolean autoplay = intent.
                getBooleanExtra("com.example.happy_asmara_full_album.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.
                getParcelableExtra("com.example.happy_asmara_full_album.extra.AUTOPLAY_INTENT");
            download(fromUri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.DELETE")) {
            String fromUri = intent.
                getStringExtra("com.example.happy_asmara_full_album.extra.FROM_URI");
            delete(fromUri);
        } else if (action.equals("com.example.happy_asmara_full_album.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        // START_NOT_STICKY means the system does not restart the service with these intents after
        // killing it.
        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // call onRebind() when client connects
    }
}
