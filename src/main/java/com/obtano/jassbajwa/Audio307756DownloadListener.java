package com.obtano.jassbajwa;

final class Audio307756DownloadListener implements MetadataTask.AudioCallback {

    Audio307756DownloadListener(final Audio307756 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int reason) {
        // Only reasons -3 and -1 store the returned HTML on the activity. Other reason codes are
        // ignored.
        switch (reason) {
            case -3:
            case -1:
                outer.lastErrorHtml = html;
                break;
        }
    }

    private final Audio307756 outer;
    private final AudioItem item;

}
