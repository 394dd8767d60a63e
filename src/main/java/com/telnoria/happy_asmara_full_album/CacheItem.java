/*
 * A mutable record of one cached audio file's path, status, progress and completion, with empty()
 * as the starting value.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * One entry of an audio cache: where the file is, how far its download got, and whether it is
 * complete.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public CacheStatus status;
    public int progress;
    public boolean complete;

    public CacheItem(String path, CacheStatus status, int progress, boolean complete) {
        this.path = path;
        this.status = status;
        this.progress = progress;
        this.complete = complete;
    }

    public static CacheItem empty() {
        // The starting entry has no path, status READY, progress 0 and is not complete.
        return new CacheItem("", CacheStatus.READY, 0, false);
    }
}
