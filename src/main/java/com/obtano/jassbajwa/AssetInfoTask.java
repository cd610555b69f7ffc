/*
 * Reads the artist, album and year tags of a track from an asset file descriptor with
 * MediaMetadataRetriever, and passes the resulting TrackInfo to the callback given when the task
 * was built. When the data source can't be read, null is passed instead.
 */
package com.obtano.jassbajwa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track packed in the app's assets.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(final TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files)
    {
        // Only the first descriptor passed in is read, and it is closed here whatever the outcome.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return readTags(retriever);
        } catch( RuntimeException x ) {
            // A descriptor the retriever rejects gives null, and onPostExecute still hands that
            // null on to the callback.
            return null;
        } finally {
            try {
                retriever.release();
                // release runs before close, so the retriever is already freed if closing the
                // descriptor throws IOException.
                file.close();
            } catch( IOException x ) {
                // nothing left to read from them
            }
        }
    }

    /**
     * Missing tags read as empty text.
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever)
    {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key)
    {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(final TrackInfo info)
    {
        callback.onTrackInfoLoaded(info);
    }
}
