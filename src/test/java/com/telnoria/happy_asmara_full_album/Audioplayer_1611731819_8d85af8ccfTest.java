/*
 * Robolectric tests of the player screen. Each test starts the screen through LauncherTest.start,
 * so its track rows are already laid out, then taps the first row or picks a menu item. It then
 * polls Host.idleUntil, which idles the main looper and runs started services, until the expected
 * state shows. The tests check the cover and the now-playing title after a tap. They also check
 * that a failed artwork load is remembered by its URI, so a later tap does not try it again, and
 * that the track-info dialog shows the cached file's path and genre.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1611731819_8d85af8ccfTest {
    /**
     * Clicks the RecyclerView's first child view; this depends on the rows already being laid out,
     * which LauncherTest.start waits for, or getChildAt(0) would be null.
     */
    private static void tapFirstTrack(Audioplayer_1611731819_8d85af8ccf activity) {
        ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(0).performClick();
    }

    @Test
    public void tappedTrackShowsCoverWithTitle() {
        Audioplayer_1611731819_8d85af8ccf activity = LauncherTest.start(Audioplayer_1611731819_8d85af8ccf.class);
        ImageView cover = (ImageView) activity.findViewById(R.id.cover);

        tapFirstTrack(activity);

        // The cover only appears after later looper and service work, so the test polls for up to
        // ten seconds instead of asserting right after the click.
        assertTrue(Host.idleUntil(() -> cover.getVisibility() == View.VISIBLE, 10000));
        assertTrue(cover.getDrawable() != null);
        assertEquals("Track 1", activity.nowPlaying.getText().toString());
    }

    @Test
    public void unreadableArtworkIsRecordedAndNotTriedAgain() throws Exception {
        Audioplayer_1611731819_8d85af8ccf activity = LauncherTest.start(Audioplayer_1611731819_8d85af8ccf.class);
        // The file is not created yet, so loading artwork from this URI fails on the first tap.
        File artwork = new File(activity.getCacheDir(), "cover.png");
        String uri = "file://" + artwork.getAbsolutePath();
        // The artwork is pointed at the missing file before the tap that loads it.
        activity.currentPlaylist().artwork = uri;

        tapFirstTrack(activity);
        assertTrue(Host.idleUntil(() -> uri.equals(activity.imageErrorUri), 10000));

        // readable now, but it is not loaded again
        try (FileOutputStream out = new FileOutputStream(artwork)) {
            // A valid 4 by 4 PNG now sits at the same path, so any retry would succeed; the cover
            // staying GONE shows that no retry happened.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tapFirstTrack(activity);
        // A condition that never holds just runs the looper and the services for about half a
        // second, which gives a retry time to show.
        Host.idleUntil(() -> false, 500);
        assertEquals(View.GONE, activity.findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void trackInfoShowsItemPath() throws Exception {
        Audioplayer_1611731819_8d85af8ccf activity = LauncherTest.start(Audioplayer_1611731819_8d85af8ccf.class);
        AudioItem item = activity.items.get(0);
        File file = new File(activity.getCacheDir(), "track1.wav");
        // An empty file is enough, because its metadata comes from the shadow retriever registered
        // below under the same path.
        file.createNewFile();
        AudioCacheMap cache = AudioCacheService.getCache(Audioplayer_1611731819_8d85af8ccf.CACHE_FILENAME);
        // Marks the item's URL as fully cached at that path, so the dialog's location is expected
        // to be the local file.
        cache.setPath(item.url, file.getAbsolutePath());
        cache.setComplete(item.url, true);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        activity.select(item);

        shadowOf(activity).clickMenuItem(R.id.track_info);

        // The dialog is only read once the activity's flag says the track info is ready; until
        // then its fields may still be empty.
        assertTrue(Host.idleUntil(() -> activity.trackInfoAvailable, 10000));
        assertEquals("Location: " + file.getAbsolutePath(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_location)).getText().toString());
        assertEquals("Genre: Dangdut",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_genre)).getText().toString());
    }
}
