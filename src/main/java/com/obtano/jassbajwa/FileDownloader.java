/*
 * Runs each download request on the IntentService worker, one after another, copying an HTTP
 * response into a .part file beside the target and renaming it into place when done. Each stage
 * goes out as a broadcast whose action is the BROADCAST prefix plus the stage name, carrying the
 * URI and the path. A cancel is recorded in onStartCommand on the main thread into the volatile
 * cancelledUri, and the worker's copy loop polls that field between buffers.
 */
package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.obtano.jassbajwa.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obtano.jassbajwa.FileDownloader.broadcast.";

    /**
     * Shared between the main thread, which writes it, and the worker, which reads it.
     */
    private volatile String cancelledUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A cancel is taken at once, not queued behind the download it stops.
        if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelledUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Cancel intents still reach this queue after onStartCommand has handled them.
        if( intent == null || ACTION_CANCEL.equals(intent.getAction()) ) {
            return;
        }
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final String accept = intent.getStringExtra("com.obtano.jassbajwa.extra.ACCEPT_HEADER");
        final ArrayList<String> refused =
            intent.getStringArrayListExtra("com.obtano.jassbajwa.extra.UNACCEPTABLE_MIME_TYPES");
        // Clears a cancel meant for an earlier request, so a cancel recorded before this point
        // does not stop this download.
        cancelledUri = null;
        final File target = new File(path);
        // A file appears under the target name only after a complete, uncancelled copy.
        final File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            if( accept != null ) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int code = connection.getResponseCode();
            if( code != HttpURLConnection.HTTP_OK ) {
                // Any status other than 200 leaves through the catch block as an ERROR broadcast.
                throw new IOException("HTTP " + code + " for " + uri);
            }
            final String mimeType = connection.getContentType();
            // Only the media type is looked up: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            if( mimeType != null && refused != null
                    && refused.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + mimeType + " for " + uri);
            }
            // Sent only once the response is accepted, so a refused request yields ERROR without
            // DOWNLOADING.
            broadcast("DOWNLOADING", uri, path);
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[16384];
                for( int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a cancel stops the copy within one
                    // 16384-byte buffer.
                    if( uri.equals(cancelledUri) ) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop also ends at end of stream, so this recheck tells a cancel apart from a
            // finished copy.
            if( uri.equals(cancelledUri) ) {
                partial.delete();
                broadcast("CANCELLED", uri, path);
            } else if( partial.renameTo(target) ) {
                broadcastDone(uri, path, intent);
            } else {
                throw new IOException("Cannot write " + path);
            }
        } catch( IOException | RuntimeException x ) {
            partial.delete();
            final Intent error = broadcastIntent("ERROR", uri, path);
            // String.valueOf turns a null exception message into the text "null".
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(x.getMessage()));
            sendBroadcast(error);
        } finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDone(final String uri, final String path, final Intent request)
    {
        final Intent done = broadcastIntent("DOWNLOADED", uri, path);
        // The request's autoplay flag, false when absent, is passed on to the receivers of the
        // finished download.
        done.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
            request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        sendBroadcast(done);
    }

    private void broadcast(final String what, final String uri, final String path)
    {
        sendBroadcast(broadcastIntent(what, uri, path));
    }

    private static Intent broadcastIntent(final String what, final String uri, final String path)
    {
        final Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        return intent;
    }
}
