package com.telnoria.happy_asmara_full_album;

import android.app.PendingIntent;

/**
 * What a caller can ask of an audio cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    void selectFile(String filename);

    void loadCache(String filename);

    String getCacheDirectory();

    boolean download(String fromUri);

    boolean download(String fromUri, boolean checkContentType,
            boolean autoplay, PendingIntent intent2);

    void cancelDownload(String fromUri);

    boolean delete(String uri);

    boolean hasEntry(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getFileName(String key);

    CacheItem getItem(String uri);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setComplete(String uri, boolean complete);
}
