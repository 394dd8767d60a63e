/*
 * Keeps the cache state for each URI (file path, status, progress, completion) in an
 * access-ordered LinkedHashMap bounded by capacity, and persists it as a tab-separated text file.
 * Every mutator has the same two steps: it changes entries under the object lock, then calls
 * changed() outside the lock. changed() deletes the files of entries that the put evicted and
 * notifies the delete and status listeners. removeEldestEntry only records evictions in the shared
 * evicted list, so file deletion and callbacks never run while the lock is held. save writes a
 * header line and then one line per entry, least recently used first; load reads that format back.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Context;
import android.os.Environment;

import com.telnoria.happy_asmara_full_album.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by URI, least recently used first. Past its capacity the map drops its
 * least recently used entry and deletes that entry's file. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A placeholder that never holds an entry: a map of capacity 0 creates none.
     */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Subfolder of the public Music directory; every path from createPath lies inside it.
     */
    static final String DIRECTORY_NAME = "happy_asmara_full_album";
    /**
     * First line of every saved file. load rejects any file whose first line differs, so changing
     * this text makes existing files unreadable.
     */
    private static final String HEADER = "AudioCacheMap 1";

    /**
     * Listeners are public and set without the lock; changed() reads each into a local once, so a
     * reassignment between the null check and the call cannot lead to a null call.
     */
    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * With 0, entry() never creates entries and mergeFrom copies nothing.
     */
    private final int capacity;
    /**
     * Access-ordered (third argument true), so get() moves an entry to the most recent end just as
     * put() does; read-only calls such as isCached or getFilePath therefore change which entry is
     * evicted next.
     */
    private final LinkedHashMap<String, CacheItem> entries;
    /** {uri, path} of entries dropped by the last puts, whose files are still to be deleted. */
    private final List<String[]> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion. With capacity 2, adding a third URI makes size()
                // 3, so the least recently used entry is recorded and removed. Its file is not
                // touched here, because this runs under the lock; changed() deletes it later.
                if (size() > AudioCacheMap.this.capacity) {
                    evicted.add(new String[]{eldest.getKey(), eldest.getValue().path});
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The folder for audio files, found without a Context: this app's folder under the public
     * Music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI, numbered ("name-1.mp3") when another entry or
     * file has the name. The URI's own current path is reused.
     */
    public synchronized String createPath(String uri) {
        String name = fileName(uri);
        int dot = name.lastIndexOf('.');
        // For "song.mp3" the stem is "song" and the extension ".mp3", giving the candidates
        // song.mp3, song-1.mp3, song-2.mp3 and so on. A name without a dot, or with only a leading
        // dot such as ".mp3", is kept whole as the stem with no extension.
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        // The URI's own entry is read first so that its current path can be handed back, although
        // isUsed would count that path as taken.
        CacheItem own = entries.get(uri);
        File dir = new File(getDirectory());
        for (int n = 0; ; n++) {
            String path = new File(dir, (n == 0) ? name : stem + "-" + n + ext).getAbsolutePath();
            if (own != null && path.equals(own.path)) {
                return path;
            }
            // A candidate is free only if no entry owns it and neither the file nor a ".part" file
            // of that name exists on disk.
            if (!isUsed(path) && !new File(path).exists() && !new File(path + ".part").exists()) {
                return path;
            }
        }
    }

    /**
     * Linear scan over all entries, since paths are not indexed.
     */
    private boolean isUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /** The URI's base name without its query, or "audio" when it has none. */
    private static String fileName(String uri) {
        // The split drops everything from the first '?' or '#', so a query or fragment never
        // reaches the file name; a null uri becomes "" first.
        String name = AudioCacheService.baseName((uri != null) ? uri.split("[?#]")[0] : "");
        return name.isEmpty() ? "audio" : name;
    }

    /** The entry for uri, created if missing; null for a null uri or a map of capacity 0. */
    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        // Capacity 0 blocks creation, which keeps emptyCache empty. A null uri is never inserted
        // as a key.
        if (item == null && uri != null && capacity > 0) {
            item = CacheItem.empty();
            entries.put(uri, item);
        }
        return item;
    }

    /** Deletes the files of evicted entries and tells the listeners. Called without the lock. */
    private void changed(String uri, CacheStatus newStatus) {
        // The list is copied and cleared under the lock, so each evicted entry is handled by one
        // caller only, even when several threads reach changed() at once.
        List<String[]> dropped = null;
        synchronized (this) {
            if (!evicted.isEmpty()) {
                dropped = new ArrayList<>(evicted);
                evicted.clear();
            }
        }
        if (dropped != null) {
            for (String[] entry : dropped) {
                String path = entry[1];
                // An empty path means no file was ever assigned: nothing is deleted and the delete
                // listener is not told.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as success; otherwise success is the
                    // result of File.delete.
                    boolean success = !file.exists() || file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(entry[0], path, success);
                    }
                }
            }
        }
        AudioCacheManager.StatusListener listener = statusListener;
        // setPath, setComplete and mergeFrom pass null here, so they only run the eviction
        // cleanup.
        if (newStatus != null && listener != null) {
            listener.onStatusChanged(uri, newStatus);
        }
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null) {
                // A null path is stored as "", so readers get "" instead of null.
                item.path = (path != null) ? path : "";
            }
        }
        changed(uri, null);
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = entries.get(uri);
        // Returns "" for an unknown URI; the lookup also marks the entry most recently used.
        return (item != null && item.path != null) ? item.path : "";
    }

    public String getFileName(String uri) {
        return AudioCacheService.baseName(getFilePath(uri));
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = entries.get(uri);
        return item != null && item.complete;
    }

    public synchronized boolean hasEntry(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    /** A copy of the entry, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = entries.get(uri);
        // Returns a copy, so callers cannot change the stored entry outside the lock.
        return (item != null)
            ? new CacheItem(item.path, item.status, item.progress, item.complete)
            : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String uri) {
        CacheItem item = entries.get(uri);
        // An unknown URI reads as READY, the same status load gives to an unfinished queued or
        // running download.
        return (item != null) ? item.status : CacheStatus.READY;
    }

    public void setStatus(String uri, CacheStatus status) {
        setProgress(uri, -1, status);
    }

    public void setProgress(String uri, int progress) {
        setProgress(uri, progress, null);
    }

    /**
     * A negative progress or a null status leaves that field as it is. The status listener hears
     * of a status that differs from the old one.
     */
    public void setProgress(String uri, int progress, CacheStatus status) {
        // Stays null unless the status actually changes, so setting the same status twice notifies
        // only once.
        CacheStatus newStatus = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null) {
                if (progress >= 0) {
                    item.progress = progress;
                }
                if (status != null && status != item.status) {
                    item.status = status;
                    newStatus = status;
                }
            }
        }
        changed(uri, newStatus);
    }

    public void setComplete(String uri, boolean complete) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null) {
                item.complete = complete;
            }
        }
        changed(uri, null);
    }

    /** Copies other's entries in; where both hold a URI, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under other's lock and applied under this lock in a separate step, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                CacheItem i = e.getValue();
                copy.put(e.getKey(), new CacheItem(i.path, i.status, i.progress, i.complete));
            }
        }
        synchronized (this) {
            if (capacity > 0) {
                // putAll inserts through put, so entries beyond capacity evict the least recently
                // used ones, and changed() below deletes their files.
                entries.putAll(copy);
            }
        }
        changed(null, null);
    }

    /**
     * Reads a map written by save from the app's private file. A download that was queued or
     * running when it was saved is taken as stopped.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file does not exist;
        // AudioCacheLoader reports that case separately, and AudioCacheUpdater replaces it with an
        // empty map.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            context.openFileInput(filename), "UTF-8"));
        try {
            if (!HEADER.equals(reader.readLine())) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            // Entries evicted while loading are only recorded; their files are deleted when a
            // later mutator calls changed().
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    // The -1 limit keeps empty fields, including trailing ones. Fields after the
                    // fifth are ignored.
                    String[] f = line.split("\t", -1);
                    if (f.length < 5) {
                        throw new IOException("Bad line in " + filename + ": " + line);
                    }
                    boolean complete = Boolean.parseBoolean(f[4]);
                    // valueOf and parseInt throw IllegalArgumentException or its subclass
                    // NumberFormatException; both are turned into the IOException below.
                    CacheStatus status = CacheStatus.valueOf(f[2]);
                    // For example, a line with DOWNLOADING, progress 40 and complete false loads
                    // as READY with progress 40.
                    if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                        status = complete ? CacheStatus.DOWNLOADED : CacheStatus.READY;
                    }
                    // Decoding undoes save's URL encoding.
                    map.entries.put(URLDecoder.decode(f[0], "UTF-8"), new CacheItem(
                        URLDecoder.decode(f[1], "UTF-8"), status, Integer.parseInt(f[3]), complete));
                }
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the map, least recently used first, to the app's private file.
     */
    public void save(Context context, String filename) throws IOException {
        // Saves run one at a time, each writing the map as it is then, so a later change is never
        // overwritten by an older copy.
        synchronized (AudioCacheMap.class) {
            // The whole text is built in memory before the file is opened, so the map lock is held
            // only while entries are read, not during I/O.
            StringBuilder text = new StringBuilder(HEADER).append('\n');
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                    CacheItem item = e.getValue();
                    // URL encoding keeps tabs and newlines in keys or paths from splitting fields
                    // or lines.
                    text.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('\t')
                        .append(URLEncoder.encode(item.path != null ? item.path : "", "UTF-8"))
                        .append('\t').append(item.status.name())
                        .append('\t').append(item.progress)
                        .append('\t').append(item.complete).append('\n');
                }
            }
            // MODE_PRIVATE replaces an existing file of the same name instead of appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
