package com.mivorio.dev844351.app981088;

/**
 * One entry of an AudioCacheMap, keyed there by the track URL. The map hands out copies, so a
 * reader can look at the fields while other threads change the map.
 */
public class CacheItem {
    /**
     * Download and play state of an entry. The name goes out in the STATUS extra of
     * AudioCacheService's STATUS_CHANGE broadcast.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the downloaded file relative to the cache folder, or "" before a download started.
     */
    public String fileName = "";
    /**
     * True while a complete downloaded file exists. It is kept apart from state, because a
     * DOWNLOADED entry moves on to PLAYING and the like.
     */
    public boolean flagged;
    /**
     * The int slot written by setSize and setSizeStatus.
     */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.fileName = this.fileName;
        item.flagged = this.flagged;
        item.size = this.size;
        return item;
    }
}
