package com.obtano.jassbajwa;

/**
 * Settings of the audio cache.
 */
final class CachePreferences
{
    /** Downloads and deletes are carried out. */
    static volatile boolean cacheEnabled = true;

    /** Files already in the cache may be played from it. */
    static volatile boolean cacheOnWiFi = true;

    /** Queued entries are downloaded in the background without being asked for again. */
    static volatile boolean alwaysCache = false;

    private CachePreferences()
    {
    }

    static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    static boolean isCacheOnWiFi()
    {
        return cacheOnWiFi;
    }

    static boolean isAlwaysCache()
    {
        return alwaysCache;
    }
}
