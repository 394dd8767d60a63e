/*
 * Single callback that takes a TrackInfo, which may be null.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * Receives the tags of a track on the main thread; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
