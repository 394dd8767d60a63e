package com.telnoria.happy_asmara_full_album;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

/**
 * Screen 2, the second launcher entry: screen 1's list, track info and download menu through its
 * own playlist manager and cache file. Tapping a track plays its cached file or URL and shows the
 * playlist's cover with the track's title.
 */
public class Audioplayer_1611731819_8d85af8ccf extends AudioplayerActivity {
    static final String PLAYLIST_FILENAME = "audioplayer_8d85af8ccf_playlist";
    static final String CACHE_FILENAME = "audioplayer_8d85af8ccf_cache";

    String infoPath;
    /** True once dialog 2 has shown the current track's info. */
    boolean trackInfoAvailable;
    /** An artwork URI that could not be shown; it is not loaded again. */
    String imageErrorUri;

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1611731819_8d85af8ccf_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1611731819_8d85af8ccf_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent createExpandIntent() {
        Intent intent = new Intent(playlistActionPrefix() + "action.EXPAND", null, this,
                Audioplayer_1611731819_8d85af8ccf_PlaylistManager.class);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_FILES_RES_ID, R.array.album_files);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.album_titles);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.album_descriptions);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.album_track_types);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1611731819_8d85af8ccf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1611731819_8d85af8ccf_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1611731819_8d85af8ccf_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String cacheFilename() {
        return CACHE_FILENAME;
    }

    @Override
    void onTrackClicked(AudioItem item) {
        select(item);
        trackInfoAvailable = false;
        startService(AudioService.createPlayIntent(this,
                item.path.length() > 0 ? item.path : item.url, cacheFilename()));
        Playlist playlist = currentPlaylist();
        if (playlist != null && playlist.artwork != null && !playlist.artwork.equals(imageErrorUri)) {
            new ImageInfoLoader(this).load(playlist.artwork,
                    new Audioplayer_1611731819_8d85af8ccf$16(this, item));
        }
    }

    /** Shows the cover with the track's title. */
    static void applyImageInfo(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item, ImageInfo imageInfo) {
        ImageView cover = (ImageView) outer.findViewById(R.id.cover);
        cover.setImageBitmap(imageInfo.bitmap);
        cover.setVisibility(View.VISIBLE);
        outer.nowPlaying.setText(item.title);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1611731819_8d85af8ccf$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audioplayer_1611731819_8d85af8ccf$18(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1611731819_8d85af8ccf$19(this);
    }

    /** Puts the info fields into dialog 2's views, with the item's path as its location. */
    static void updateTrackInfo(Audioplayer_1611731819_8d85af8ccf outer) {
        outer.showTrackInfo(outer.infoPath);
    }

    @Override
    boolean hasTrackInfo() {
        return trackInfoAvailable;
    }
}
