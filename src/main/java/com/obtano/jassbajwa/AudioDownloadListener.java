package com.obtano.jassbajwa;

/**
 * Callback for track metadata results and errors, forwarding them to {@link Audio307717}.
 */
final class AudioDownloadListener implements MetadataTask.AudioCallback
{

    /** Reference to parent activity */
    final Audio307717 audio;

    final AudioItem item;

    AudioDownloadListener(final Audio307717 svc, final AudioItem tuned)
    {
        this.audio = svc;
        this.item = tuned;
    }

    @Override
    public final void onResult(final ShoutcastInfo trackInfo)
    {
        // The result is passed on together with the item this listener was created for.
        audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String trackInfo, final int errorType)
    {
        // Any other error code is ignored and leaves lastBadHtml at its previous value.
        switch (errorType)
        {
            // keep the text reported with these error codes
            case -3:
            case -1:
                audio.lastBadHtml = trackInfo;
                break;
        }

    }

}
