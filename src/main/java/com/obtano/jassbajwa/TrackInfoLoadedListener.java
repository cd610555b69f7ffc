package com.obtano.jassbajwa;

/**
 * Callback for loaded track info, filling in the track info fields of {@link Audio307717}
 * and showing the track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback
{

    /** Reference to parent activity */
    final Audio307717 audio;

    final AudioItem item;

    TrackInfoLoadedListener(final Audio307717 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        // Dialog 3 and the progress dialog are cleared before dialog 2 is shown at the end.
        audio.removeDialog(3);
        audio.dismissProgressDialog();
        // Got it - hand over to display
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.displayTrackInfo();
        // The flag is set after the fields are displayed and before the popup and dialog 2 are
        // shown.
        audio.showingTrackInfo = true;
        audio.showTrackInfoPopup();
        audio.showDialog(2);
    }

}
