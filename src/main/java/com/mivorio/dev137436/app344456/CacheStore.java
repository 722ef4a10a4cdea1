/*
 * Contract for a link-keyed audio cache: readers get one item per link, and setters change its
 * path, position, status and download flag, with a listener told of status changes. AudioCacheMap
 * implements it; there makePath builds a file path in getCacheDirectory from getLocalName.
 */
package com.mivorio.dev137436.app344456;

/**
 * The audio cache as its clients see it: one item per link, with status, path and position.
 */
public interface CacheStore {
    interface CacheListener {
        void onStatusChanged(String link, CacheItem.ItemStatus status);
    }

    CacheItem getItem(String link);

    // not getCacheDir: a Context implementing this already has getCacheDir() returning File
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setPosition(String link, int position);

    void setStatus(String link, int position, CacheItem.ItemStatus status);

    void setStatus(String link, CacheItem.ItemStatus status);

    void setPath(String link, String path);

    void setDownloaded(String link, boolean downloaded);

    boolean contains(String link);

    boolean isCached(String link);

    CacheItem.ItemStatus getStatus(String link);

    String getFilePath(String link);

    String getLocalName(String link);

    String makePath(String link);
}
