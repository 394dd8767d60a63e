/*
 * Immutable pair of a play location and its MIME type; TrackResolver leaves the type null for a
 * cached file.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * The location that a track plays from: its cached file, or its URL after redirects.
 */
final class ResolvedTrack {
    final String location;
    final String mimeType;

    ResolvedTrack(String location, String mimeType) {
        this.location = location;
        this.mimeType = mimeType;
    }
}
