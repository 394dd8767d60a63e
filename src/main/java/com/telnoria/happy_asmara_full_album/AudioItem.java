/*
 * Holds one track's source URL, display text, type and local file path; AudioplayerActivity.select
 * sets the path, and AudioService.play matches on URL or path.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String trackType;
    /** The local file once the track is cached; "" before. */
    public String path = "";

    /** Creates a track that is not cached yet. */
    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
