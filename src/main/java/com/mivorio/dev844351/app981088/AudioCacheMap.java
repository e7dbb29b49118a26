package com.mivorio.dev844351.app981088;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. Worker threads and the main thread use it at the
 * same time, so every access holds the lock, and the listeners are called after it is released.
 * Past its capacity it drops the least recently used entries and deletes their files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A sentinel that stands for "no cache". It is compared with ==.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_MAGIC = 0x41434D31;

    /**
     * Called on every change of an entry.
     */
    volatile CacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private int nameCount;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    /**
     * Returns a copy, or CacheItem.empty() for an unknown URL.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The setters create a missing entry.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(url).state = state;
        }
        changed(url, state);
    }

    public void setFlagged(String url, boolean flagged) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.flagged = flagged;
            state = item.state;
        }
        changed(url, state);
    }

    public void setSize(String url, int size) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.size = size;
            state = item.state;
        }
        changed(url, state);
    }

    public void setSizeStatus(String url, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(url);
            item.size = size;
            item.state = state;
        }
        changed(url, state);
    }

    public void setFileName(String url, String fileName) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.fileName = fileName;
            state = item.state;
        }
        changed(url, state);
    }

    public String getFolder() {
        return CachePrefs.getCacheFolder();
    }

    /**
     * A new name on every call, made of a time stamp, a counter and the URL's last segment.
     */
    public synchronized String createFileName(String url) {
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "track";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName;
        do {
            fileName = Long.toString(System.currentTimeMillis(), 36) + "-" + (++this.nameCount) + "_" + name;
        } while (new File(getFolder(), fileName).exists());
        return fileName;
    }

    /**
     * Returns "" when the URL has no entry or no file name yet.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? pathOf(item) : "";
    }

    /**
     * Where HttpFetcher keeps the file while it downloads.
     */
    public String getTempPath(String url) {
        String path = getFilePath(url);
        return path.length() > 0 ? path + HttpFetcher.TEMP_SUFFIX : "";
    }

    /**
     * Copies the other map's entries into this one. On a URL both have, the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            this.items.putAll(entries);
        }
        trim();
    }

    /**
     * Reads what write wrote. A file in any other form throws IOException.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_MAGIC)
            throw new IOException("Not an audio cache file");
        int count = data.readInt();
        if (count < 0)
            throw new IOException("Damaged audio cache file");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < count; i++) {
            String url = data.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Damaged audio cache file", e);
            }
            item.fileName = data.readUTF();
            item.flagged = data.readBoolean();
            item.size = data.readInt();
            map.items.put(url, item);
        }
        map.trim();
        return map;
    }

    /**
     * Writes the entries, least recently used first, so read restores their order.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        data.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.flagged);
            data.writeInt(item.size);
        }
        data.flush();
    }

    private CacheItem obtain(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getFolder(), item.fileName).getPath() : "";
    }

    private void changed(String url, CacheItem.CacheState state) {
        CacheManager.StatusListener listener = this.statusListener;
        if (listener != null)
            listener.onStatusChanged(url, state);
        trim();
    }

    /**
     * Drops the least recently used entries past the capacity and deletes their files.
     */
    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (this.items.size() <= this.capacity)
                    return;
                Map.Entry<String, CacheItem> eldest = this.items.entrySet().iterator().next();
                key = eldest.getKey();
                path = pathOf(eldest.getValue());
                this.items.remove(key);
            }
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null)
                    listener.onDeleted(key, path, success);
            }
        }
    }
}
