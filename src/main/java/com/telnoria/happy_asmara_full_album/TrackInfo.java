/*
 * Plain holder of artist, album and genre strings, all null until set.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
}
