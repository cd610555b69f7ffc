package com.obtano.jassbajwa;

/**
 * Runnable that shows basic station information in {@link Audio307737}
 * when no further metadata is available.
 */
final class Audio307737ShowTrackInfoRunnable implements Runnable
{

    /** Reference to parent activity */
    final Audio307737 audio;

    final AudioItem item;

    Audio307737ShowTrackInfoRunnable(final Audio307737 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 and the progress dialog are cleared first, as in the other track info paths.
        audio.removeDialog(3);
        audio.dismissProgressDialog();
        // Here the popup is shown before the fields are filled, unlike the loaded-info listener,
        // which fills them first.
        audio.showTrackInfoPopup();
        // No further metadata available - 'show' basic station info
        audio.trackInfoTitle = item.title;
        // Every metadata field is blanked, so only the title and description come from the
        // station.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.displayTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
