/*
 * Resolves an AudioItem to a ResolvedTrack on a new thread for each call, then posts the outcome
 * to the main looper. An existing file at item.path is used without any network access. Otherwise
 * one HTTP request checks the response status and content type. On failure the listener first gets
 * onStatus with a message and an error code; it always gets onResolved afterwards, with null when
 * nothing playable was found.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the location that a track plays from, off the main thread, and answers on it: its cached
 * file when there is one, else its URL, which must answer 2xx with content that is not text/html.
 */
final class TrackResolver {
    /** The URL is unreachable or unreadable. */
    static final int ERROR_UNREACHABLE = -1;
    /** The URL answers with something that is not audio. */
    static final int ERROR_NOT_AUDIO = -3;

    interface Listener {
        void onResolved(ResolvedTrack track);

        void onStatus(String message, int code);
    }

    private final Context context;
    /**
     * Bound to the main looper, so both listener calls run on the main thread whichever thread
     * called resolve.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackResolver(Context context) {
        // Keeps the application context so the worker thread does not hold a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();
    }

    void resolve(final AudioItem item, final Listener listener) {
        new Thread(() -> {
            ResolvedTrack track = null;
            String message = null;
            int code = 0;
            // A null, empty or nonexistent path falls through to the network.
            if (item.path != null && item.path.length() > 0 && new File(item.path).exists()) {
                track = new ResolvedTrack(item.path, null);
            } else {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(item.url).openConnection();
                    // getResponseCode sends the request. HttpURLConnection follows same-protocol
                    // redirects by default, so the status and type come from the final response.
                    int status = connection.getResponseCode();
                    String type = connection.getContentType();
                    // Any status outside 200 to 299, such as 404, is reported as unreachable.
                    if (status < 200 || status > 299) {
                        code = ERROR_UNREACHABLE;
                        message = context.getString(R.string.track_unreachable, item.url);
                    } else if (type != null && type.startsWith("text/html")) {
                        code = ERROR_NOT_AUDIO;
                        message = context.getString(R.string.track_not_audio, item.url, type);
                    } else {
                        // getURL returns the address after redirects, so the player opens the
                        // final location.
                        track = new ResolvedTrack(connection.getURL().toString(), type);
                    }
                } catch (IOException | RuntimeException e) {
                    code = ERROR_UNREACHABLE;
                    message = context.getString(R.string.track_unreachable, item.url);
                } finally {
                    // Only the headers are used and the body is never read; the connection is
                    // disconnected whatever the outcome.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Copied into final locals so the posted lambda can capture them.
            final ResolvedTrack result = track;
            final String statusMessage = message;
            final int statusCode = code;
            handler.post(() -> {
                // onStatus is called only on error, and before onResolved, so a listener can show
                // the message before it reacts to a null result.
                if (statusMessage != null) {
                    listener.onStatus(statusMessage, statusCode);
                }
                listener.onResolved(result);
            });
        }).start();
    }
}
