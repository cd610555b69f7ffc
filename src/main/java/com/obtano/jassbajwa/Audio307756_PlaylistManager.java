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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307756_PlaylistManager extends IntentService {

	/** Playlist currently loaded */
	private static Playlist loadedPlaylist;
	/** Loader of a playlist. */
	private volatile Playlist.PlaylistLoader loader;
	/** Builder for building a playlist. */
	private volatile Playlist.PlaylistBuilder builder;
    /** Whether or not the service has been cancelled. */
    private volatile boolean cancelled;
	/** Status of the playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Audio307756_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio307756_PlaylistManager");
	}

	// ---------------------------------------------------------
	// Methods:
	/**
	 * Loads a file representing a playlist.
	 *
	 * @param filename
	 *            File name of the playlist.
	 * @param maxAgeMillis
	 *            Maximum age of file in millisec. No age limit if negative or
	 *            zero.
	 * @return The loaded playlist or null if the load failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;

		// Set up the loader for loading playlist resources:
		loader = new Playlist.PlaylistLoader();
		boolean bContinueLoading = loader != null;
		
		if (bContinueLoading) {
			try {
				// Record loading time and load the playlist resources:
				long loadingTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, no status is set here and the caller reports the
				// cancel; a loader that failed gives ERROR_LOADING. Either way null is returned.
				bContinueLoading = !loader.isCancelled() && !loader.isDone();

				// Read the newly loaded playlist file:
				if (bContinueLoading) {
					long age = loadingTime - loader.lastModified;
					// A zero or negative limit accepts any age. A negative age, meaning a
					// modification time later than the load time, counts as stale. Example: with
					// the one-day default of 86,400,000 ms, a file modified two hours earlier has
					// an age of 7,200,000 and is read. A file modified 25 hours earlier is left
					// unread and reported as STALE.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						newPlaylist = loader.read(this);
						// FRESH is set only after read returns. If read throws an IOException, the
						// status becomes ERROR_LOADING instead.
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
		}

		return newPlaylist;
	}

	// ---------------------------------------------------------
	// IntentService lifecycle:
	
	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onDestroy(){
		// Cancel loading task if not saving:
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Cancel building task:
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 *
	 * @param intent
	 *            The request to process.
	 */
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.LOAD".equals(action)) {
				// Set busy-loading flag:
				setStatus(PlaylistStatus.LOADING);

				// Get action details:
				String filename = intent
						.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit defaults to one day.
				long maxAgeMillis = intent.getLongExtra(
						"com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					// Load playlist:
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The load counts as successful only if nothing cancelled it: not the service
					// flag, not the loader, and not a builder left over from an earlier expand.
					success = !cancelled;
					if (success) {
						success = loader == null || ! loader.isCancelled();
					}
					if (success) {
						success = builder == null || ! builder.isCancelled();
					}
					
					if (success) {
						// Record loaded playlist:
						if (newPlaylist != null) {
							setLoadedPlaylist(newPlaylist);

							// Broadcast loaded playlist:
							Intent broadIntent = new Intent();
							broadIntent.setAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Add extras:
							broadIntent.putExtra(
									"com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
									filename);

							// Send broadcast:
							sendBroadcast(broadIntent);
						} else {
							// Broadcast playlist not loaded with the current status:
							Intent broadIntent = new Intent();
							broadIntent.setAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Add extras:
							broadIntent.putExtra(
									"com.obtano.jassbajwa.PlaylistManager.extra.STATUS",
									status.name());
							broadIntent.putExtra(
									"com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
									filename);

							// Send broadcast:
							sendBroadcast(broadIntent);
						}
					} else {
						// Record cancellation:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					// Makes no sense to load an empty filename:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		
				
			} else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.EXPAND".equals(action)) {
				// Set busy-expanding flag:
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getLoadedPlaylist();
				success = playlist != null;
				if (success) {
					// The id is kept because the playlist variable is replaced by the build result
					// and may become null. Error broadcasts still need the original id.
					String playlistId = playlist.id;

					// Read action's extras:
					int filesResId = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && 
							intent.getBooleanExtra("com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						success = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						success = resources != null;
						if (success) {
							builder = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							success = builder != null;

							// Expand playlist using the builder:
							if (success) {
								String[] arrFiles = resources
										.getStringArray(filesResId);
								String[] arrTitles = resources
										.getStringArray(titlesResId);
								String[] arrDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] arrTrackTypes = resources
										.getStringArray(trackTypesResId);

								// Set up builder with the playlist's url, type, description and extra:
								builder.url = playlist.url;
								builder.type = playlist.type;
								builder.description = playlist.description;
								builder.extra = playlist.extra;

								playlist = builder.withTracks(arrFiles, arrTitles,
										arrDescriptions, arrTrackTypes).build();
							}
						} else {
							playlist = null;
						}
					}
					
					// Check for builder cancellation:
					if (builder != null && builder.isCancelled()) {
						success = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					// Check if no playlist built yet or error:
					} else if (!success || playlist == null) {
						success = false;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					// Save playlist:
					} else {
						// Update status:
						setStatus(PlaylistStatus.EXPANDED);
						
						// Save new playlist?
						if (success && playlist != null) {
							setLoadedPlaylist(playlist);
				
							// Broadcast new Playlist expanded:
							Intent broadIntent = new Intent();
							broadIntent.setAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Add extras:
							broadIntent.putExtra(
									"com.obtano.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
			
							// Send broadcast:
							sendBroadcast(broadIntent);
						}
						
						// Save playlist after expanding?
						if (saveAfterExpanding) {
							// This saves the newly built playlist, which is the loaded one from
							// the line above.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No loaded playlist to expand:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.SAVE".equals(action)) {
				// Set busy-saving flag:
				setStatus(PlaylistStatus.SAVING);
				
				// Save the loaded playlist with the filename given:
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
								
			} else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here: cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Writes a file representing the given playlist.
	 *
	 * @param playlist
	 *            Playlist object representing the playlist to save.
	 * @param filename
	 *            File name to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check and write new playlist to file if appropriate:
		boolean success = playlist != null && filename != null
				&& !"".equals(filename);
		if (success) {
			// Mark as saving so that onDestroy does not cancel the save:
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				
				// Update status and broadcast saved event:
				setStatus(PlaylistStatus.SAVED);
				Intent broadIntent = new Intent();
				broadIntent.setAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add extras:
				broadIntent.putExtra(
						"com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
						filename);

				// Send broadcast:
				sendBroadcast(broadIntent);

			} catch (IOException ex) {
				success = false;
				ex.printStackTrace();
			}
		}
		
		// Both a rejected argument and an IOException end here, with the filename in the
		// broadcast.
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the playlist manager's status value and records it in the shared preferences.
	 * @param status PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status) {
		// Record current status:
		this.status = status;
		
		// Update status of playlist manager using shared preferences: 
		SharedPreferences prefs = getSharedPreferences(
				"com.obtano.jassbajwa.Audio307756.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error (maybe either when loading, expanding or saving a playlist) using the 
	 * service's current playlist status value.
	 * @param filename Filename related to error, if any (optional).
	 * @param playlistId ID of playlist related to error , if any (optional).
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error:
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.ERROR");
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add extras:
		broadIntent.putExtra(
				"com.obtano.jassbajwa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadIntent.putExtra(
					"com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadIntent.putExtra(
					"com.obtano.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		
		// Send broadcast:
		sendBroadcast(broadIntent);
	}
	
	/**
	 * Gets the playlist manager's status value.
	 * @param  context The context to use to access the application's shared preferences.
	 * @return PlaylistStatus value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from shared preferences rather than the service field. This lets any
		// context query it without holding the service instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.obtano.jassbajwa.Audio307756.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns true if the playlist service is in the process of expanding a playlist.
	 * @param context Context to get status from.
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio307756_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist service is in the process of loading or expanding a playlist.
	 * @param context Context to get status from.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio307756_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist service is in the process of saving or expanding a playlist.
	 * @param context Context to get status from.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio307756_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, on the main thread, because onHandleIntent runs queued
		// intents one at a time. A cancel queued there would only run after the load, expand or
		// save it is meant to stop. The flag set here is never reset, so every later request
		// handled by this instance counts as cancelled.
		if (intent != null && "com.obtano.jassbajwa.Audio307756.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel loading/expanding playlist and/or saving:
			cancelled = true;
			// The loader and builder fields are volatile because the worker thread assigns them
			// while this method reads them on the main thread.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gets the playlist currently loaded or null if no playlist loaded. 
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Sets the static playlist for the whole application. 
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// This is static, so the playlist outlives each service instance and is shared with the
		// rest of the process.
		loadedPlaylist = playlist;
	}
}
