/*
 * Shows dialog 2 for an item using only its own title and description: it removes dialog 3, stops
 * the refresh animation, resets the track info state, blanks artist, album, year and Shoutcast,
 * and refreshes the views before marking info as showing.
 */
package com.obtano.jassbajwa;

final class Audio307756ShowTrackInfoRunnable implements Runnable {

    Audio307756ShowTrackInfoRunnable(final Audio307756 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio307756 outer;
    private final AudioItem item;

}
