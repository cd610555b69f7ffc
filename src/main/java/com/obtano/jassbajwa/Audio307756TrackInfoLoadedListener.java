/*
 * Fills dialog 2 from a loaded TrackInfo: artist, album and year come from the info, or are blank
 * when it is null, while title and description always come from the item and Shoutcast is cleared.
 * Unlike Audio307756ShowTrackInfoRunnable, the state reset runs after the fields and views are
 * updated, just before the dialog opens.
 */
package com.obtano.jassbajwa;

final class Audio307756TrackInfoLoadedListener implements TrackInfoCallback {

    Audio307756TrackInfoLoadedListener(final Audio307756 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }

    private final Audio307756 outer;
    private final AudioItem item;

}
