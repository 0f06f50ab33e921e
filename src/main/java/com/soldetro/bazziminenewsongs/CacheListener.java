/*
 * Gets a call from a CacheStore when a track's cache state is set to a new value.
 */
package com.soldetro.bazziminenewsongs;

public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
