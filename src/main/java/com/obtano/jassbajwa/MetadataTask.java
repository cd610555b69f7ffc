package com.obtano.jassbajwa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's address.
 */
final class MetadataTask extends LoadTask<String, ShoutcastInfo>
{
    /** The server answered, but not with a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server has no status page: it answered with an HTTP error. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Receives the stream's metadata. onError comes first for a bad answer; onResult always comes,
     * with ShoutcastInfo.empty() when the server gave nothing usable.
     */
    interface AudioCallback
    {
        void onResult(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    private final AudioCallback callback;
    private String uri;
    private int errorCode;

    MetadataTask(final AudioCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris)
    {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uri);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return ShoutcastInfo.empty();
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for( int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                out.write(buffer, 0, n);
            }
            in.close();
            final ShoutcastInfo info = ShoutcastInfo.parse(out.toString("UTF-8"));
            if( info == null ) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return ShoutcastInfo.empty();
            }
            return info;
        } catch( IOException x ) {
            errorCode = ERROR_CONNECTION;
            return ShoutcastInfo.empty();
        } finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info)
    {
        if( errorCode != 0 ) {
            callback.onError(uri, errorCode);
        }
        callback.onResult(info);
    }
}
