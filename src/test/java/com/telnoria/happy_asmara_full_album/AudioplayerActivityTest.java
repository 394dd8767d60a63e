/*
 * Robolectric tests of AudioplayerActivity against the album server that Host provides. Tapping a
 * track plays its resolved URL. An HTML answer shows the not-audio message both as a toast and in
 * errorMessage. The track info dialog shows tags that were read, or falls back to the item after a
 * timeout. The download menu item brings a track to DOWNLOADED. The last test checks
 * ColumnGridLayoutManager's span count on an xlarge screen.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /** Starts screen 1 with its first track pointing at the given path on the local album server. */
    private static AudioplayerActivity startWithTrack(String path) throws Exception {
        AudioplayerActivity activity = LauncherTest.start(AudioplayerActivity.class);
        // Only the first item's url is pointed at the server; the other items keep their loaded
        // urls.
        activity.items.get(0).url = Host.albumUrl() + path;
        return activity;
    }

    private static void tapFirstTrack(AudioplayerActivity activity) {
        ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(0).performClick();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysItsResolvedLocation() throws Exception {
        AudioplayerActivity activity = startWithTrack("track1.wav");
        String url = activity.items.get(0).url;
        // Media is registered for the item's exact url, which is what the resolver returns when
        // there is no redirect.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));

        tapFirstTrack(activity);

        // AudioService is looked up on every poll because the tap starts it asynchronously.
        assertTrue(Host.idleUntil(() -> Host.service(AudioService.class).player != null
                && DataSource.toDataSource(url).equals(shadowOf(Host.service(AudioService.class).player).getDataSource()), 10000));
    }

    @Test
    public void htmlAnswerShowsNotAudioMessage() throws Exception {
        AudioplayerActivity activity = startWithTrack("page.html");

        tapFirstTrack(activity);

        assertTrue(Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        // The expected message uses the bare type text/html, so it matches only if the server
        // sends exactly that content type.
        String expected = activity.getString(R.string.track_not_audio, activity.items.get(0).url, "text/html");
        assertEquals(expected, activity.errorMessage);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsOrFallsBackAfterTimeout() throws Exception {
        AudioplayerActivity activity = startWithTrack("track1.wav");
        AudioItem item = activity.items.get(0);
        // Only the artist tag is registered for the item's url.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.url),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Happy Asmara");
        activity.select(item);

        shadowOf(activity).clickMenuItem(R.id.track_info);
        assertTrue(Host.idleUntil(() -> activity.infoDialogShown, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Artist: Happy Asmara", dialogText(dialog, R.id.info_artist));
        assertEquals("Location: " + item.url, dialogText(dialog, R.id.info_location));

        // a read that takes too long: the fallback shows the item alone
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies AsyncTask.SERIAL_EXECUTOR with a task that waits on busy, so work queued on it
        // afterwards cannot start before the timeout.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        activity.select(item);
        shadowOf(activity).clickMenuItem(R.id.track_info);
        // Advances the main looper clock by exactly the timeout, which must be enough to trigger
        // the fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        // Released only after the timeout window, so the blocked task does not hang later tests.
        busy.countDown();
        assertTrue(activity.infoDialogShown);
        // The earlier dialog object is checked again, so the fallback must update that same
        // dialog: the artist is now empty and the title comes from the item.
        assertEquals("Artist: ", dialogText(dialog, R.id.info_artist));
        assertEquals("Title: Track 1", dialogText(dialog, R.id.info_title));
    }

    @Test
    public void downloadFromMenuReachesDownloaded() throws Exception {
        AudioplayerActivity activity = startWithTrack("track2.wav");
        AudioItem item = activity.items.get(0);
        activity.select(item);

        shadowOf(activity).clickMenuItem(R.id.download);

        // Waits for the item url's cache entry to reach DOWNLOADED, then checks that the stored
        // file is not empty.
        assertTrue(Host.idleUntil(() -> activity.cacheService.getItem(item.url).status
                == CacheItem.CacheStatus.DOWNLOADED, 10000));
        assertTrue(new File(activity.cacheService.getFilePath(item.url)).length() > 0);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void columnGridPicksSpanCountOnLargeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(layoutManager);
        // twice the screen's width: the column closest to a third of the screen is a sixth of it
        view.layout(0, 0, 2 * DisplayHelper.getScreenWidth(context), 100);

        // Called directly so the span count is computed from the width already laid out.
        layoutManager.onAttachedToWindow(view);

        assertEquals(6, layoutManager.getSpanCount());
    }
}
