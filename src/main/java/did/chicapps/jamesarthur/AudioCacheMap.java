/*
 * Stores cache entries in an access-ordered LinkedHashMap, so every lookup through item or get,
 * and every setter, marks an entry as most recently used. A put can evict the eldest entry and
 * delete its file. Setters on an unknown key create the entry first, so writing to a new key may
 * push an old one out. Loaders, savers and the updater move a map to and from a file through
 * readFrom and writeTo, with one JSON line per entry.
 */
package did.chicapps.jamesarthur;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by key (the track's URI), kept least recently used first. Past its
 * capacity the eldest entry is dropped, its file deleted and the outcome told to deleteCallback;
 * each status change is told to statusListener. The methods are synchronized because the saver
 * and the updater read a map on their worker threads.
 */
public class AudioCacheMap {

    /**
     * deleted is File.delete's result, so false means the file was there but could not be removed.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map"; with no capacity it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not final: it can be set after construction, and eviction reads it at that moment.
     */
    DeleteCallback deleteCallback;
    /**
     * Set from outside after construction. It is called only from setStatus, and only when the
     * status actually changes.
     */
    AudioCacheManager.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true selects access order: get and put move a key to the end, so
        // iteration runs from least to most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion. With capacity 3, the fourth distinct key makes
                // the size 4, and the eldest entry is removed.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                // An entry with no file name, or whose file is gone, is still removed, but no
                // delete is attempted and the callback is not told.
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Reading or creating an entry both count as access, so the entry becomes the most recent and
     * a new one can evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the other map's entries; where both hold a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The entries are copied under the other map's lock and written under this one, so the two
        // locks are never held together. Both maps then hold the same CacheItem objects, and
        // merged keys become the most recent here.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * true only for an entry that exists and is marked downloaded; a key that is merely queued or
     * downloading gives false.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Returns the live entry, so changing it changes the map. For a missing key it returns a fresh
     * empty item that is not stored, and changes to that item are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of the entry's file, or "" while it has none.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Not synchronized because it reads no map state; the path is rebuilt from the external
     * storage root on every call.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The same name for the same key: a name drawn from the key, with the extension of its URI.
     */
    public String createFileName(String key) {
        // nameUUIDFromBytes is deterministic, so a key always maps to the same name. A URI ending
        // in "track.mp3" gives that UUID plus ".mp3"; a URI with no extension gives the bare UUID.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        // The listener runs outside the lock, so it can call back into this map without deadlock.
        // Setting the same status twice notifies only once.
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Two separately locked steps: a reader between them can see the new progress with the old
     * status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Writes one JSON object a line, least recently used first.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open and the caller
        // must close it.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            // Iterating entrySet does not count as access, so saving leaves the usage order as it
            // was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        + "\n");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writer.flush();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            // Each line fills the entry for its key, so a later line with the same key overwrites
            // an earlier one. A missing field or an unknown status name ends the read with an
            // IOException, and entries read before that line stay in the map.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                JSONObject json = new JSONObject(line);
                CacheItem item = item(json.getString("key"));
                item.fileName = json.getString("fileName");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
