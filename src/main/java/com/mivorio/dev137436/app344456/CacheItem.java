/*
 * Serializable record of one cached link; AudioCacheMap keeps these in the HashMap that
 * AudioCacheSaver writes, so its fields make up the saved form.
 */
package com.mivorio.dev137436.app344456;

import java.io.Serializable;

/**
 * One cached link: where its file is, whether it is downloaded, its status and play position.
 */
public class CacheItem implements Serializable {
    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public ItemStatus status = ItemStatus.NONE;
    /**
     * Starts empty rather than null.
     */
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
