package com.miletia.mongoose.sounds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI -> CacheItem, at most cacheSize entries. Past that, the unpinned entry
 * used least recently leaves and its file is deleted. Saved to and loaded from a JSON file that
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    private final int cacheSize;
    // Access order: the eldest entry is the one used least recently.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The temporary file that a download to path writes before it is complete.
     */
    static String tempPathFor(String path) {
        return path + ".part";
    }

    /**
     * The folder that downloaded sounds go to: "audio_cache" in the temporary folder, which
     * Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True once the URI has been downloaded into this cache, whether or not its file is still
     * there.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path.length() > 0;
    }

    /**
     * True when the URI's downloaded file is on disk.
     */
    public synchronized boolean isDownloaded(String uri) {
        return isCached(uri) && new File(items.get(uri).path).exists();
    }

    /**
     * The file that the URI was, or will be, downloaded to.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    public String createTempPath(String uri) {
        return tempPathFor(getPath(uri));
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        itemFor(uri).tempPath = tempPath;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        itemFor(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int percent) {
        itemFor(uri).progress = percent;
    }

    public void setProgress(String uri, int percent, CacheItem.Status status) {
        setProgress(uri, percent);
        setStatus(uri, status);
    }

    /**
     * Tells the status listener. DOWNLOADED records the file that the URI downloads to.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (status == CacheItem.Status.DOWNLOADED) {
            setDownloaded(uri, getPath(uri));
        } else {
            synchronized (this) {
                itemFor(uri).status = status;
            }
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Records the URI as downloaded to path.
     */
    synchronized void setDownloaded(String uri, String path) {
        CacheItem item = itemFor(uri);
        item.path = path;
        item.status = CacheItem.Status.DOWNLOADED;
        item.progress = 100;
    }

    /**
     * Takes in the entries of another map; where both hold a URI, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            evict(null);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    // Removes the least recently used unpinned entries, other than keep, while the map is too big.
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > cacheSize && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                it.remove();
                final String path = entry.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override public final void onResult(boolean success) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(entry.getKey(), path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Writes the entries to file, least recently used first.
     */
    public void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("tempPath", item.tempPath)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("pinned", item.pinned));
                }
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a stream to its end as UTF-8 text, then closes it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Adds the entries of file; throws FileNotFoundException when it is missing and IOException
     * when it can't be read.
     */
    public void load(File file) throws IOException {
        String text = readText(new FileInputStream(file));
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            Map<String, CacheItem> loaded = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = o.getString("path");
                item.tempPath = o.getString("tempPath");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.pinned = o.getBoolean("pinned");
                loaded.put(o.getString("uri"), item);
            }
            synchronized (this) {
                items.putAll(loaded);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
