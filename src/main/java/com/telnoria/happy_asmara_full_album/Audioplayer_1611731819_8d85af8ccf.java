/*
 * Binds the shared player screen to one playlist file and one cache file: every playlist hook
 * delegates to the static state of Audioplayer_1611731819_8d85af8ccf_PlaylistManager, and a tapped
 * track is sent to AudioService for playback. Cover artwork is read off the main thread by
 * ImageInfoLoader and applied through CoverCallback, which also remembers one artwork URI that
 * failed so later taps skip it. Track info arrives through one of three callbacks built here. The
 * two success paths copy fields into outer, show them through updateTrackInfo, set
 * trackInfoAvailable and show dialog 2, while the failure path only shows a toast.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Screen 2, the second launcher entry: screen 1's list, track info and download menu through its
 * own playlist manager and cache file. Tapping a track plays its cached file or URL and shows the
 * playlist's cover with the track's title.
 */
public class Audioplayer_1611731819_8d85af8ccf extends AudioplayerActivity {
    /**
     * Used by both createLoadIntent and createExpandIntent, so the playlist loaded at start is the
     * same file that expanding saves to.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_8d85af8ccf_playlist";
    /**
     * The cache file name handed to AudioService with every play request from this screen.
     */
    static final String CACHE_FILENAME = "audioplayer_8d85af8ccf_cache";

    /**
     * The path of the track whose info was loaded last; both success callbacks set it before
     * updateTrackInfo reads it.
     */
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
        // An explicit intent to the playlist manager class. It passes the resource ids of the
        // album arrays rather than their contents, plus PLAYLIST_FILENAME and a flag asking that
        // the expanded playlist be saved there.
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
        // Plays the item's local path when it has one, otherwise its URL, so an item whose path is
        // "" streams item.url. trackInfoAvailable was cleared just above, so hasTrackInfo reports
        // false until a callback fills in the new track's info.
        startService(AudioService.createPlayIntent(this,
                item.path.length() > 0 ? item.path : item.url, cacheFilename()));
        Playlist playlist = currentPlaylist();
        // Artwork is loaded only when the playlist has some and it is not the URI that last
        // failed. imageErrorUri holds a single URI, so a different failing artwork replaces it,
        // and the earlier one is then tried again.
        if (playlist != null && playlist.artwork != null && !playlist.artwork.equals(imageErrorUri)) {
            new ImageInfoLoader(this).load(playlist.artwork,
                    new CoverCallback(this, item));
        }
    }

    /** Shows the cover with the track's title. */
    static void applyImageInfo(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item, ImageInfo imageInfo) {
        ImageView cover = outer.findViewById(R.id.cover);
        cover.setImageBitmap(imageInfo.bitmap);
        cover.setVisibility(View.VISIBLE);
        // The cover and title change together, after the image has been decoded on
        // ImageInfoLoader's thread and posted back to the main thread.
        outer.nowPlaying.setText(item.title);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoDialogFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /** Puts the info fields into dialog 2's views, with the item's path as its location. */
    static void updateTrackInfo(Audioplayer_1611731819_8d85af8ccf outer) {
        // Takes no path argument and reads infoPath instead, so callers must store the item's path
        // in infoPath first.
        outer.showTrackInfo(outer.infoPath);
    }

    @Override
    boolean hasTrackInfo() {
        // onTrackClicked resets this to false and both success callbacks set it to true; the
        // failure toast leaves it as it was.
        return trackInfoAvailable;
    }

    static final class CoverCallback implements ImageInfoLoader.Callback {
        final AudioItem item;
        final Audioplayer_1611731819_8d85af8ccf outer;

        CoverCallback(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onImageInfo(ImageInfo imageInfo) {
            Audioplayer_1611731819_8d85af8ccf.applyImageInfo(outer, item, imageInfo);
        }

        @Override
        public final void onError(String uri, int error) {
            // Only codes -3 and -1 record the URI on outer. Any other error code is ignored.
            switch (error) {
            case -3:
            case -1:
                // ImageInfoLoader reports -1 when the image can't be read and -3 when it is not an
                // image. Keeping the URI makes onTrackClicked skip it on later taps.
                outer.imageErrorUri = uri;
                break;
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1611731819_8d85af8ccf outer;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1611731819_8d85af8ccf outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo ti) {
            // Dialog 3 is removed and loading stopped before the fields are filled. A null
            // TrackInfo leaves artist, album and genre empty.
            outer.removeDialog(3);
            Audioplayer_1611731819_8d85af8ccf.stopTrackInfoLoading(outer);
            // The title comes from the item, not from the TrackInfo, so it is filled even when ti
            // is null.
            outer.infoTitle = item.title;
            if (ti!=null) {
                outer.infoArtist = ti.artist;
                outer.infoAlbum = ti.album;
                outer.infoGenre = ti.genre;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            // This must be set before updateTrackInfo, which shows outer.infoPath; otherwise the
            // previous track's path would appear.
            outer.infoPath = item.path;
            Audioplayer_1611731819_8d85af8ccf.updateTrackInfo(outer);
            // The flag is set after updateTrackInfo, and before invalidating and showing dialog 2.
            outer.trackInfoAvailable = true;
            Audioplayer_1611731819_8d85af8ccf.invalidateTrackInfo(outer);
            outer.showDialog(2);
        }
    }

    static final class TrackInfoDialogFallback implements Runnable {
        final Audioplayer_1611731819_8d85af8ccf outer;
        final AudioItem item;

        TrackInfoDialogFallback(Audioplayer_1611731819_8d85af8ccf outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback when no details are available: only the title and path come from the item.
            // Unlike TrackInfoDialogListener, invalidateTrackInfo runs before the fields are set.
            outer.removeDialog(3);
            Audioplayer_1611731819_8d85af8ccf.stopTrackInfoLoading(outer);
            Audioplayer_1611731819_8d85af8ccf.invalidateTrackInfo(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            Audioplayer_1611731819_8d85af8ccf.updateTrackInfo(outer);
            // Set even though no details were found, so hasTrackInfo reports true and dialog 2
            // shows only the title and path.
            outer.trackInfoAvailable = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailureToast implements Runnable {
        final Audioplayer_1611731819_8d85af8ccf outer;

        TrackInfoFailureToast(Audioplayer_1611731819_8d85af8ccf outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only removes dialog 3 and shows the message. No track info fields are changed.
            outer.removeDialog(3);
            // trackInfoAvailable is left untouched, so after a tap it stays false.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
