package com.obtano.jassbajwa;

/**
 * Receives the tags of a track; null when they could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
