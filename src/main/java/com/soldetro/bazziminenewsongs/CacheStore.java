/*
 * Gives access to the download cache by track URI: getters read an entry's flag, state, path and
 * progress; setters change them; and path helpers name where the files go. AudioCacheMap
 * implements it in memory, and the loader and saver services store it.
 */
package com.soldetro.bazziminenewsongs;

// the download cache's entries, one per track URI
public interface CacheStore {
    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String getCachePath();

    String generatePath(String fromUri);

    void setListener(CacheListener cacheListener);

    void setProgress(String fromUri, int progress);

    /**
     * Sets the progress, then the state, so a listener hearing of the state change already sees
     * the new progress.
     */
    void updateProgress(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void markDownloaded(String fromUri, boolean downloaded);
}
