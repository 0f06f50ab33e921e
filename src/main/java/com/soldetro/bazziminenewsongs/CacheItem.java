/*
 * Holds a track's downloaded flag, cache state, file path and progress, all public fields that
 * AudioCacheMap reads and writes directly.
 */
package com.soldetro.bazziminenewsongs;

// a track's entry in the download cache
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /**
     * A new item starts as NONE with an empty path and not downloaded, which is also what getItem
     * reports for unknown URIs.
     */
    public CacheState state = CacheState.NONE;
    public String path = "";
    // the playback position in milliseconds
    public int progress;

    // an entry for a track that the cache does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }
}
