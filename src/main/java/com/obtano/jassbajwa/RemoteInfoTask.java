/*
 * Opens a URL with MediaMetadataRetriever in the background, reads its tags through
 * AssetInfoTask.readTags, and passes the result to the callback on the main thread.
 */
package com.obtano.jassbajwa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track at a URL.
 */
final class RemoteInfoTask extends LoadTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    RemoteInfoTask(final TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch( RuntimeException x ) {
            // A source the retriever cannot open throws a RuntimeException, so the callback
            // receives null.
            return null;
        } finally {
            try {
                // Runs whether reading succeeded or not.
                retriever.release();
            } catch( IOException x ) {
                // nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info)
    {
        callback.onTrackInfoLoaded(info);
    }
}
