/*
 * Holds an artist, album and year as strings, fixed once constructed; nothing here checks them.
 */
package com.obtano.jassbajwa;

/**
 * Tags read from a track.
 */
public final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
