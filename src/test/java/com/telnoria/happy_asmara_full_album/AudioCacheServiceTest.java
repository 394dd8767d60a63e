/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a real local HTTP server that
 * serves 100000 known bytes. Each test drives the service through onStartCommand or its direct
 * methods, then uses Host.idleUntil to wait until a recorded local broadcast or a cache state
 * shows the outcome. The receiver registered in setUp records every AudioCache broadcast and, for
 * progress broadcasts, the notification's progress at that moment. setUp passes null to
 * AudioCacheService.putCache for each cache file name the tests use. tearDown releases any held
 * response, stops the server and destroys the service.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.telnoria.happy_asmara_full_album.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here; all names in the tests are built from it.
     */
    private static final String P = "com.example.happy_asmara_full_album.";
    private static final String E = P + "extra.";
    /**
     * setUp fills it with each index cast to a byte, so a byte-for-byte comparison catches
     * misplaced chunks.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final List<Intent> got = new ArrayList<>();
    private final List<int[]> progress = new ArrayList<>();
    /**
     * Holds any request whose path contains "slow" after its first 8192 bytes, for up to 10
     * seconds. tearDown counts it down so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AudioCacheService svc;
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // runs after the service's own receiver has updated the notification
                Notification n = shadowOf((NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                // Records the pair {progress, max} so the download test can check that the last
                // update covered the whole file.
                progress.add(new int[]{n.extras.getInt(Notification.EXTRA_PROGRESS),
                    n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html answer as text/html so the refusal can be tested; every other
            // path answers as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced up front, so a client that stops early sees a short
            // body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first chunk is flushed before the optional wait, so a held download has
                // already started when the test cancels it.
                out.write(AUDIO, 0, 8192);
                out.flush();
                if (path.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool lets a held slow response run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (String name : new String[]{"a.cache", "b.cache", "c.cache", "old.cache"}) {
            AudioCacheService.putCache(name, null);
        }
        app = RuntimeEnvironment.getApplication();
        svc = Host.service(AudioCacheService.class);
        // Progress arrives under a FileDownloader action; every other event arrives under an
        // AudioCache action.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[]{"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        svc.onDestroy(); // LocalBroadcastManager outlives the test: drop the service's receivers
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/audio/" + name;
    }

    private Intent command(String action, String uri) {
        return new Intent(app, AudioCacheService.class)
            .setAction(P + "AudioCache.action." + action).putExtra(E + "FROM_URI", uri);
    }

    /** Waits for an AudioCache broadcast whose extra key has the value (any when key is null). */
    private Intent await(String action, String key, String value) {
        Intent[] found = new Intent[1];
        // Rescans every recorded broadcast on each poll, so a broadcast that arrived before the
        // call also counts. The assertion message names what was awaited if the 10-second wait
        // runs out.
        assertTrue(action + " " + value, Host.idleUntil(() -> {
            for (Intent i : got) {
                if (i.getAction().equals(P + "AudioCache.broadcast." + action)
                        && (key == null || value.equals(i.getStringExtra(E + key)))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private static AudioCacheMap map(String uri, String path) {
        // Capacity 8 and no eviction listener. The entry is marked complete so that isCached
        // reports it.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, path);
        map.setComplete(uri, true);
        return map;
    }

    @Test
    public void downloadShowsProgressStoresFileThenIsInCacheUntilDeleted() throws Exception {
        String uri = url("song.mp3");
        svc.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // The destination path is read from the DOWNLOADED broadcast whose FROM_URI matches.
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(E + "TO_PATH");

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("song.mp3", new File(path).getName());
        // No .part file may remain once the download has finished.
        assertFalse(new File(path + ".part").exists());
        assertTrue(svc.isCached(uri));
        // The last recorded notification state must show the full length as both progress and max.
        assertArrayEquals(new int[]{AUDIO.length, AUDIO.length}, progress.get(progress.size() - 1));
        // The download notification must be gone after the download completes.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification));

        // A second download of a cached uri must answer ALREADY_IN_CACHE with the same path and
        // leave the foreground state.
        svc.onStartCommand(command("DOWNLOAD", uri), 0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(E + "TO_PATH"));
        assertTrue(shadowOf(svc).isForegroundStopped());

        svc.onStartCommand(command("DELETE", uri), 0, 3);
        // DELETED is matched by TO_PATH rather than FROM_URI.
        await("DELETED", "TO_PATH", path);
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String uri = url("page.html");
        svc.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // Error broadcasts carry the uri under FILE rather than FROM_URI.
        String message = await("ERROR", "FILE", uri).getStringExtra(E + "ERROR_MESSAGE");

        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheStatus.ERROR, svc.getItem(uri).status);
        // Neither the final file nor its .part file may remain after a refusal.
        assertFalse(new File(svc.getFilePath(uri)).exists());
        assertFalse(new File(svc.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("slow.mp3");
        svc.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // Waiting for DOWNLOADING ensures the server is holding the response, so the cancel
        // reaches a running transfer.
        await("DOWNLOADING", "FROM_URI", uri);

        svc.cancelDownload(uri);
        Host.runServices();
        // The server is released only after the cancel has been handed to the service, so the
        // transfer cannot finish first.
        release.countDown();
        assertTrue(Host.idleUntil(() -> svc.getItem(uri).status == CacheStatus.CANCELLED, 10000));
        String path = svc.getFilePath(uri);
        // The partial file may disappear a little after the status changes, hence a second wait.
        assertTrue(Host.idleUntil(() -> !new File(path + ".part").exists(), 5000));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void selectFileSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        // b.cache is written first so the switch has something to load.
        map("x", "/music/x.mp3").save(app, "b.cache");
        svc.selectFile("a.cache");
        svc.setComplete("a", true);
        svc.setStatus("a", CacheStatus.DOWNLOADED);

        // Switching files saves a.cache and loads b.cache. A status set right after the switch
        // must survive the load, while entries from a.cache must not.
        svc.selectFile("b.cache");
        svc.setStatus("meanwhile", CacheStatus.ERROR);
        await("SAVED", "FILENAME", "a.cache");
        await("LOADED", "FILENAME", "b.cache");

        assertTrue(AudioCacheMap.load(app, "a.cache").isCached("a"));
        assertTrue(svc.isCached("x"));
        assertTrue(svc.hasEntry("meanwhile"));
        assertFalse(svc.hasEntry("a"));
    }

    @Test
    public void saveCacheOnlyIfChangedAndLoadCache() throws Exception {
        svc.selectFile("c.cache");
        // c.cache does not exist yet, so selecting it reports an error.
        await("ERROR", null, null); // no file yet
        Intent saveIfChanged = command("SAVE_CACHE", null).putExtra(E + "ONLY_IF_CHANGED", true);
        svc.onStartCommand(saveIfChanged, 0, 1);
        // With nothing changed, a save requested with ONLY_IF_CHANGED starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        svc.setStatus("u", CacheStatus.ERROR);
        // After one change the save happens, and the next request, with nothing new, again starts
        // nothing.
        svc.onStartCommand(saveIfChanged, 0, 2);
        await("SAVED", "FILENAME", "c.cache");
        assertTrue(AudioCacheMap.load(app, "c.cache").hasEntry("u"));
        svc.onStartCommand(saveIfChanged, 0, 3);
        assertNull(shadowOf(app).peekNextStartedService());

        // Overwriting c.cache and loading it merges the two: z from the file and u from memory
        // both remain.
        map("z", "/music/z.mp3").save(app, "c.cache");
        svc.onStartCommand(command("LOAD_CACHE", null), 0, 4);
        await("LOADED", "FILENAME", "c.cache");
        assertTrue(svc.isCached("z"));
        assertTrue(svc.hasEntry("u"));
    }

    @Test
    public void loadCacheMergesAndDeletesASecondaryFile() throws Exception {
        map("x", "/music/x.mp3").save(app, "old.cache");
        svc.selectFile("a.cache");
        svc.setStatus("y", CacheStatus.ERROR);

        // Loading a file other than the selected one merges its entries into the current map and
        // then deletes that file.
        svc.loadCache("old.cache");
        await("LOADED", "FILENAME", "old.cache");
        assertTrue(Host.idleUntil(() -> !app.getFileStreamPath("old.cache").exists(), 5000));
        assertTrue(svc.isCached("x"));
        assertTrue(svc.hasEntry("y"));

        svc.loadCache("old.cache"); // flagged not found: not asked again
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAFormerCacheFileGoesToTheUpdater() throws Exception {
        boolean[] autoplayed = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed[0] = true;
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent play = PendingIntent.getBroadcast(app, 0,
            new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("later.mp3");

        svc.selectFile("a.cache");
        svc.onStartCommand(command("DOWNLOAD", uri).putExtra(E + "AUTOPLAY", true)
            .putExtra(E + "AUTOPLAY_INTENT", play), 0, 1);
        // The selected file changes while the download runs. The result must land in a.cache, the
        // file selected when the download started, and not in the current map.
        svc.selectFile("b.cache");
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(E + "TO_PATH");

        // The autoplay PendingIntent must still fire after the switch.
        assertTrue(Host.idleUntil(() -> autoplayed[0], 5000));
        assertTrue(new File(path).exists());
        assertFalse(svc.hasEntry(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, "a.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records only deletions that succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> {
            if (success) {
                deleted.add(uri);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
        }
        map.setPath("1", files[0].getPath());
        map.setPath("2", files[1].getPath());
        // Reading "1" makes it the most recently used entry, so adding "3" evicts "2" instead of
        // "1".
        assertNotNull(map.getItem("1"));
        map.setPath("3", files[2].getPath());

        assertEquals(Collections.singletonList("2"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists() && map.hasEntry("1"));
    }
}
