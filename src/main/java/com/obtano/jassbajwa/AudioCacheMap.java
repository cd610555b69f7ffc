/*
 * Keeps one CacheItem per URL in insertion order behind the map's lock, and builds download paths
 * under the external cache folder. Lookups of unknown URLs return CacheItem.empty() without adding
 * anything, while every setter creates the entry first. The state setter also notifies the single
 * registered StatusListener. The map is written to and read from a Parcel field by field, which is
 * how the cache loader and saver store it.
 */
package com.obtano.jassbajwa;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries in memory; it travels to and from its file as a Parcelable. Setting
 * the state, path, progress or downloaded flag of an unknown URL adds an entry for it.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps entries in the order they were first added, and a parcel round trip
     * keeps that order because CREATOR re-adds them in the order they were written.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener statusListener;

    @Override
    public synchronized CacheItem getItem(final String url)
    {
        final CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getStatus(final String url)
    {
        return getItem(url).state;
    }

    @Override
    public String getFilePath(final String url)
    {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(final String url)
    {
        final String path = getFilePath(url);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path in the cache folder, named after the URL's last segment and told apart from other
     * URLs with the same segment by the URL's hash.
     */
    @Override
    public String createFilePath(final String url)
    {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name)
            .getPath();
    }

    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.obtano.jassbajwa/cache/audio").getPath();
    }

    @Override
    public synchronized boolean contains(final String url)
    {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(final String url)
    {
        return getItem(url).downloaded;
    }

    @Override
    public synchronized void setProgress(final String url, final int progress)
    {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressStatus(final String url, final int progress,
            final CacheItem.CacheState status)
    {
        // The two steps take the lock separately, so a status listener already sees the new
        // progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(final String url, final CacheItem.CacheState status)
    {
        final StatusListener listener;
        // The state is changed and the listener read under the lock, but the listener is called
        // after the lock is released, so it never runs while the map's lock is held.
        synchronized( this ) {
            entry(url).state = status;
            listener = statusListener;
        }
        if( listener != null ) {
            listener.onStatusChanged(url, status);
        }
    }

    @Override
    public synchronized void setFilePath(final String url, final String filePath)
    {
        entry(url).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(final String url, final boolean downloaded)
    {
        entry(url).downloaded = downloaded;
    }

    @Override
    public synchronized void setStatusListener(final StatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * Not synchronized itself: callers either hold the map's lock or, as CREATOR does, fill a map
     * that no other code has yet.
     */
    private CacheItem entry(final String url)
    {
        CacheItem item = items.get(url);
        if( item == null ) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags)
    {
        // The order written here must match the reads in CREATOR: the count, then per entry the
        // key, downloaded flag, state name, path and progress. The status listener is not written.
        out.writeInt(items.size());
        for( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for( int count = in.readInt(); count > 0; count-- ) {
                final CacheItem item = map.entry(in.readString());
                item.downloaded = in.readInt() != 0;
                // valueOf throws on a state name the enum lacks, which the cache loader treats as
                // a failed load.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
