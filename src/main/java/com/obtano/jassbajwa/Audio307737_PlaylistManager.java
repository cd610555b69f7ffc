/*
 * An IntentService that loads, expands and saves one playlist shared by the whole process in a
 * static field, handling one action intent at a time on its worker thread. Each step records its
 * progress as a PlaylistStatus, kept both in a volatile field and in private shared preferences,
 * so other components can query it through the static readStatus helpers without binding. Results
 * go out as broadcasts carrying the filename, the playlist id or the status name. A CANCEL intent
 * is caught in onStartCommand on the main thread and flags the running loader and builder, so the
 * worker can notice and report it. EXPAND and SAVE act on whatever playlist an earlier load,
 * expand or setCurrentPlaylist left in place.
 */
package com.obtano.jassbajwa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307737_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read by other components through getCurrentPlaylist; it is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field, like expander below, so that onStartCommand and onDestroy can cancel
     * whatever operation is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError copies it into its STATUS extra,
     * so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio307737_PlaylistManager() {
        super("Audio307737_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports it
     * cancelled or invalid. A cancelled load leaves the status to the caller; an invalid one is
     * ERROR_LOADING. A maxAge of 0 or less turns off the age check. For example, with maxAge
     * 86400000 and a file modified 90000000 ms before the load, the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader replaces the field on each load, so a cancel reaches the operation now in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loading, so the age is measured against the start of the
            // load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isDone()) {
                // A positive maxAge rejects files older than it or dated in the future
                long age = now - loader.lastModified;
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isDone()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that any instance last stored, or UNKNOWN if none was ever stored; a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("com.obtano.jassbajwa.Audio307737.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * without writing anything; on success the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        final SharedPreferences p = getSharedPreferences("com.obtano.jassbajwa.Audio307737.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor prefsEdit = p.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", s.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must allow for either
     * to be absent.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING; the builder is cancelled
        // whether it is running or still pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename is checked, so readers see the attempt even
            // when it fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the maximum age defaults to one day.
            final long maxAge = intent.getLongExtra("com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist p = loadPlaylist(filename, maxAge);
            // This check catches a cancel that arrived during the load; CANCELLED_LOADING
            // overwrites whatever loadPlaylist recorded. The expander flag can be one left over
            // from an earlier expand in this same instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    final Intent i = new Intent();
                    i.setAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = p;
                    i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            } else {
                // The STATUS extra is whatever loadPlaylist recorded: for a missing file
                // NOT_FOUND, for a file two days old with the default maximum age STALE.
                final Intent i = new Intent();
                i.setAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            }
        } else if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist p = currentPlaylist;
            if (p != null) {
                Playlist e = null;
                final String id = p.id;
                // All four extras must name string-array resources; an absent one stays 0, which
                // is not a valid resource id, and getStringArray is not guarded here.
                final int filesResID = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResID = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResID = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a filename that is not empty; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel seen before building skips the build and reports the current playlist's
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the current playlist's id, title, url,
                        // type, description and extra. Only the entries come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(p.id, p.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descsResID);
                            final String[] types = res.getStringArray(typesResID);
                            expander.url = p.url;
                            expander.type = p.type;
                            expander.description = p.description;
                            expander.extra = p.extra;
                            e = expander.withTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancelled builder takes precedence, so a playlist it already built is
                // discarded and the shared playlist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (e != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (e != null) {
                        final Intent i = new Intent();
                        i.setAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = e;
                        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", e.id);
                        sendBroadcast(i);
                    }
                    // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
                    // broadcast first and then PLAYLIST_SAVED or an error; the status moves from
                    // EXPANDED to SAVING and on.
                    if (saveAfterExpanding) savePlaylist(e, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist; what gets saved is the shared
            // playlist, null if nothing was loaded or set.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent would only reach it after the running
            // work; stopSelf leads to onDestroy, which repeats the cancellation of loader and
            // builder.
            if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
