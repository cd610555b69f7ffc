package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service class for loading, saving and expanding Playlist objects
 * in a separate thread of execution.
 * Listeners should implement BroadcastReceivers with associated IntentFilters to respond to
 * broadcast action results.
 */
public class Audio307717_PlaylistManager extends IntentService
{

    /**
     * The status is kept in this preferences file under "STATUS", so other components can read it
     * through readStatus without a service instance.
     */
    private static final String PREFS =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.CANCEL";

    /** Broadcast message sent when Playlist loading completed successfully */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast message sent when Playlist loading failed */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast message sent when Playlist saving completed successfully */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast message sent when Playlist expanding completed successfully */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast message sent when loading, saving or expanding failed or was cancelled */
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.obtano.jassbajwa.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.obtano.jassbajwa.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE =
            "com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.obtano.jassbajwa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RESID =
            "com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RESID =
            "com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RESID =
        "com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_BOOLEAN_SAVE_AFTER_EXPANDING =
            "com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Holds a reference to the current Playlist */
    private static Playlist currentPlaylist = null;

    // set when a cancel action has been received
    private volatile boolean cancelRequested = false;

    // NOTE: status flag is initially in an unknown state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the instance loader reads and writes playlist files
    private volatile Playlist.PlaylistLoader loader;

    // the instance builder is used to generate a new playlist by expanding a generic playlist
    private volatile Playlist.PlaylistBuilder builder;

	public Audio307717_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio307717_PlaylistManager.class.getSimpleName());
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to complete
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // Signal cancellation of load or save
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A builder that is only pending is cancelled too.
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            // Signal cancellation for Playlist Builder
            builder.cancel();
        }


        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // The intent can be null when the system restarts the service.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // The status is persisted before the work starts, so isLoadingOrExpanding reports
                // LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Extract playlist from Intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. A value of 0 or less turns off the staleness test in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null filename gives an error broadcast with no filename extra, while "" is
                // sent back as an empty filename.
                if (filename != null && !"".equals(filename))
                {
                    // The cancel checks run before the result is inspected, so a playlist read
                    // while a cancel arrived is discarded. cancelRequested is never cleared in
                    // this class.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Post broadcast intents
                    if (cancelRequested || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Post broadcast intent to indicate successful load
                        if (playlist != null)
                        {
                            // Create new Intent object for broadcasting message
                            final Intent broadcastIntent =
                                    new Intent().setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            // An intent matches only filters that list all of its categories, so
                            // receivers must declare CATEGORY_DEFAULT.
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set current playlist object for later use
                            currentPlaylist = playlist;
                            // Only the filename is sent; receivers take the playlist from
                            // getCurrentPlaylist. The status stays as loadPlaylist set it,
                            // normally FRESH.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // failed to load / complete loading so broadcast error message
                        // Create new Intent object for broadcasting message
                        final Intent broadcastIntent = new Intent().setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist last set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // No filename supplied
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first so isExpanding and isSavingOrExpanding see it
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken; the static field is only replaced after a successful
                // build.
                final Playlist currentPlaylist = Audio307717_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    // Local Playlists are constructed from resource arrays
                    final String baseId = currentPlaylist.id;
                    // All four ids must name string-array resources. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    // Used after expansion to save the expanded playlist
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_BOOLEAN_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // Once a cancel has arrived, every later intent handled by this instance is
                    // treated as cancelled.
                    if (cancelRequested)
                    {
                        // Cancelled - do not expand playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Generate new builder instance before using
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                            if (builder != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] description = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);
                                builder.url = currentPlaylist.url;
                                builder.type = currentPlaylist.type;
                                builder.description = currentPlaylist.description;
                                builder.extra = currentPlaylist.extra;

                                playlist = builder.withTracks(files, titles, description, types).build();
                            }
                        }
                    }

                    // Post broadcast intents
                    if (builder != null && builder.isCancelled())
                    {
                        // A cancel seen after build() discards the built playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Post broadcast intent to indicate successful expansion
                        if (playlist != null)
                        {
                            // Create new Intent object for broadcasting message
                            final Intent broadcastIntent = new Intent().setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set current playlist object for later use
                            Audio307717_PlaylistManager.currentPlaylist = playlist;
                            // The expanded broadcast is sent before any save, so receivers see
                            // EXPANDED first. The save then sends its own SAVED or ERROR
                            // broadcast.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Check if the expanded playlist should also be saved to file
                        if (saveAfterExpanding)
                        {
                            // Save to file using filename
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // failed to expand so broadcast error message
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
                else
                {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING keeps onDestroy from cancelling the loader. A null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Extract playlist filename from Intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued work.
            if (ACTION_CANCEL.equals(action))
            {
                // Set flag so queued intents are treated as cancelled
                cancelRequested = true;
                // Cancel loader if running
                if (loader != null)
                {
                    // Signal cancellation of load or save
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel Playlist Builder if running
                if (builder != null)
                {
                    builder.cancel();
                }
                // Now stop service
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This reads the persisted status, which stays LOADING or EXPANDING if the process dies
     * mid-task.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant, for example after a constant is renamed.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Attempt to retrieve current service status
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This static state is shared with the worker thread, which replaces it after a successful
     * load or expansion.
     */
    static void setCurrentPlaylist(final Playlist inputData)
    {
        currentPlaylist = inputData;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Blocking method which loads requested Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Note current time for the age check
        final long startTime = System.currentTimeMillis();

        // The result stays null for stale, missing, unreadable or cancelled loads, and the caller
        // then reports NOT_LOADED.
        Playlist playlist = null;

        // Create new Playlist loader object every time as we're using an instance field
        loader = new Playlist.PlaylistLoader();
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it.
        if (loader != null)
        {
            // FileNotFoundException must be caught before IOException, its superclass.
            try
            {
                loader.load(this, filename);
                // A cancelled loader returns null with the status left to the caller, and a done
                // one returns null with ERROR_LOADING. Age is measured from startTime. With the
                // default maxAge, a file 36 hours old gives 129,600,000 > 86,400,000 and is STALE,
                // and a timestamp in the future gives a negative age, which is also STALE.
                if (!loader.isCancelled() && !loader.isDone())
                {
                    // Check timestamp of original load
                    long age = startTime - loader.lastModified;
                    // Max age test applies only when maxAge > 0
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // Stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Parse file to create Playlist object
                        playlist = loader.read(this);
                        // FRESH is set only after read() returns. If read() throws, the status
                        // becomes ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isDone())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Requested playlist is not cached
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Blocking method which saves Playlist to file
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set again because this is also reached from the expand path. The new
            // loader replaces any earlier one in the field.
            setStatus(PlaylistStatus.SAVING);
            // Initialise loader with Playlist object so it be saved to the supplied filename
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent().setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error broadcast below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Invalid input or failed save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is set first because broadcastError reads the field, not the preferences.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes before returning. setStatus is only reached from the worker
                // thread, so the blocking write stays off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the status first, since EXTRA_STATUS is taken from the field. The filename
     * and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
        // Create new Intent object for broadcasting message
        final Intent broadcastIntent = new Intent().setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // NOTE: status.name() is NEVER null
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Check if id was passed
        if (id != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcastIntent);
    }

}
