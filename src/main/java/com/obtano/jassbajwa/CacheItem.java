/*
 * Holds the cache's record for one URL: its state, starting at NONE, its file path, its progress
 * and its downloaded flag.
 */
package com.obtano.jassbajwa;

/**
 * What the audio cache knows of one URL.
 */
public final class CacheItem
{
    enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;

    static CacheItem empty()
    {
        // Every call returns the same instance.
        return EMPTY;
    }
}
