package com.obtano.jassbajwa;

/**
 * Callback for track metadata results and errors, forwarding them to {@link Audio307737}.
 */
final class Audio307737DownloadListener implements MetadataTask.AudioCallback
{

    /** Reference to parent activity */
    final Audio307737 audio;

    final AudioItem item;

    Audio307737DownloadListener(final Audio307737 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo trackInfo)
    {
        // The result is passed on together with the item this listener was created for.
        audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String uri, final int errorType)
    {
        // Any other error code is ignored and leaves lastBadHtml at its previous value.
        switch (errorType)
        {
            // keep the stream URI reported with these error codes
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = uri;
                break;
        }

    }

}
