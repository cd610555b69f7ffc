package com.obtano.jassbajwa;

/**
 * What a Shoutcast server's status page (7.html) reports about its stream.
 */
public final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate,
            final String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one instance that stands for "no metadata"; callers compare against it by reference.
     */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the body of a status page: current listeners, status, peak, max, unique listeners,
     * bitrate and song title, comma-separated; the title may hold commas itself. Returns null when
     * the text is not such a page.
     */
    static ShoutcastInfo parse(final String html)
    {
        final String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        final String[] fields = body.split(",", 7);
        if( fields.length < 7 ) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for( int i = 0; i < numbers.length; i++ ) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch( NumberFormatException x ) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
