/*
 * Declares per-URL cache operations: reading an entry's state, path, file name and downloaded
 * flag, building a path in the cache folder, setting progress, state, path and flag, and
 * registering one listener for state changes.
 */
package com.obtano.jassbajwa;

/**
 * The audio cache's entries, one per URL.
 */
public interface AudioCacheStore
{
    CacheItem getItem(String url);

    CacheItem.CacheState getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String createFilePath(String url);

    String getCacheDirectory();

    boolean contains(String url);

    boolean isDownloaded(String url);

    void setProgress(String url, int progress);

    void setProgressStatus(String url, int progress, CacheItem.CacheState status);

    void setStatus(String url, CacheItem.CacheState status);

    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean downloaded);

    void setStatusListener(StatusListener listener);
}
