/*
 * Robolectric test of the source AudioService picks: it plays the URL it was started with, or the
 * cached file registered for that URL in the named cache, and marks the matching playlist track as
 * current. The playlist and the cache are handed over statically before the service starts. The
 * cache is removed at the end so later tests do not see it.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Never contacted; ShadowMediaPlayer answers from the media info registered in the test.
     */
    private static final String TRACK1 = "http://localhost:8765/track1.wav";
    private static final String TRACK2 = "http://localhost:8765/track2.wav";
    private static final String FILE1 = "/music/track1.wav";

    @Test
    public void playsWhatItIsStartedWithOrItsCachedFileAndMakesItsItemCurrent() {
        for (String source : new String[] {TRACK2, FILE1}) {
            // Registers 1000 ms of media with no preparation delay for the two sources expected to
            // play. TRACK1 is not registered because its cached FILE1 should be played instead.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist playlist = new Playlist.PlaylistBuilder("album", "Happy Asmara")
                .addTracks(new String[] {TRACK1, TRACK2}, null, null, null).build();
        // The service updates currentItem on this very playlist object, which the assertions read.
        AudioService.onPlaylistLoaded(playlist);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(TRACK1, FILE1);
        cache.setComplete(TRACK1, true);
        // Registered under the cache name that the play intents pass.
        AudioCacheService.putCache("cache.dat", cache);
        Context app = RuntimeEnvironment.getApplication();

        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, TRACK2, "cache.dat")).create().startCommand(0, 1);
        AudioService service = controller.get();
        // Runs the posted main-thread work, such as preparing and starting the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(TRACK2), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        // TRACK2 is at index 1 of the playlist.
        assertEquals(1, playlist.currentItem);

        // The second intent goes to the same service instance, so its player is checked again.
        controller.withIntent(AudioService.createPlayIntent(app, TRACK1, "cache.dat")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(FILE1), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        assertEquals(0, playlist.currentItem);

        // Removes the shared cache before the service is destroyed; destroying it must clear
        // player.
        AudioCacheService.putCache("cache.dat", null);
        controller.destroy();
        assertNull(service.player);
    }
}
