/*
 * Keeps an in-memory audio cache of per-URI entries (status, file path, downloaded flag, progress)
 * inside a bound Android service, and answers AudioCacheStore calls by delegating to it, with
 * fixed defaults once the cache is dropped in onDestroy. Loading, saving and downloading run in
 * separate services started with startService: AudioCacheLoader, AudioCacheSaver and
 * FileDownloader report back through broadcasts, which three inner receivers match against the
 * file currently being loaded, saved or fetched. The receivers update the cache and re-broadcast
 * the results under this service's own AudioCache actions. Each status change the cache reports is
 * also broadcast and passed to an optional listener. Switching caches is ordered: the current
 * cache is saved first, and the requested one is loaded only after the saver replies.
 */
package com.obtano.jassbajwa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obtano.jassbajwa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself, so bound clients can use the service as the store; each
 * delegating method checks cache for null because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    // Audio Cache Loader Receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        /**
         * Only replies for the file in loadingFilename are acted on, so a reply from an earlier
         * load that was superseded by another loadCache call is ignored; each handled reply ends
         * the load by clearing loading and loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.obtano.jassbajwa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loaded cache arrives as a Parcelable extra and replaces the whole
                    // in-memory cache object, so entries held before the load are discarded, and
                    // loadedFilename becomes the file that switchCache and onDestroy save back to.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.obtano.jassbajwa.extra.AUDIO_CACHE");
                    // If this was the file queued by switchCache, the queue is emptied so the
                    // saver receiver will not request it again.
                    if(filename.equals(pendingFilename))
                        pendingFilename = "";

                    // The replacement object carries no listener, so the same forwarding listener
                    // as in onCreate is installed again; without it, status changes in the new
                    // cache would not be broadcast.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String url, CacheState status) {
                            // forward the status change as a broadcast
                            broadcastStatusChange(url, status);
                            // call the listener if there is one
                            if(statusListener != null)
                                statusListener.onStatusChanged(url, status);
                        }
                    });

                    // broadcast that the cache has been loaded
                    Intent notifyIntent = new Intent();
                    // Clients receive the AudioCache LOADED action rather than the loader's own
                    // action.
                    notifyIntent.setAction(BROADCAST_ACTION_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notifyIntent);

                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.obtano.jassbajwa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename)) {
                    // A cancelled load leaves the previous cache and loadedFilename in place; only
                    // the cancel is relayed.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if("com.obtano.jassbajwa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename)) {
                    // The generic error broadcast carries an empty FILE extra, not the name of the
                    // cache file that failed.
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
    // Audio Cache Saver Receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        /**
         * Save replies are matched against savingFilename. Whether the save succeeded, was
         * cancelled or failed, the save state is cleared and any load queued by switchCache is
         * started, so a switch proceeds even when the save did not complete.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.obtano.jassbajwa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    // broadcast that the cache has been saved
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_ACTION_SAVED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notifyIntent);

                    saving = false;
                    savingFilename = "";

                    // Trace: with a.dat loaded, switchCache("b.dat") sets pendingFilename to b.dat
                    // and saves a.dat; when SAVED arrives for a.dat, loadCache("b.dat") starts the
                    // loader and the queue is emptied.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.obtano.jassbajwa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.obtano.jassbajwa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    // File Downloader Receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        /**
         * Download replies are keyed by the source URI in EXTRA_FROM_URI, which is also the cache
         * key; replies for URIs with no entry in the cache are ignored, and each handled reply
         * sets that entry's status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This test is a separate if rather than part of the chain below, but the action can
            // equal only one constant, so at most one branch runs.
            if("com.obtano.jassbajwa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if(filename != null && filename.length() > 0 && cache.contains(filename)) {
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(filename, CacheState.DOWNLOADING);

                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FROM_URI, filename);
                    notifyIntent.putExtra(EXTRA_TO_PATH, filepath);
                    sendBroadcast(notifyIntent);
                }
            }
            if("com.obtano.jassbajwa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if(filename != null && filename.length() > 0 && cache.contains(filename)) {
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Both the downloaded flag and the status are set; download() later relies on
                    // the flag, together with the file still existing on disk, to skip fetching it
                    // again.
                    cache.setDownloaded(filename, true);
                    cache.setStatus(filename, CacheState.DOWNLOADED);

                    // The autoplay choice passed to download() travels through the downloader and
                    // back, so the DOWNLOADED broadcast tells clients whether to start playback.
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FROM_URI, filename);
                    notifyIntent.putExtra(EXTRA_TO_PATH, filepath);
                    notifyIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(notifyIntent);
                }
            } else if("com.obtano.jassbajwa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if(filename != null && filename.length() > 0 && cache.contains(filename)) {
                    // A cancelled download only updates the entry status; the AudioCache CANCELLED
                    // broadcast is sent only for load and save cancels.
                    cache.setStatus(filename, CacheState.CANCELLED);
                }
            } else if("com.obtano.jassbajwa.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if(filename != null && filename.length() > 0 && cache.contains(filename)) {
                    cache.setStatus(filename, CacheState.ERROR);
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error broadcast names the URI in the FILE extra; without
                    // one, the generic error broadcast with an empty FILE is sent instead.
                    if(errorMsg != null && errorMsg.length() > 0) {
                        // broadcast the error
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_ACTION_ERROR);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
                        notifyIntent.putExtra("com.obtano.jassbajwa.extra.FILE", filename);
                        sendBroadcast(notifyIntent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    // Constants for intent parameters
    public static final String EXTRA_FILENAME = "com.obtano.jassbajwa.extra.FILENAME";
    /**
     * FROM_URI holds the source URI, which doubles as the cache key, and TO_PATH holds the local
     * target path; both are shared with the downloader and with clients.
     */
    public static final String EXTRA_FROM_URI = "com.obtano.jassbajwa.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obtano.jassbajwa.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.obtano.jassbajwa.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.obtano.jassbajwa.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.obtano.jassbajwa.extra.ERROR_MESSAGE";

    // Constants for actions
    public static final String ACTION_START = "com.obtano.jassbajwa.AudioCache.action.START";
    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted but do nothing.
     */
    public static final String ACTION_LOAD_CACHE = "com.obtano.jassbajwa.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.obtano.jassbajwa.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.obtano.jassbajwa.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.obtano.jassbajwa.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.obtano.jassbajwa.AudioCache.action.DELETE";

    // Constants for broadcast actions
    public static final String BROADCAST_ACTION_LOADED = "com.obtano.jassbajwa.AudioCache.broadcast.LOADED";
    /**
     * Actions this service broadcasts to clients, each sent with the default category.
     */
    public static final String BROADCAST_ACTION_SAVED = "com.obtano.jassbajwa.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.obtano.jassbajwa.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.obtano.jassbajwa.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.obtano.jassbajwa.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.obtano.jassbajwa.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.obtano.jassbajwa.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_DELETED = "com.obtano.jassbajwa.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.obtano.jassbajwa.AudioCache.broadcast.STATUS_CHANGE";

    // Constants for broadcast extras
    public static final String EXTRA_STATUS = "com.obtano.jassbajwa.extra.STATUS";

    /**
     * Cache file whose contents are in memory. It is set only when a load succeeds and is the save
     * target for switchCache and onDestroy; empty means nothing has been loaded.
     */
    private String loadedFilename = "";
    /**
     * Cache file to load once the current save replies; empty when no switch is waiting.
     */
    private String pendingFilename = "";
    /**
     * Names of the save and load in flight, used to ignore replies for other files; both stay null
     * until onCreate sets them to empty.
     */
    private String savingFilename;
    private String loadingFilename;

    private boolean saving;
    private boolean loading;

    /**
     * Starts as an empty map so calls made before any load work. It is replaced by each loaded
     * cache and set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional in-process listener that receives each cache status change right after it is
     * broadcast.
     */
    private StatusListener statusListener;
    private final Handler handler = new Handler();

    public AudioCacheService() {
        super();
    }

    /**
     * Saves the current audio cache to a file
     *
     * @param filename the name of the file to serialize to
     */
    private void saveCacheToFile(String filename) {
        // Skipped for an empty name, and when the same file is already being saved, so a repeated
        // request does not start a second saver. The cache must be an AudioCacheMap for the cast,
        // because it is sent to the saver as a Parcelable.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.obtano.jassbajwa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, filename);

            saving = true;
            savingFilename = filename;

            startService(intent);
        }
    }

    /**
     * Returns the cache item of a specific entry
     *
     * @param filename The filename of the cached file
     * @return the cache item, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String filename) {
        // Like every read method below, this returns a fixed default when cache is null, as it is
        // after onDestroy.
        if(cache != null)
            return cache.getItem(filename);
        else
            return CacheItem.empty();
    }

    /**
     * Attempts to schedule a file download request with the file downloader service
     *
     * @param filename The filename of the file to download
     * @return true if the file has been queued for download, false otherwise
     */
    public final boolean download(String filename, boolean overwrite, boolean autoPlay) {
        // Returns false for an empty URI, a null cache, or when caching is disabled in
        // CachePreferences; true means either the file was found on disk or a download was
        // requested.
        if(cache != null && filename != null && filename.length() > 0) {
            // An entry marked downloaded whose file has vanished falls through and is fetched
            // again, as does any request with overwrite set.
            if(!overwrite && cache.isDownloaded(filename)) {
                String filepath = cache.getFilePath(filename);
                File file = new File(filepath);
                if(file.exists()) {
                    // mark the status as ready
                    cache.setStatus(filename, CacheState.READY);
                    // notify listeners that the file is already in the cache
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                    notifyIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
                    notifyIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(notifyIntent);
                    // An already cached file counts as handled, and no downloader is started.
                    return true;
                }
            }
            if(CachePreferences.isCacheEnabled()) {
                // The entry is marked QUEUED before the downloader starts, which lets
                // cancelDownload tell a queued entry from one in progress.
                cache.setStatus(filename, CacheState.QUEUED);
                // ensure the path exists
                File path = new File(cache.getCacheDirectory());
                // The result of mkdirs is ignored; a directory that already exists is fine.
                path.mkdirs();

                // build the intent for the file downloader
                String filepath = cache.createFilePath(filename);
                // A fresh target path is stored on the entry before the request, so the TO_PATH
                // sent to the downloader matches what getFilePath returns later.
                cache.setFilePath(filename, filepath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, filename);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(filename));
                intent.putExtra("com.obtano.jassbajwa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                // The downloader is always told not to overwrite, whatever the caller passed; the
                // caller's overwrite flag only decides, above, whether an existing file is reused.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                // The downloader asks for audio and is given text/html as a type to refuse.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obtano.jassbajwa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the load and save receivers; the filename tells clients which cache file the
     * cancel concerns.
     */
    final void broadcastCancelled(String filename) {
        // broadcast that the operation has been cancelled
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Sent when no message or filename is passed on, so the FILE extra is empty.
     */
    final void broadcastError() {
        // broadcast the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.jassbajwa.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called from the cache's listener on each status change; the state is sent as its enum name,
     * which receivers can turn back into a CacheState with valueOf.
     */
    final void broadcastStatusChange(String url, CacheState status) {
        // broadcast the status change
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra("com.obtano.jassbajwa.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Attempts to delete a file
     *
     * @param filename The name of the file to delete
     * @return true if the delete request has been handled, false otherwise
     */
    public final boolean deleteItem(final String filename) {
        // Returns true whenever caching is enabled and the entry is marked downloaded, even when
        // the path is empty and nothing is done, and while the asynchronous delete is still
        // running; the outcome arrives later as a DELETED or ERROR broadcast.
        if(cache != null && filename != null && filename.length() > 0 && CachePreferences.isCacheEnabled() && cache.isDownloaded(filename)) {
            final String filepath = cache.getFilePath(filename);

            if(filepath != null && filepath.length() > 0) {
                // ensure the file exists
                File file = new File(filepath);
                // When the file is already missing, the else branch only resets the entry to not
                // downloaded and READY, and sends no DELETED broadcast.
                if (file.exists()) {
                    // delete the file asynchronously
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // On success the entry stays in the cache, READY and not downloaded,
                            // so a later download() fetches it again.
                            if(result) { // success
                                // set the cached flag to false
                                cache.setDownloaded(filename, false);
                                // set the state to ready
                                cache.setStatus(filename, CacheState.READY);
                                // broadcast that the file has been deleted
                                Intent intent = new Intent();
                                intent.setAction(AudioCacheService.BROADCAST_ACTION_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
                                sendBroadcast(intent);
                            } else { // delete operation failed
                                // The message comes from a string resource with the file path
                                // inserted, while the FILE extra carries the URI key.
                                String errorMsg = getString(R.string.unable_to_delete_file, filepath);
                                Intent intent = new Intent();
                                intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMsg);
                                intent.putExtra("com.obtano.jassbajwa.extra.FILE", filename);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    fileDeleteTask.execute(filepath);
                } else {    // no file found
                    // set the cached flag to false
                    cache.setDownloaded(filename, false);
                    // set the state to ready
                    cache.setStatus(filename, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the state of a cached item
     *
     * @param filename The filename of the file to be cached
     * @return the current cache state
     */
    @Override
    public final CacheState getStatus(String filename) {
        if(cache != null)
            return cache.getStatus(filename);
        else
            return CacheState.NONE;
    }

    /**
     * Returns the filepath of a specific item
     *
     * @param filename The filename of the file to be cached
     * @return a String containing the filepath
     */
    @Override
    public final String getFilePath(String filename) {
        if(cache != null)
            return cache.getFilePath(filename);
        else
            return "";
    }

    /**
     * Returns the filename of a specific item
     *
     * @param filename The filename of the file to be cached
     * @return a String containing the filename
     */
    @Override
    public final String getFileName(String filename) {
        if(cache != null)
            return cache.getFileName(filename);
        else
            return "";
    }

    /**
     * Creates a target filepath from a URI
     *
     * @param filename The name of the file to create the filepath for
     * @return a String containing the new filepath
     */
    @Override
    public final String createFilePath(String filename) {
        if(cache != null)
            return cache.createFilePath(filename);
        else
            return "";
    }

    /**
     * Returns the current cache directory
     *
     * @return a String containing the directory instance
     */
    @Override
    public final String getCacheDirectory() {
        if(cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    /**
     * Returns whether or not a file exists in the in memory cache
     *
     * @param filename The filename of the file to be looked up
     * @return true if the file is found in the cache
     */
    @Override
    public final boolean contains(String filename) {
        if(cache != null)
            return cache.contains(filename);
        else
            return false;
    }

    /**
     * Returns whether or not a file is downloaded
     *
     * @param filename The filename of the file to be looked up
     * @return true if the file is found in the cache
     */
    @Override
    public final boolean isDownloaded(String filename) {
        if(cache != null)
            return cache.isDownloaded(filename);
        else
            return false;
    }

    /**
     * Loads the audio cache from a file
     *
     * @param filename the name of the file to deserialize
     */
    final void loadCache(String filename) {
        // Ignores a request for the file already being loaded. A request for another file while a
        // load is in flight replaces loadingFilename, so the earlier loader's reply is then
        // ignored by the loader receiver.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            loading = true;
            loadingFilename = filename;

            startService(intent);

            // Empties the switch queue when the queued file is the one now requested, so a later
            // save reply does not start the same load twice.
            if(filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    @Override
    public void onCreate() {
        // Keeps an existing cache across a repeated onCreate, but replaces the shared EMPTY
        // instance with a new map of its own.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Each status change is broadcast as STATUS_CHANGE and then passed to the optional
        // listener; the loader receiver installs the same listener on each loaded cache.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheState status) {
                // forward the status change as a broadcast
                broadcastStatusChange(url, status);
                // call the listener if there is one
                if(statusListener != null)
                    statusListener.onStatusChanged(url, status);
            }
        });

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and clears the field, so each registration has exactly one matching
        // unregister.
        if(downloaderReceiver == null) {
            // setup the file downloader receiver
            IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obtano.jassbajwa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obtano.jassbajwa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obtano.jassbajwa.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            // setup the cache saver receiver
            IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obtano.jassbajwa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obtano.jassbajwa.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            // setup the cache loader receiver
            IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obtano.jassbajwa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obtano.jassbajwa.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later, receivers are registered as not exported, so broadcasts
     * from other apps do not reach them; earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through ServiceBinder and can call its cache methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so the saver's reply no longer
        // reaches this service and any pendingFilename is not loaded.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Writes the loaded cache back to its file; when nothing was loaded, the empty name makes
        // saveCacheToFile do nothing.
        saveCacheToFile(loadedFilename);

        if(cache != null)
            cache.setStatusListener((StatusListener)null);

        // From here on the delegating reads return defaults and the setters do nothing.
        cache = null;
    }

    /**
     * Only a DOWNLOADING entry causes a cancel request to the downloader, whose CANCELLED reply
     * then sets the entry status; entries in any other state, QUEUED included, are left unchanged.
     */
    public final void cancelDownload(String filename) {
        if(cache != null && filename != null && filename.length() > 0) {
            CacheState status = cache.getStatus(filename);
            if(status == CacheState.QUEUED) {
                // queued downloads are left as they are
            } else if(status == CacheState.DOWNLOADING) {
                // send intent to the downloader service instructing it to cancel
                Intent intent = new Intent("com.obtano.jassbajwa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, filename);
                startService(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // nothing to do
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the default cache file, for both save and
            // load.
            if(filename == null || filename.length() == 0)
                filename = "com.obtano.jassbajwa_cache.dat";

            saveCacheToFile(filename);
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
                filename = "com.obtano.jassbajwa_cache.dat";

            loadCache(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (ACTION_DOWNLOAD.equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            // With overwrite false, download() reuses a file that is already on disk.
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            download(filename, overwrite, autoPlay);
        } else if (ACTION_DELETE.equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(filename);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void setProgress(String filename, int progress) {
        if(cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setProgressStatus(String filename, int progress, CacheState status) {
        if(cache != null)
            cache.setProgressStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(String filename, CacheState status) {
        if(cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public final void setFilePath(String filename, String filepath) {
        if(cache != null)
            cache.setFilePath(filename, filepath);
    }

    @Override
    public final void setDownloaded(String filename, boolean downloaded) {
        if(cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    /**
     * Sets the global status listener
     *
     * @param listener StatusListener the status listener to the audio cache
     */
    @Override
    public final void setStatusListener(StatusListener listener) { statusListener = listener; }

    /**
     * Switches cache-ids
     *
     * @param filename the id of the new current cache
     */
    public final void switchCache(String filename) {

        // The name must not be null, and an empty name is ignored. Asking for the loaded file
        // again only cancels a queued switch, while asking for a third file during a switch
        // replaces the queued name; the save of the current file is not repeated, because it is
        // already in flight.
        if(filename.length() > 0) {
            if(loadedFilename == null || loadedFilename.length() == 0) {
                // With nothing loaded there is nothing to save, so the new cache is loaded at
                // once.
                loadCache(filename);
            } else if(!filename.equals(loadedFilename)) {
                // when we're completely done with the current cache, we'll load the new cache
                pendingFilename = filename;

                // request that the current cache be serialized to disk
                saveCacheToFile(loadedFilename);
            } else {
                // make sure the pending cache-id is clear if we're keeping the same cache
                pendingFilename = "";
            }
        }
    }
}
