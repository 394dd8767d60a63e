/*
 * Launches each entry screen as a first start would, through Host, and checks that its list shows
 * the four album titles in order. Other tests reuse start to reach a screen whose rows are already
 * laid out. launch reads and prints each row's text, then renders the whole window into a PNG
 * file.
 */
package com.telnoria.happy_asmara_full_album;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each launcher screen as a first run: the services it starts or binds run, the playlist
 * is expanded from the album's arrays, and the rows it shows are printed and drawn to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    /**
     * The titles both screens must list, in row order.
     */
    private static final List<String> ALBUM = Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4");

    @Test
    public void screen1() throws Exception {
        assertEquals(ALBUM, launch(AudioplayerActivity.class, "screen1"));
    }

    @Test
    public void screen2() throws Exception {
        assertEquals(ALBUM, launch(Audioplayer_1611731819_8d85af8ccf.class, "screen2"));
    }

    /** Starts the screen with the services it starts or binds, and waits until its rows show. */
    static <T extends Activity> T start(Class<T> screen) {
        // Bound before the activity starts, so the bind the activity makes during setup reaches a
        // live instance instead of being run as a start.
        Host.bindable(AudioCacheService.class);
        T activity = Host.start(screen);
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // Waits until the adapter has items and every item has a child view; the item count alone
        // could leave rows missing from getChildAt. The result is not checked here, so a timeout
        // surfaces as a failed assertion in the caller.
        Host.idleUntil(() -> tracks.getAdapter().getItemCount() > 0
                && tracks.getChildCount() == tracks.getAdapter().getItemCount(), 20000);
        return activity;
    }

    static List<String> launch(Class<? extends Activity> screen, String name) throws Exception {
        Activity activity = start(screen);
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each row is taken to be a TextView itself; a row of any other type would throw
            // ClassCastException.
            rows.add(((TextView) tracks.getChildAt(i)).getText().toString());
            System.out.println(name + " row " + (i + 1) + ": " + rows.get(i));
        }
        View screenView = activity.getWindow().getDecorView();
        // setup has already measured the decor view, so its size is nonzero; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // Written relative to the working directory; this fails with FileNotFoundException if
        // target/ does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return rows;
    }
}
