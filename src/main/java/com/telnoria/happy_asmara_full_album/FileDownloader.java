/*
 * Started with intents carrying FROM_URI and TO_PATH extras. onStartCommand records each new URI
 * in downloads and hands a Download to a single-thread executor, so transfers run one after
 * another. Each Download fetches over HTTP into a .part file and renames it into place on success.
 * It then removes itself from downloads, broadcasts its result locally with the request's extras
 * and posts stopIfIdle to the main thread. The service stops itself when nothing is queued or
 * running after a command or a finished transfer; onDestroy cancels what remains.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, one file at a time. The data goes to
 * TO_PATH + ".part", which is renamed only when complete. DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR are broadcast with the request's extras. The CANCEL action stops the
 * download of its FROM_URI, queued or running.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL =
        "com.example.happy_asmara_full_album.FileDownloader.action.CANCEL";
    private static final String BROADCAST =
        "com.example.happy_asmara_full_album.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.happy_asmara_full_album.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Queued and running downloads by URI; touched by the main thread and the worker. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * The newest start id, passed to stopSelf so the service stops only if no later command has
     * arrived.
     */
    private int lastStartId;

    private final Runnable stopIfIdle = new Runnable() {
        @Override
        public void run() {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = (fromUri != null) ? downloads.get(fromUri) : null;
                if (download != null) {
                    download.cancel();
                }
            } else if (fromUri != null && fromUri.length() > 0
                    && !downloads.containsKey(fromUri)) {
                // A URI that is already queued or running is ignored, so repeating a request never
                // starts a second transfer; a missing or empty FROM_URI is dropped.
                Download download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }
        // Runs after every command, so a cancel, a null intent or an ignored request with nothing
        // queued stops the service at once.
        stopIfIdle.run();
        // The system neither restarts the service nor redelivers the intent after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        // shutdownNow interrupts the worker and drops queued downloads, which then never broadcast
        // a result.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        private final String toPath;
        private volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        /** The running transfer stops at its next read. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            String result;
            String message = null;
            File part = null;
            try {
                // A download cancelled while still queued ends here, without a DOWNLOADING
                // broadcast.
                if (cancelled) {
                    result = "CANCELLED";
                } else if (toPath == null || toPath.isEmpty()) {
                    result = "ERROR";
                    message = "No file to download " + fromUri + " to";
                } else {
                    send(new Intent(BROADCAST + "DOWNLOADING"));
                    part = new File(toPath + ".part");
                    message = fetch(part);
                    if (message != null) {
                        result = "ERROR";
                    } else if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        moveIntoPlace(part, new File(toPath));
                        result = "DOWNLOADED";
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An exception after a cancel is reported as CANCELLED. Otherwise it is an ERROR,
                // carrying the exception's message, or its class name when it has none.
                result = cancelled ? "CANCELLED" : "ERROR";
                message = "Unable to download " + fromUri + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            // The partial file is kept only on success, where it has already been renamed; every
            // other outcome deletes it.
            if (part != null && !"DOWNLOADED".equals(result)) {
                part.delete();
            }
            // Removed before the result is broadcast and stopIfIdle is posted, so a receiver can
            // request the same URI again and stopIfIdle sees the map without this download.
            downloads.remove(fromUri);
            Intent broadcast = new Intent(BROADCAST + result);
            if ("ERROR".equals(result)) {
                broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
            }
            send(broadcast);
            mainHandler.post(stopIfIdle);
        }

        /**
         * Returns null when the data is in part (or the download was cancelled), else why the
         * answer was refused.
         */
        private String fetch(File part) throws IOException {
            URLConnection c = new URL(fromUri).openConnection();
            // A file: or any other non-HTTP URL is refused with a message instead of being read.
            if (!(c instanceof HttpURLConnection)) {
                return "Not an HTTP address: " + fromUri;
            }
            HttpURLConnection conn = (HttpURLConnection) c;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    conn.setRequestProperty("Accept", accept);
                }
                int code = conn.getResponseCode();
                // Only 2xx codes pass. A 404 returns "HTTP 404 Not Found: " followed by the URI,
                // which run turns into ERROR.
                if (code < 200 || code >= 300) {
                    return "HTTP " + code + " " + conn.getResponseMessage() + ": " + fromUri;
                }
                String type = conn.getContentType();
                if (type != null && isUnacceptable(type)) {
                    return "Unacceptable content type " + type + ": " + fromUri;
                }
                // This is -1 when the server sends no length; sendProgress then reports
                // TOTAL_BYTES as 0.
                long total = conn.getContentLength();
                File dir = part.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long count = 0;
                try (InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // Starting at 0 makes the first chunk report at once; later reports come at
                    // most every PROGRESS_INTERVAL_MS.
                    long nextReport = 0;
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        count += n;
                        if (System.currentTimeMillis() >= nextReport) {
                            sendProgress(count, total);
                            nextReport = System.currentTimeMillis() + PROGRESS_INTERVAL_MS;
                        }
                    }
                }
                if (!cancelled) {
                    // A final report with the true end: when the length is unknown, 5000 bytes
                    // read is reported as 5000 of 5000, so receivers can show completion.
                    sendProgress(count, (total >= 0) ? total : count);
                }
                return null;
            } finally {
                conn.disconnect();
            }
        }

        private boolean isUnacceptable(String contentType) {
            List<String> types = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String mime = contentType.split(";")[0].trim();
            if (types != null) {
                for (String type : types) {
                    if (type != null && (type.equalsIgnoreCase(mime) || (type.endsWith("/*")
                            && mime.regionMatches(true, 0, type, 0, type.length() - 1)))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void moveIntoPlace(File part, File target) throws IOException {
            // The old target is deleted first because File.renameTo is not guaranteed to replace
            // an existing file. A failed rename throws, which run reports as ERROR and which
            // deletes the part file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("unable to write " + target);
            }
        }

        /** TOTAL_BYTES is 0 while the length is unknown. */
        private void sendProgress(long bytes, long total) {
            Intent broadcast = new Intent(BROADCAST + "PROGRESS");
            broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            broadcast.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
            send(broadcast);
        }

        /** The broadcast carries the request's extras; LocalBroadcastManager delivers it on the main thread. */
        private void send(Intent broadcast) {
            if (request.getExtras() != null) {
                // The request's extras go in first and the broadcast's own extras are put over
                // them, so keys such as PROGRESS_BYTES win over request keys of the same name.
                Intent extras = new Intent().putExtras(request);
                extras.putExtras(broadcast);
                broadcast.replaceExtras(extras);
            }
            // Once a category is set, a receiver's IntentFilter must list CATEGORY_DEFAULT to
            // match.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }
    }
}
