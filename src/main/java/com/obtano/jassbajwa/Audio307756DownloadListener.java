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
    public final void onError(final String uri, final int reason) {
        // Only a server without a status page, or one that answered with another page, stores
        // the stream's URI on the activity. Other reason codes are ignored.
        switch (reason) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
                outer.lastErrorHtml = uri;
                break;
        }
    }

    private final Audio307756 outer;
    private final AudioItem item;

}
