package com.obtano.jassbajwa;

/**
 * Told of each change of a cache entry's state.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.CacheState status);
}
