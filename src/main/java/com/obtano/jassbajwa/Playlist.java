/*
 * Keeps an ordered list of audio tracks with a current index, repeat and shuffle modes, and the
 * play order that next() and previous() walk. In SEQUENTIAL mode the walk uses a new identity
 * sequence on each call; in SHUFFLE mode it uses the stored order array, which is shuffled the
 * first time a walk needs it. PlaylistBuilder assembles a playlist from parallel string arrays,
 * and PlaylistLoader writes one as JSON in the app's files directory and reads it back with its
 * order, modes and current index. One Random, made by checkState(), serves every shuffle.
 */
package com.obtano.jassbajwa;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the modes.
 * Indexes are list positions; the play order lists them in the order they are played when
 * shuffle is on.
 */
public final class Playlist
{
    enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Why the playlist moves on: a user's request, or the end of a track. */
    enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    enum PlaylistSource
    {
        AUTOMATIC
    }

    /**
     * Shared by all playlists and created on first use by checkState().
     */
    private static Random random;

    final String id;
    final String title;
    String folder;
    String url;
    String type;
    String description;
    String extra;
    PlaylistSource source;
    String ownerClassName;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of the list positions, as long as items; it starts as the identity and is
     * overwritten in place by shuffle() and by read().
     */
    private int[] order;
    /**
     * The order is a shuffled one, made by shuffle() or loaded in SHUFFLE mode; playing in
     * SHUFFLE mode makes one first.
     */
    private boolean shuffled;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(final String id, final String title, final List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        // The caller's list is copied, so later changes to it do not reach this playlist.
        this.items = new ArrayList<AudioItem>(items);
        order = new int[items.size()];
        for( int i = 0; i < order.length; i++ ) {
            order[i] = i;
        }
    }

    /**
     * Makes sure the shared source of shuffled orders exists.
     */
    static synchronized void checkState()
    {
        if( random == null ) {
            random = new Random();
        }
    }

    /**
     * A playlist is expandable when any of its entries is not an asset: a URL or a live stream.
     */
    static boolean isExpandable(final Context context, final int typesResId, final int filesResId)
    {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for( int i = 0; i < types.length; i++ ) {
            // A non-ASSET type, or a file entry containing "://", makes the playlist expandable;
            // the bound check lets files be shorter than types, and valueOf throws
            // IllegalArgumentException on an unknown type name.
            if( AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET
                    || (i < files.length && files[i].contains("://")) ) {
                return true;
            }
        }
        return false;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(final int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(final int index)
    {
        // Any out-of-range value clears the current track: with 3 items, 5 and -7 both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(final int index)
    {
        // The -1 test keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    int indexOf(final AudioItem item)
    {
        for( int i = 0; i < items.size(); i++ ) {
            // With duplicates the first matching position is returned.
            if( items.get(i).isSameTrack(item) ) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(final String uri)
    {
        for( int i = 0; i < items.size(); i++ ) {
            if( items.get(i).uri.equals(uri) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps the current
     * one; past the last track OFF stops (false, the index stays) and the other modes wrap.
     */
    boolean next(final AdvanceReason reason)
    {
        if( items.isEmpty() ) {
            return false;
        }
        final int[] sequence = playOrder();
        // With no track current, the first entry of the play order starts whatever the reason or
        // repeat mode; in SHUFFLE mode that entry is random.
        if( currentIndex == -1 ) {
            currentIndex = sequence[0];
            return true;
        }
        // Only the end of a track replays it under ONE_TRACK; a MANUAL next still moves on.
        if( reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK ) {
            return true;
        }
        // For example, sequential with 3 items and current 2: position 2, 3 is not below 3, so OFF
        // returns false and keeps 2, while ALL_TRACKS, or a manual ONE_TRACK, wraps to 0.
        final int position = positionOf(sequence, currentIndex);
        if( position + 1 < sequence.length ) {
            currentIndex = sequence[position + 1];
        } else if( repeatMode == RepeatMode.OFF ) {
            return false;
        } else {
            currentIndex = sequence[0];
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first OFF stays (false) and the other
     * modes wrap to the last.
     */
    boolean previous()
    {
        if( items.isEmpty() ) {
            return false;
        }
        final int[] sequence = playOrder();
        // With currentIndex -1 this is -1, so the first branch is skipped and the second picks the
        // first entry.
        final int position = positionOf(sequence, currentIndex);
        if( position > 0 ) {
            currentIndex = sequence[position - 1];
        } else if( currentIndex == -1 ) {
            currentIndex = sequence[0];
        } else if( repeatMode == RepeatMode.OFF ) {
            return false;
        } else {
            // For example, order {2,0,1} with current 2 at position 0: every mode but OFF moves to
            // 1, the last entry.
            currentIndex = sequence[sequence.length - 1];
        }
        return true;
    }

    /**
     * A new random play order that starts with the current track, which stays current.
     */
    void shuffle()
    {
        checkState();
        // All positions but the current one are shuffled; the current one, if any, is then put in
        // front, so the list again has size() entries.
        final List<Integer> shuffled = new ArrayList<Integer>();
        for( int i = 0; i < items.size(); i++ ) {
            if( i != currentIndex ) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if( currentIndex != -1 ) {
            shuffled.add(0, currentIndex);
        }
        // order was made with the same length as items, so every slot is filled.
        for( int i = 0; i < order.length; i++ ) {
            order[i] = shuffled.get(i);
        }
        this.shuffled = true;
    }

    boolean hasSameOrder(final Playlist other)
    {
        // Compares the stored arrays, which in SEQUENTIAL mode are not the sequence that
        // playOrder() walks.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist: the same id, whatever its tracks' state.
     */
    boolean isSameAs(final Playlist other)
    {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same places.
     */
    boolean isIdenticalTo(final Playlist other)
    {
        if( other == this ) {
            return true;
        }
        // Tracks are compared pairwise by position only once the ids and sizes match.
        if( !isSameAs(other) || other.items.size() != items.size() ) {
            return false;
        }
        for( int i = 0; i < items.size(); i++ ) {
            if( !items.get(i).isSameTrack(other.items.get(i)) ) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder()
    {
        if( shuffleMode == ShuffleMode.SHUFFLE ) {
            // The first walk in SHUFFLE mode shuffles once; later walks reuse that order until
            // shuffle() runs again.
            if( !shuffled ) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL mode builds a new identity array on every call and leaves the stored order as
        // it is.
        final int[] sequence = new int[items.size()];
        for( int i = 0; i < sequence.length; i++ ) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(final int[] sequence, final int index)
    {
        for( int i = 0; i < sequence.length; i++ ) {
            if( sequence[i] == index ) {
                return i;
            }
        }
        // -1 when the index is absent, as for currentIndex -1.
        return -1;
    }

    /**
     * Builds a playlist from the screens' resource arrays.
     */
    static final class PlaylistBuilder
    {
        String name;
        String title;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String url;
        String type;
        String description;
        String extra;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        /**
         * A playlist titled after the screen that builds it.
         */
        PlaylistBuilder(final Context context)
        {
            // A non-Activity context leaves the title null, while an Activity whose title is null
            // yields the text "null" through String.valueOf.
            title = context instanceof Activity ? String.valueOf(((Activity)context).getTitle()) : null;
        }

        PlaylistBuilder(final String name, final String title)
        {
            this.name = name;
            this.title = title;
        }

        PlaylistBuilder loadTracks(final Context context, final int filesResId,
                final int titlesResId, final int descriptionsResId, final int typesResId)
        {
            final Resources res = context.getResources();
            return withTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track for each file, with the title, description and type at its index.
         */
        PlaylistBuilder withTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types)
        {
            // running is true only while this loop runs; cancel() from another thread stops it
            // before the next track, and the tracks added so far stay.
            running = true;
            for( int i = 0; i < files.length && !cancelled; i++ ) {
                // titles, descriptions and types must each be at least as long as files, or the
                // indexing throws ArrayIndexOutOfBoundsException.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i])));
            }
            running = false;
            return this;
        }

        Playlist build()
        {
            // The Playlist constructor copies tracks, so the result does not share the builder's
            // list.
            final Playlist playlist = new Playlist(name, title, tracks);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.url = url;
            playlist.type = type;
            playlist.description = description;
            playlist.extra = extra;
            built = true;
            return playlist;
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        boolean isRunning()
        {
            return running;
        }

        /** Made, but not yet run nor cancelled. */
        boolean isPending()
        {
            // running is true only inside withTracks, so a builder that has loaded tracks but has
            // not been built or cancelled again counts as pending.
            return !running && !built && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    static final class PlaylistLoader
    {
        enum LoadState
        {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so that another thread can poll the is-checks below while a load or save runs.
         */
        volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was written. */
        long lastModified;

        private final Playlist playlist;
        /**
         * JSON text held between load() and read().
         */
        private String text;

        PlaylistLoader()
        {
            // save() reads fields of playlist, so a loader made this way serves load() and read()
            // only.
            this(null);
        }

        PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; read() then makes the playlist of it.
         *
         * @throws FileNotFoundException when there is no such file
         */
        void load(final Context context, final String filename) throws IOException
        {
            state = LoadState.LOADING;
            final File file = new File(context.getFilesDir(), filename);
            final InputStream in = new FileInputStream(file);
            try {
                lastModified = file.lastModified();
                // The buffer is sized from file.length(); the loop stops when it is full or at end
                // of stream, and only the bytes read are decoded.
                final byte[] data = new byte[(int)file.length()];
                int read = 0;
                for( int n; read < data.length && (n = in.read(data, read, data.length - read)) != -1; ) {
                    read += n;
                }
                text = new String(data, 0, read, "UTF-8");
            } finally {
                in.close();
            }
            // Moves to LOADED only if no other state was set while reading.
            if( state == LoadState.LOADING ) {
                state = LoadState.LOADED;
            }
        }

        Playlist read(final Context context) throws IOException
        {
            try {
                // A missing required key or an unknown enum name surfaces as IOException "Not a
                // playlist".
                final JSONObject json = new JSONObject(text);
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for( int i = 0; i < tracks.length(); i++ ) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("uri"),
                            track.getString("title"), track.getString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    // optString gives an empty string for an absent tag.
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // The null fallback keeps absent playlist fields null, unlike the track tags,
                // which become empty strings.
                final Playlist result = new Playlist(json.optString("id", null),
                        json.optString("title", null), items);
                result.folder = json.optString("folder", null);
                result.url = json.optString("url", null);
                result.type = json.optString("type", null);
                result.description = json.optString("description", null);
                result.extra = json.optString("extra", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                if( json.has("source") ) {
                    result.source = PlaylistSource.valueOf(json.getString("source"));
                }
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                final JSONArray order = json.getJSONArray("order");
                // The saved order needs one entry per track, since result.order was made as long
                // as items.
                if( order.length() != items.size() ) {
                    throw new IOException("The play order does not match the tracks");
                }
                for( int i = 0; i < order.length(); i++ ) {
                    result.order[i] = order.getInt(i);
                }
                // In SHUFFLE mode the loaded order is used as saved instead of being reshuffled on
                // the first walk.
                result.shuffled = result.shuffleMode == ShuffleMode.SHUFFLE;
                // An out-of-range saved index loads as -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                state = LoadState.DONE;
                return result;
            } catch( JSONException | IllegalArgumentException x ) {
                throw new IOException("Not a playlist", x);
            }
        }

        void save(final Context context, final String filename) throws IOException
        {
            state = LoadState.SAVING;
            final byte[] data;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json drops a key whose value is null, and read() turns an absent key back
                // into null, so null playlist fields round-trip; a null track tag comes back as an
                // empty string.
                json.put("folder", playlist.folder);
                json.put("url", playlist.url);
                json.put("type", playlist.type);
                json.put("description", playlist.description);
                json.put("extra", playlist.extra);
                json.put("ownerClassName", playlist.ownerClassName);
                if( playlist.source != null ) {
                    json.put("source", playlist.source.name());
                }
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playerState", playlist.playerState.name());
                // -1 is saved as is and loads back as -1.
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray order = new JSONArray();
                final JSONArray tracks = new JSONArray();
                for( int i = 0; i < playlist.items.size(); i++ ) {
                    order.put(playlist.order[i]);
                    final AudioItem item = playlist.items.get(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                json.put("order", order);
                json.put("tracks", tracks);
                data = json.toString().getBytes("UTF-8");
            } catch( JSONException x ) {
                throw new IOException("The playlist cannot be written", x);
            }
            final File file = new File(context.getFilesDir(), filename);
            // The data goes to filename.tmp and is renamed onto the target, so a failed write
            // leaves any earlier file in place.
            final File temp = new File(context.getFilesDir(), filename + ".tmp");
            final OutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // On failure state stays SAVING, as it does when the write throws.
            if( !temp.renameTo(file) ) {
                throw new IOException("Cannot write " + file);
            }
            state = LoadState.DONE;
        }

        boolean isLoading()
        {
            return state == LoadState.LOADING;
        }

        boolean isSaving()
        {
            return state == LoadState.SAVING;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        boolean isDone()
        {
            return state == LoadState.DONE;
        }
    }
}
