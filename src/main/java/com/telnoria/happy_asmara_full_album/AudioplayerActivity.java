/*
 * Shows the album's tracks in a grid, plays a tapped track and offers download and track-info
 * actions for the current one. On create it registers for playlist broadcasts, binds to
 * AudioCacheService and asks the playlist manager to load the saved playlist. A NOT_LOADED reply
 * builds a base playlist and requests its expansion from the album's resource arrays; a LOADED or
 * EXPANDED reply fills the grid. Tapping a track selects it and runs TrackResolver, whose listener
 * either starts AudioService or toasts the last kept error. Track info is read off the main thread
 * against a timeout, and at most one of the result, fallback and failure handlers takes effect.
 */
package com.telnoria.happy_asmara_full_album;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen 1, the app's start: the album's tracks in a grid. Tapping a track resolves and plays it;
 * the options menu shows the current track's info or downloads it for offline use.
 */
public class AudioplayerActivity extends Activity {
    /**
     * One private file name serves both the load request and the save after expansion.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_playlist";
    static final String CACHE_FILENAME = "audioplayer_cache";
    /** The playlist's artwork, a placeholder shipped with the app. */
    static final String ARTWORK_URI =
            "android.resource://com.telnoria.happy_asmara_full_album/drawable/artwork";
    /** How long the tags may take before dialog 2 shows the item alone. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Set by ResolveListener for the two error codes it keeps and shown by playResolvedTrack;
     * onTrackClicked clears it before each resolve.
     */
    String errorMessage;
    /**
     * The info fields feed dialog 2 through showTrackInfo and the now-playing line;
     * TrackInfoDialogListener or TrackInfoDialogFallback writes them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /** True once dialog 2 has shown the current track's info. */
    boolean infoDialogShown;

    /**
     * Null until the binding connects and again after it drops, so select and the options menu
     * check for null.
     */
    AudioCacheService cacheService;
    AudioItem currentItem;
    /**
     * showPlaylist replaces this with the playlist's own list rather than a copy.
     */
    List<AudioItem> items = new ArrayList<>();
    TextView nowPlaying;
    RecyclerView trackList;
    private View trackInfoView;
    /**
     * Timeouts and background results are posted to the main looper, so every change to the info
     * state happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The running tags read, and its timeout; a result from an earlier read is dropped. */
    private Object trackInfoRead;
    private Runnable trackInfoTimeout;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache name is handed over as soon as the service is available.
            cacheService.selectFile(cacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching by suffix lets the same receiver work with a subclass's action prefix.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // first run: a base playlist is expanded from the album's arrays and saved
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        getPackageName(), getString(R.string.app_name));
                builder.artwork = ARTWORK_URI;
                setBasePlaylist(builder.build());
                // Only NOT_LOADED triggers expansion; because the expand request asks for a save,
                // a later start gets LOADED instead.
                startService(createExpandIntent());
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    /* The playlist manager of this screen; the next screen overrides these. */

    String playlistActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    Intent createExpandIntent() {
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.album_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.album_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.album_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.album_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    Playlist currentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setBasePlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    String cacheFilename() {
        return CACHE_FILENAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());
        IntentFilter filter = new IntentFilter();
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request below is started, so the reply is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding can complete after the user has already tapped a track, which is why
        // cacheService is checked for null elsewhere.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent());
        // downloads go to the public Music folder
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the info read first removes its pending timeout and drops any queued result, so
        // no dialog is shown on a destroyed activity.
        stopTrackInfoLoading(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        // A null playlist leaves the grid unchanged.
        if (playlist != null) {
            items = playlist.items;
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    /** Makes the item current, with its path set when the cache holds its file. */
    void select(AudioItem item) {
        currentItem = item;
        // Clearing the flag stops showNowPlaying from adding the previous track's artist to this
        // title.
        infoDialogShown = false;
        // The path is reset to "" unless the track is fully cached, so loadTrackInfo falls back to
        // the URL.
        item.path = cacheService != null && cacheService.isCached(item.url)
                ? cacheService.getFilePath(item.url) : "";
        nowPlaying.setText(item.title);
    }

    void onTrackClicked(AudioItem item) {
        select(item);
        errorMessage = null;
        // The listener holds this item, so a late result still plays the track it was resolved
        // for, even after another track was tapped.
        new TrackResolver(this).resolve(item, new ResolveListener(this, item));
    }

    /** Plays the resolved track, or shows why it can't be played. */
    static void playResolvedTrack(AudioplayerActivity activity, AudioItem item, ResolvedTrack track) {
        if (track == null) {
            // A null track means resolution failed. errorMessage is set only for the not-audio and
            // unreachable codes; in every other case the generic text is shown.
            Toast.makeText(activity, activity.errorMessage != null ? activity.errorMessage
                    : activity.getString(R.string.unable_to_play), Toast.LENGTH_LONG).show();
        } else {
            // The play intent names this screen's cache so that AudioService can use the cached
            // file instead of the URL.
            activity.startService(AudioService.createPlayIntent(activity, track.location,
                    activity.cacheFilename()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AudioItem item = currentItem;
        // Nothing happens until a track has been selected and the cache service has connected.
        if (item == null || cacheService == null) {
            return super.onOptionsItemSelected(menuItem);
        }
        int id = menuItem.getItemId();
        if (id == R.id.track_info) {
            // Selecting again refreshes the item's path from the cache, so the tags come from a
            // file that was downloaded after the tap.
            select(item);
            loadTrackInfo(item);
        } else if (id == R.id.download) {
            // With request code 0 and FLAG_UPDATE_CURRENT, every download shares one pending
            // intent whose extras are replaced by those for the latest track.
            PendingIntent play = PendingIntent.getService(this, 0,
                    AudioService.createPlayIntent(this, item.url, cacheFilename()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            cacheService.download(item.url, false, true, play);
        } else if (id == R.id.cancel_download) {
            cacheService.cancelDownload(item.url);
        } else if (id == R.id.delete_download) {
            cacheService.delete(item.url);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /* Track info: dialog 3 while the tags are read, then dialog 2. */

    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoDialogFallback(this, item);
    }

    Runnable trackInfoFailure() {
        return new TrackInfoFailureToast(this);
    }

    /** Reads the item's tags off the main thread; the fallback shows if they take too long. */
    void loadTrackInfo(AudioItem item) {
        // The earlier read and its timeout are stopped first, so only this request's result or
        // fallback can show a dialog.
        stopTrackInfoLoading(this);
        showDialog(3);
        final TrackInfoListener listener = trackInfoListener(item);
        final Runnable failure = trackInfoFailure();
        final String location = item.path.length() > 0 ? item.path : item.url;
        trackInfoTimeout = trackInfoFallback(item);
        // Whichever comes first wins: the fallback after 5000 ms or the background result. Each
        // calls stopTrackInfoLoading, which cancels the other.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        final Object read = new Object();
        trackInfoRead = read;
        // SERIAL_EXECUTOR runs reads one after another, so a slow read delays the next one; a
        // stale read still finishes, but the token check drops its result.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Locations starting with "http", https included, use the overload that takes
                // headers; anything else is treated as a local path.
                if (location.startsWith("http")) {
                    retriever.setDataSource(location, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(location);
                }
                final TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                handler.post(() -> {
                    // Checked on the main thread: if the timeout fallback has already shown dialog
                    // 2, or a newer read has started, the token no longer matches and the result
                    // is dropped.
                    if (trackInfoRead == read) {
                        listener.onTrackInfo(info);
                    }
                });
            } catch (RuntimeException e) {
                handler.post(() -> {
                    if (trackInfoRead == read) {
                        // Stopping before failure.run() cancels the pending timeout, so the
                        // fallback dialog does not follow the toast.
                        stopTrackInfoLoading(this);
                        failure.run();
                    }
                });
            } finally {
                try {
                    // Any exception from release is ignored, so it cannot replace the result or
                    // failure already posted.
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
        });
    }

    /** Stops the running tags read (its result is dropped) and its timeout. */
    static void stopTrackInfoLoading(AudioplayerActivity activity) {
        if (activity.trackInfoTimeout != null) {
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
        // Clearing the token invalidates every queued result, since none of them can match null.
        activity.trackInfoRead = null;
    }

    /** Puts the info fields into dialog 2's views. */
    static void updateTrackInfo(AudioplayerActivity activity) {
        activity.showTrackInfo(activity.infoUrl);
    }

    /** Refreshes the now-playing line once the info fields are set. */
    static void invalidateTrackInfo(AudioplayerActivity activity) {
        // The refresh is posted, not run directly, so it runs after the caller has finished
        // setting the info fields and the shown flag.
        activity.handler.post(activity::showNowPlaying);
    }

    boolean hasTrackInfo() {
        return infoDialogShown;
    }

    void showNowPlaying() {
        // Runs only after dialog 2 has shown this track's info and an artist is known; otherwise
        // the title set by select stays.
        if (hasTrackInfo() && infoArtist != null && infoArtist.length() > 0) {
            nowPlaying.setText(infoTitle + " – " + infoArtist);
        }
    }

    void showTrackInfo(String location) {
        View view = trackInfoView();
        setInfo(view, R.id.info_title, R.string.info_title, infoTitle);
        setInfo(view, R.id.info_artist, R.string.info_artist, infoArtist);
        setInfo(view, R.id.info_album, R.string.info_album, infoAlbum);
        setInfo(view, R.id.info_genre, R.string.info_genre, infoGenre);
        setInfo(view, R.id.info_comment, R.string.info_comment, infoComment);
        setInfo(view, R.id.info_location, R.string.info_location, location);
    }

    /**
     * format is a string resource with one argument; a null value is shown as empty.
     */
    private void setInfo(View view, int viewId, int format, String value) {
        ((TextView) view.findViewById(viewId)).setText(getString(format, value != null ? value : ""));
    }

    private View trackInfoView() {
        // Inflated once and reused, so showTrackInfo can fill the fields before dialog 2 exists,
        // and the dialog shows the filled view.
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        return trackInfoView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates dialog 2 once and keeps it, so its content is refreshed through the
        // shared view rather than by building a new dialog.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is removed with removeDialog rather than dismissed, so each read creates it
        // anew.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener captures the item bound at this position and is replaced on every
            // rebind.
            holder.itemView.setOnClickListener(v -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    /**
     * This listener is bound to one AudioItem and hands a resolved track for that item back to the
     * activity.
     */
    static final class ResolveListener implements TrackResolver.Listener
    {
        final AudioplayerActivity outer;
        final AudioItem item;

        ResolveListener(AudioplayerActivity outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track)
        {
            AudioplayerActivity.playResolvedTrack(outer, item, track);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // the message is kept only for codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE
            if(code == TrackResolver.ERROR_NOT_AUDIO || code == TrackResolver.ERROR_UNREACHABLE)
                outer.errorMessage = message;
        }
    }

    /**
     * When track info arrives, this replaces dialog 3 with dialog 2 and fills its fields from the item
     * and the info.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener
    {
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackInfoDialogListener(AudioplayerActivity outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and the timeout stopped before the fields are set, so the
            // fallback cannot overwrite them.
            outer.removeDialog(3);
            AudioplayerActivity.stopTrackInfoLoading(outer);
            outer.infoTitle = item.title;
            // A null trackInfo gives empty strings, so the dialog fields are never null. The comment
            // is always cleared.
            if(trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoUrl = item.url;
            AudioplayerActivity.updateTrackInfo(outer);
            // The flag is set before the refresh posted by invalidateTrackInfo runs, so the artist
            // reaches the now-playing line.
            outer.infoDialogShown = true;
            AudioplayerActivity.invalidateTrackInfo(outer);
            outer.showDialog(2);
        }
    }

    /**
     * This fallback shows dialog 2 from the item alone, with artist, album, genre and comment left
     * empty.
     */
    static final class TrackInfoDialogFallback
        implements Runnable
    {
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackInfoDialogFallback(AudioplayerActivity outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            AudioplayerActivity.stopTrackInfoLoading(outer);
            // This only posts the refresh, which runs after the fields and flag below are set;
            // with an empty artist, the now-playing line keeps the plain title.
            AudioplayerActivity.invalidateTrackInfo(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoUrl = item.url;
            AudioplayerActivity.updateTrackInfo(outer);
            outer.infoDialogShown = true;
            outer.showDialog(2);
        }
    }

    /**
     * On failure, dialog 3 is removed and a long toast is shown instead of the info dialog.
     */
    static final class TrackInfoFailureToast
        implements Runnable
    {
        final AudioplayerActivity outer;

        TrackInfoFailureToast(AudioplayerActivity outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 2 is not shown and infoDialogShown stays false, so the now-playing line keeps
            // the plain title.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
