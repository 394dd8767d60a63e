/*
 * Runs one set of tests against three playlist manager services. The managers differ in their
 * action prefix, their extra prefix, and the names of their static status, setter and getter
 * methods. Each parameter row supplies these, and call finds the methods by reflection. setUp
 * clears the manager's static playlist and registers a local receiver for the five answer
 * broadcasts. run starts the manager with an intent, lets Host deliver it, and compares the
 * broadcasts heard, in order, with the expected list.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three playlist managers, each driven through its own intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String FILE = "playlist.json";

    /**
     * {0} names each run after its manager class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Row order matches the constructor: class, action prefix, extra prefix, then the status
        // query, setter and getter method names.
        return Arrays.asList(
                new Object[] {AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                        "com.sampledev.happy_asmara_full_album.PlaylistManager.extra.",
                        "readStatus", "setCurrentPlaylist", "getCurrentPlaylist"},
                new Object[] {Audioplayer_1611730734_954a4cab75_PlaylistManager.class,
                        Audioplayer_1611730734_954a4cab75_PlaylistManager.getActionPrefix(),
                        "com.telnoria.happy_asmara_full_album.PlaylistManager.extra.",
                        "readStatus", "setLoadedPlaylist", "getLoadedPlaylist"},
                new Object[] {Audioplayer_1611731819_8d85af8ccf_PlaylistManager.class,
                        Audioplayer_1611731819_8d85af8ccf_PlaylistManager.getActionPrefix(),
                        "com.harbordev.happy_asmara_full_album.PlaylistManager.extra.",
                        "getStatus", "setCurrentPlaylist", "getCurrentPlaylist"});
    }

    private final Class<? extends Service> manager;
    private final String actions;
    private final String extras;
    private final String statusQuery;
    private final String setter;
    private final String getter;
    /**
     * Each broadcast heard, recorded as its action suffix plus the STATUS extra when one is
     * present, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(extras + "STATUS");
            // Strips the prefix and "broadcast.", so actions + "broadcast.PLAYLIST_SAVED" is
            // recorded as PLAYLIST_SAVED.
            String action = intent.getAction().substring((actions + "broadcast.").length());
            received.add(status == null ? action : action + " " + status);
        }
    };

    public PlaylistManagersTest(Class<? extends Service> manager, String actions, String extras,
            String statusQuery, String setter, String getter) {
        this.manager = manager;
        this.actions = actions;
        this.extras = extras;
        this.statusQuery = statusQuery;
        this.setter = setter;
        this.getter = getter;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The playlist is static and outlives a test, so it is cleared first; the cast passes null
        // as one argument instead of as a null varargs array.
        call(setter, (Object) null);
        IntentFilter filter = new IntentFilter();
        // Accepts broadcasts that carry CATEGORY_DEFAULT; an intent with a category the filter
        // lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actions + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void firstRunExpandsAndSavesThenLoadsTheSavedPlaylist() throws Exception {
        // With no file saved yet, a load answers NOT_LOADED with status NOT_FOUND.
        run(load(0), "PLAYLIST_NOT_LOADED NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, call(statusQuery, app));

        // A bare playlist that expand fills from the album's resource arrays.
        call(setter, new Playlist.PlaylistBuilder("album", "Happy Asmara").build());
        // SAVE_AFTER_EXPANDING true is expected to give EXPANDED then SAVED, and to leave
        // playlist.json behind.
        run(expand(true), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, call(statusQuery, app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        Playlist expanded = (Playlist) call(getter);
        assertTracks(expanded);
        // the audio service plays from the expanded playlist
        Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(app,
                expanded.items.get(1).url, null)).create().startCommand(0, 1).destroy();
        // The assertion reads the same object the getter returned, so it checks that playing the
        // second URL moved that shared instance to item 1.
        assertEquals(1, expanded.currentItem);

        // Clearing the in-memory playlist makes the next load read the saved file; load(0) accepts
        // the file just written, giving FRESH.
        call(setter, (Object) null);
        run(load(0), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, call(statusQuery, app));
        assertTracks((Playlist) call(getter));
    }

    @Test
    public void loadRejectsStaleAndUnreadableFiles() throws Exception {
        // Saving an empty playlist yields a file in the managers' own JSON format, whose
        // savedTimeMillis is then moved an hour back.
        new Playlist.PlaylistLoader(new Playlist()).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        write(json.put("savedTimeMillis", System.currentTimeMillis() - 3_600_000L).toString());
        // A file saved 3,600,000 ms ago against a 60,000 ms limit gives STALE.
        run(load(60_000), "PLAYLIST_NOT_LOADED STALE");

        // The file exists but is not JSON, so the load gives ERROR_LOADING and not NOT_FOUND.
        write("not a playlist");
        run(load(0), "PLAYLIST_NOT_LOADED ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, call(statusQuery, app));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // With no setter call, the playlist is still the null from setUp, so expanding fails with
        // ERROR_EXPANDING.
        run(expand(false), "ERROR ERROR_EXPANDING");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, call(statusQuery, app));
    }

    @Test
    public void cancelEndsTheLoadAndExpansionOfItsInstance() throws Exception {
        call(setter, new Playlist.PlaylistBuilder("album", "Happy Asmara").build());
        // Built directly and not through Host, so all three intents reach one instance in the
        // order given: CANCEL first, then LOAD and EXPAND.
        ServiceController<? extends Service> service =
                Robolectric.buildService(manager, intent("CANCEL")).create().startCommand(0, 1);
        service.withIntent(load(0)).startCommand(0, 2);
        service.withIntent(expand(false)).startCommand(0, 3);
        // Waits for both cancellation broadcasts before destroy runs.
        waitFor(2);
        service.destroy();
        // the managers follow a cancelled expansion with an ERROR_EXPANDING broadcast too
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                received.subList(0, 2));
    }

    @Test
    public void statusQueriesReadTheLastStatus() throws Exception {
        // Before anything is written to the manager's preferences, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(statusQuery, app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // each manager keeps its status under "STATUS" in preferences named after its prefix
            app.getSharedPreferences(actions.substring(0, actions.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", s.name()).commit();
            // Every enum value written by name reads back as the same value.
            assertEquals(s, call(statusQuery, app));
            // The three helper queries are checked against each status: EXPANDING makes all three
            // true, LOADING only isLoadingOrExpanding, SAVING only isSavingOrExpanding.
            boolean expanding = s == PlaylistStatus.EXPANDING;
            assertEquals(expanding, call("isExpanding", app));
            assertEquals(expanding || s == PlaylistStatus.LOADING, call("isLoadingOrExpanding", app));
            assertEquals(expanding || s == PlaylistStatus.SAVING, call("isSavingOrExpanding", app));
        }
    }

    private Intent intent(String action) {
        // An explicit intent under the manager's own action prefix; every intent names the same
        // playlist file.
        return new Intent(actions + "action." + action, null, app, manager)
                .putExtra(extras + "FILENAME", FILE);
    }

    private Intent load(long maxAgeMillis) {
        // MAX_AGE_MILLISECS limits how old the saved file may be for the load to accept it.
        return intent("LOAD").putExtra(extras + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(boolean save) {
        // The four resource arrays describe the album's files, titles, descriptions and track
        // types; assertTracks checks the first two against the expanded playlist.
        return intent("EXPAND").putExtra(extras + "SAVE_AFTER_EXPANDING", save)
                .putExtra(extras + "FILES_RES_ID", R.array.album_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.album_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.album_track_types);
    }

    /** Starts the manager as the system would and checks the broadcasts that answer. */
    private void run(Intent intent, String... expected) {
        // Cleared first, so only this start's answers are compared; a broadcast beyond the
        // expected count that arrives before the wait ends fails the equality.
        received.clear();
        // Robolectric only records this start; Host.idleUntil inside waitFor delivers it.
        app.startService(intent);
        waitFor(expected.length);
        assertEquals(Arrays.asList(expected), received);
    }

    private void waitFor(int broadcasts) {
        assertTrue("no answer", Host.idleUntil(() -> received.size() >= broadcasts, 10_000));
    }

    private void write(String text) throws Exception {
        // Overwrites the playlist file in the app's private files directory, where the managers
        // read it.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void assertTracks(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            urls.add(item.url);
            titles.add(item.title);
        }
        // Order matters: the expanded items must follow the resource arrays one to one.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.album_files)), urls);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.album_titles)), titles);
    }

    /** Calls one of the manager's static methods, whose names differ between managers. */
    private Object call(String name, Object... args) throws Exception {
        // Matches by name only and takes the first declared method with that name; the null
        // receiver passed to invoke works only for static methods.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
