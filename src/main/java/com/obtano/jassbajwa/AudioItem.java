package com.obtano.jassbajwa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset packed with the app, a file at a URL, or a live stream.
 */
public final class AudioItem implements Parcelable
{
    /**
     * The kinds of entry, named as in the screens' track types arrays.
     */
    enum TrackType
    {
        ASSET,
        URL,
        LIVE_STREAM;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    final String uri;
    final String title;
    final String description;
    final TrackType type;
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(final String uri, final String title, final String description,
            final TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A track at a URL that others can open too.
     */
    boolean isShareable()
    {
        return !isAsset();
    }

    /**
     * A track the audio cache can download.
     */
    boolean isCacheable()
    {
        return !isAsset();
    }

    boolean isSameTrack(final AudioItem other)
    {
        return other != null && type == other.type && uri.equals(other.uri)
            && title.equals(other.title);
    }

    static boolean isSame(final AudioItem a, final AudioItem b)
    {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(),
                in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
