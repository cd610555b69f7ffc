/*
 * Runs one audio playlist screen: a track list, transport controls and a seek bar that drive a
 * bound AudioService by sending it intents. Playback state flows back through broadcast receivers,
 * and a background CacheCheckTask brings each track's AudioCacheService entry in line with
 * playback. The playlist is loaded, expanded and saved by Audio307756_PlaylistManager, which
 * receives the playlist object through its static setLoadedPlaylist and getLoadedPlaylist calls.
 * The playlist field, the audioService reference and the binding flags are shared by every handler
 * here, so onStart must bind and register before service callbacks arrive, and onStop undoes both.
 * A context menu sets a track as ringtone, notification or alarm through a chain of permission
 * requests, and a dialog pair fetches and shows track information.
 */
package com.obtano.jassbajwa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the TrackListAdapter built in refreshTrackList.
 */
public class Audio307756 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.ItemClickListener,
    TrackListAdapter.ContextMenuListener {

  private static boolean startupFlag = true;
  /**
   * One static resolver is shared by every instance of this activity; isParentReachable asks it
   * with the "material" key.
   */
  private static ParentResolver parentChecker = new ParentResolver();

  private int toolbarColor;
  /**
   * -1 means no accent colour yet: onCreate replaces it with ColorHelper's default, and the share
   * fallbacks pass it to ColorHelper.getColorName.
   */
  int accentColor = -1;

  /**
   * Ids for the managed-dialog API: onCreateDialog builds each kind once, and onPrepareDialog
   * refills it on every showDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen, so onActivityResult can tell that return
   * apart from any other result.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission flow is pending, and -1
   * otherwise; it is set and cleared together with pendingPosition.
   */
  private int permissionRequestCode = -1;
  private int pendingPosition = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text given to setTrackTitle. It is saved across recreation, and the Stopped handling
   * compares it with the no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * A single Toast is reused, so a new status message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast statusToast = null;

  /**
   * Placeholder colours until applyThemeColors runs; activeColor marks enabled controls and active
   * modes, inactiveColor marks modes that are off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBinding turns true as soon as bindService is issued and serviceBound turns true on
   * connection; onStop unbinds when either is set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * The context menu adds the ringtone, notification, alarm and share entries, and
   * onContextItemSelected acts on them, only while these flags are true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  private boolean shareOptionEnabled = true;

  /**
   * Flipped on each blinker tick to alternate the elapsed-time text between visible and invisible.
   */
  private boolean blinkOn = false;

  /**
   * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads the
   * scroll offset of its scroll view.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description, saved only while the dialog shows and reapplied by a post in
   * onPrepareDialog; showTrackInfo and resetTrackInfoState set it back to 0.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog's sections. An empty or null value hides that section's heading, rule
   * and text, and all of them survive recreation through the saved state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled; a restored true value
   * also makes onCreate load the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Track whose information is being fetched. It is saved as a parcelable so a recreated activity
   * can restart the fetch, and it is cleared when the fetch ends, fails or is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch, if any. Cancelling the progress dialog and onDestroy both cancel it.
   */
  LoadTask trackInfoTask;
  /**
   * Saved and restored under "LastBad7Html"; isNewErrorHtml compares a track URI with it before a
   * live-stream metadata fetch starts.
   */
  volatile String lastErrorHtml;

  /**
   * True when the track resource arrays must be expanded by the playlist manager. It decides
   * between loading and building locally in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * When true, the next service connection or refreshTrackList starts track 0; onCreate resets it
   * to false.
   */
  private boolean expandPending;

  private boolean configRetained;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * The refresh action item, or null before the options menu exists or when the menu drops it; the
   * refresh animation methods work only through this reference.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set when the refresh animation is asked for before the menu exists, so onCreateOptionsMenu can
   * start it once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is true only for an expandable playlist.
   */
  private boolean needRefreshAction;

  /**
   * The list shown on screen. It may be the very object the service plays, because the connection
   * callback adopts the service's playlist when the two match.
   */
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioCacheStore cacheStore;

  /**
   * At most one cache check is tracked; startCacheCheck cancels the previous one before starting
   * the next.
   */
  private CacheCheckTask cacheCheckTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
   * onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  /**
   * On connection the activity and the service settle on one playlist: the service's copy is
   * adopted when it matches ours, otherwise ours is handed to the service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // We've bound to AudioService, cast the IBinder and get AudioService instance
      audioService = (AudioService) ((ServiceBinder) binder).reference.get();
      // The flag is set before updateSeekBar so everything that follows sees a live service.
      serviceBound = true;

      updateSeekBar();

      // A service that is already paused makes the elapsed time blink at once, just as a Paused
      // broadcast would.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // Taking the service's own instance keeps index changes made by the service visible in
          // the list without copying them back.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;

            // Playback starts from the beginning of the track and is not resumed automatically on
            // its own.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist or an empty one receives ours, so the play button works
          // before any track is picked.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        if (expandPending) {
          playTrackAt(0);
          expandPending = false;
        }
      }

      // The indicators are redrawn from stored preferences now that the service can also answer
      // the mode queries.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connection the cache service switches to this screen's cache file and a fresh check runs,
   * so list badges match the stored state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
      cacheServiceBound = true;

      // The switch has to come before startCacheCheck, because the check reads entries from
      // whichever cache is current.
      audioCacheService.switchCache("Audio307756_cache.dat");
      startCacheCheck();
    }

    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // A cache store held for the old service instance is dropped once that service disconnects.
      cacheStore = null;
    }
  };

  /**
   * Each tick alternates the time text: the first run after blinkOn is false hides it, the next
   * shows it. Callers that stop the blinker set the view back to VISIBLE themselves.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Created on the main thread with the activity, so runnables posted from the fetch callbacks run
   * where views can be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Refreshes the seek bar and elapsed time from the service's position once a second, reposting
   * itself only while the service reports playing. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int progress = audioService.getCurrentPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(progress);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          // Posting on the seek bar ties the loop to that view; onStop sets the field to null, so
          // later runs stop rescheduling.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private int displayRotation = -1;

  /**
   * Starts a cache check against playback, in place of one still running.
   */
  private void startCacheCheck() {
    // Cancelling with interruption lets the running loop stop at its next isCancelled check, and a
    // cancelled task skips its list refresh in onPostExecute.
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
    }
    cacheCheckTask = new CacheCheckTask();
    // The activity must be set before execute, because doInBackground reads its fields on the
    // worker thread.
    cacheCheckTask.activity = this;
    cacheCheckTask.execute();
  }

  /**
   * Runs off the main thread over the activity's playlist. It clears downloaded flags whose files
   * are gone, starts queued downloads and sets each entry's play state from the service, then
   * returns whether anything changed so the list redraws once.
   */
  final class CacheCheckTask extends AsyncTask {
    Audio307756 activity;

    protected Object doInBackground(Object[] params) {
      boolean cacheChanged = false;

      // With no playlist or no bound cache service nothing is checked and the result is false.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean storageAvailable = CachePreferences.isCacheOnWiFi();
        boolean downloadQueued = CachePreferences.isAlwaysCache();

        if (activity.audioService != null) {
          // currentVisible is true only when the service is playing this playlist; otherwise
          // AudioItem.empty() serves as the current item for the comparisons below.
          boolean currentVisible = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem current;
          if (currentVisible) {
            current = activity.audioService.getCurrentItem();
          } else {
            current = AudioItem.empty();
          }

          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;
              boolean currentItem = item.isSameTrack(current);

              // Only tracks that already have a cache entry take part in the file and state
              // checks.
              if (activity.audioCacheService.contains(uriString)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                // A downloaded entry whose file cannot be confirmed is marked not downloaded. When
                // storageAvailable is false, every downloaded entry in the list is reset on this
                // pass.
                if (cacheItem.downloaded) {
                  // without available storage the cached file counts as missing
                  boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (uriString != null) && (uriString.length() > 0) && (new File(activity.audioCacheService.getFilePath(uriString))).exists();

                  if (!fileExists) {
                    cacheChanged = true;
                    activity.audioCacheService.setDownloaded(uriString, false);
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only when downloadQueued is set, and only for
                // cacheable tracks that are not live streams.
                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable()) {
                    if (!(item.type.isLiveStream())) {
                      activity.audioCacheService.download(item.uri, false, false);
                    }
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // Example: track 2 still marked PLAYING while the service has moved to track 3,
                  // so track 2 drops to STOPPED.
                  if (!(currentVisible) || !(currentItem)) {
                    cacheChanged = true;
                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                  }
                }
              }

              // The current track of this playlist takes STREAMING, PLAYING or PAUSED from the
              // service even without a cache entry. Each of these writes counts as a change, so
              // every check during playback redraws the list.
              if (currentVisible && currentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheChanged = true;
                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                  } else {
                    cacheChanged = true;
                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  cacheChanged = true;
                  activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                }
              }
            }

          }

        } else {

          // Without a bound audio service only the downloaded flags are checked; play states are
          // left untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uriString = item.uri;

              if (activity.audioCacheService.contains(uriString)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                if (cacheItem.downloaded) {
                  // without available storage the cached file counts as missing
                  boolean fileExists = storageAvailable && (activity.audioCacheService != null) && (uriString != null) && (uriString.length() > 0) && (new File(activity.audioCacheService.getFilePath(uriString))).exists();

                  if (!fileExists) {
                    cacheChanged = true;
                    activity.audioCacheService.setDownloaded(uriString, false);
                  }
                }
              }

            }

          }

        }

      }

      return new Boolean(cacheChanged);
    }

    protected void onCancelled() {
    }

    /**
     * Runs on the main thread after the background pass; the whole list is redrawn because the
     * task does not record which rows changed.
     */
    protected void onPostExecute(Object result) {
      Boolean cacheChanged = (Boolean) result;
      if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Turns the service's broadcasts into control and title updates. Every broadcast is ignored
   * unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.obtano.jassbajwa.broadcast.STATE_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.obtano.jassbajwa.extra.STATE");
        intent.getIntExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);

        // valueOf needs the exact name of a constant: a missing extra throws NullPointerException
        // and an unknown name throws IllegalArgumentException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // While preparing, the pause button already shows so a second tap does not queue
            // another play.
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            // updateSeekBar reads the new duration and position and starts the once-a-second
            // updater.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              // Only Paused starts the blinker; the other states stop it and leave the time
              // visible.
              blinker.start();
            }
            break;

          case Stopped:
            // onStop sets seekBar to null, so a Stopped broadcast that arrives after a restart
            // looks the view up again.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Example: a statusText of the track name is blanked to "", while null or the no_track
            // text is left as it is.
            boolean notPlaying = (statusText == null) || (statusText.equals(getString(R.string.no_track)));
            if (!notPlaying) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // After any state change the rows are redrawn and the cache states re-checked, because
        // both depend on which track is current.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheCheck();
      } else if ("com.obtano.jassbajwa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing, which resets both the bar and
          // the time text.
          int position = intent.getIntExtra("com.obtano.jassbajwa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.obtano.jassbajwa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; non-empty text is blanked when the service has
        // stopped and the title is already showing a track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              boolean notPlaying = (statusText == null) || (statusText.equals(getString(R.string.no_track)));
              if (!notPlaying) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.obtano.jassbajwa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.obtano.jassbajwa.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.obtano.jassbajwa.extra.ERROR_MESSAGE");
        // A null error message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.obtano.jassbajwa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
   * is synced to the service, a failed load triggers an expand, and an expand failure ends the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, since it compares the service's playlist with the
        // one shown until now.
        boolean pendingAutoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        // The user's stored modes override whatever modes came back with the loaded playlist.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio307756_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          // syncServicePlaylist runs after the field is replaced, so its comparisons see the new
          // playlist.
          syncServicePlaylist(playlist);

          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Saving straight away writes the stored modes back into the playlist file.
          savePlaylist();

          if (pendingAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          // Matches the connection callback: a paused service on this playlist makes the time text
          // blink.
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }

      } else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist to load, the track arrays are expanded into a new one.
        expandPlaylist();
      } else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case but without saving, since the expand request asks the
        // manager to save after expanding.
        boolean pendingAutoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio307756_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (pendingAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The animation stops even when no playlist came back from the expand.
        stopRefreshAnimation();
      } else if ("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // Only ERROR_EXPANDING acts; other statuses are ignored, and an unknown name throws from
          // valueOf.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands the loaded playlist to the service, carrying over the service's current track and state
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // At both call sites the playlist field already holds loadedPlaylist, so the identity check
    // below compares the service's playlist with the new one.
    if ((audioService != null) && (loadedPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();

        if (!(servicePlaylist.isIdenticalTo(playlist))) {
          // A service playing some other playlist keeps it, and nothing is handed over.
          if (!(servicePlaylist.isSameAs(loadedPlaylist))) {
            return;
          }
          // The service's index is trusted only when its item is the service's current item;
          // otherwise the current item is looked up in the loaded list by item, then by URI.
          // Example: current track at index 4 in the service but at 2 in the reloaded list, so the
          // loaded list becomes current at 2.
          int sameIndex = servicePlaylist.getCurrentIndex();
          if ((sameIndex == -1) || !(AudioItem.isSame(servicePlaylist.getItem(sameIndex), audioService.getCurrentItem()))) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              sameIndex = loadedPlaylist.indexOf(current);
              if (sameIndex == -1) {
                sameIndex = loadedPlaylist.indexOf(current.uri);
              }
            } else {
              sameIndex = -1;
            }
          }
          // An index of -1 leaves the loaded list's own current index unchanged.
          if (loadedPlaylist.isValidIndex(sameIndex)) {
            loadedPlaylist.setCurrentIndex(sameIndex);
          }
        }

        // Copying the service's state lets savePlaybackState store the live player state for the
        // new list.
        loadedPlaylist.playerState = audioService.getState();
      }

      // Also reached when the service had no playlist, so the loaded list becomes the service's
      // list in that case too.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio307756_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    // Candidate parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * type is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the permission
   * request code. position is the track index and is kept in pendingPosition. Both fields are -1
   * when no request is pending.
   */
  private void requestStoragePermission(int type, int position) {
    // Both values are stored before any branch, because the dialog, the permission callback and
    // the write-settings return all read them later.
    permissionRequestCode = type;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When the platform says a rationale should be shown, the request is sent only if the user
      // confirms; declining or cancelling clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio307756.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
              }
            });
      } else {
        // The type doubles as the request code, so onRequestPermissionsResult maps 1, 2 and 3 back
        // to ringtone, notification and alarm.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Permission is already held, so the action runs at once and the pending state is cleared; a
      // type outside 1 to 3 does nothing.
      switch (permissionRequestCode) {
        case 1:
          setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * maxAge is in milliseconds.
   */
  private void startPlaylistLoad(long maxAge) {
    // The PlaylistManagerReceiver registered in onStart handles the replies. Example: onCreate
    // passes DAY_IN_MILLIS, 86,400,000 ms, or 0 when an info dialog was showing.
    Intent intent = new Intent("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.LOAD", null, this, Audio307756_PlaylistManager.class);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307756_playlist.json");
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Can be called from a fetch callback on another thread: it clears the fetch state, then posts
   * to the handler so the progress dialog is removed and the info dialog is shown on the main
   * thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
                     public void run() {
                       removeDialog(DIALOG_GET_TRACK_INFO);

                       String lineSeparator = System.getProperty("line.separator");

                       // Null or empty info leaves just the item title and hides the stream
                       // section.
                       if ((info == null) || (info == ShoutcastInfo.empty())) {
                         trackInfoTitle = item.title;
                         trackInfoShoutcast = "";
                       } else {
                         // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                         // then "Tune".
                         if (info.getSongTitle().length() > 0) {
                           trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                         } else {
                           trackInfoTitle = item.title;
                         }

                         StringBuilder sbShoutcastInfo = new StringBuilder();
                         // A non-zero status reads as online; the listener counts and bitrate
                         // follow on separate lines.
                         sbShoutcastInfo.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator);
                         sbShoutcastInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                         sbShoutcastInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
                         sbShoutcastInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
                         sbShoutcastInfo.append(getString(R.string.metadata_bitrate, info.bitrate));
                         trackInfoShoutcast = sbShoutcastInfo.toString();
                       }
                       // Year, artist and album are blanked so their sections stay hidden; only
                       // the title, stream text and description show.
                       trackInfoYear = "";
                       trackInfoArtist = "";
                       trackInfoAlbum = "";
                       trackInfoDescription = item.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(DIALOG_TRACK_INFO);

                       isNewErrorHtml(item.uri);
                     }
                   }
      );
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the button id it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = confirmDialog.create();
    dialog.show();
  }

  /**
   * Sets the mode on the shown playlist and on the service's. The service list is shuffled again
   * only when its order differs from the shown one, so a list shared by both is shuffled only
   * once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || (!(servicePlaylist.hasSameOrder(playlist)))) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // The mode is stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode
    // reads; commit writes synchronously.
    SharedPreferences settings = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Menu paths pass null and show no toast; the indicator button passes a message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The shuffle state is shown by tint: SHUFFLE keeps the current icon in the active colour, other
   * modes reset the icon in the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
   * apart by tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * The service is told first so the running playback follows the new mode, then the shown list
   * and the stored preference are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if ((msg == null) || (msg.length() <= 0)) {
      return;
    }

    if (statusToast == null) {
      statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (statusToast != null) {
      statusToast.setText(msg);
      statusToast.show();
    }
  }

  /**
   * Builds the share text. Example: title "Song", artist "A", no album, year "2000" give "Song (A,
   * 2000)", followed by a space and the URI when the item is shareable. An item with no title
   * gives its URI and a null item gives "", and each result is passed to the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        nowPlaying = title;

        if (item.isShareable()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        String uriString = item.uri;
        if ((uriString != null) && (uriString.length() > 0)) {
          nowPlaying = item.uri;
        } else {
          nowPlaying = "";
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * -1 asks for the foreground colour of the toolbar theme; inactiveColor is then derived from the
   * theme's icon colour. Both indicators are tinted inactive here, so callers redraw them
   * afterwards.
   */
  private void applyThemeColors(int activeColour) {
    if (activeColour != -1) {
      activeColor = activeColour;
    } else {
      int toolbarThemeId = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        activeColor = ThemeHelper.getForegroundColor(ThemeHelper.getThemedContext(this, toolbarThemeId));
      }
    }

    inactiveColor = activeColor;
    int toolbarThemeId = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveColor = ThemeHelper.getIconColor(ThemeHelper.getThemedContext(this, toolbarThemeId), activeColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Sets a track as ringtone, notification or alarm through SetRingtoneService. It needs mounted
   * external storage, a playlist and a valid index; live streams are refused, and so is a ringtone
   * on a device without phone service.
   */
  private void setAudioAs(int selection, int type) {
    String storageState = Environment.getExternalStorageState();
    boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
    if (externalStorageAvailable) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(selection)) {
          item = playlist.getItem(selection);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!(hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Ends the fetch behind the progress dialog, so that cancelling or saving state no longer sees
   * it, and starts the next info dialog scrolled to the top.
   */
  void resetTrackInfoState() {
    trackInfoTask = null;
    pendingTrackItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * Drops an info dialog built for earlier fields, so the next showDialog builds it anew.
   */
  void updateTrackInfoViews() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * True when the link is non-null and differs from lastErrorHtml; while lastErrorHtml is null,
   * any non-null link counts as new.
   */
  private boolean isNewErrorHtml(String link) {
    boolean isNew = (link != null) && (!(link.equals(lastErrorHtml)));
    return isNew;
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * False when either the service or the playlist is missing; otherwise Playlist.isSameAs decides.
   */
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of the two buttons is visible: pause only while playing this playlist, play in
    // every other case.
    boolean playingThis = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThis) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingThis) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite;

    // Before API 23 apps hold the write-settings right from install, so no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
    // phone.
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Accepts only the three RingtoneManager types that setAudioAs receives; any other value throws.
   */
  private String getRingtoneTypeName(int type) {
    String nameString;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameString = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameString = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        nameString = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return nameString;
  }

  /**
   * Without the menu item the request is remembered and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to the
   * position savePlaybackState stored in this activity's own preferences.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio307756));
      } else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int listIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending expand starts track 0 only when the service is stopped, or paused on another
      // playlist, so playback that is already running is not interrupted.
      if ((expandPending) && (playlist != null) && (audioService != null)) {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
            ((audioService.isPaused()) && (!sameAsService))) {
          playTrackAt(0);
        }
        expandPending = false;
      }
    }
  }

  /**
   * Asks the playlist manager to expand the track resource arrays, then save the result to the
   * same file the load action reads; the refresh animation runs until the expanded or error
   * broadcast arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307756_PlaylistManager.class);
    // The playlist manager reads the playlist through the static setLoadedPlaylist handoff, so it
    // must be set before startService. The id must match the one built in onCreate.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio307756/playlist_790724_702461_307756";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist playlist = builder.build();
    Audio307756_PlaylistManager.setLoadedPlaylist(playlist);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307756_track_files);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307756_track_titles);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307756_track_descriptions);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307756_track_types);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307756_playlist.json");
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The static handoff has to be set before startService, because the save reads the playlist from
   * there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.obtano.jassbajwa.Audio307756.PlaylistManager.action.SAVE", null, this, Audio307756_PlaylistManager.class);
    intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307756_playlist.json");
    Audio307756_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Plays a track. The index is set on the shown list first, but the item comes from the adapter,
   * and nothing is sent unless both it and the service exist.
   */
  private void playTrackAt(int selection) {
    if (playlist != null) {
      playlist.setCurrentIndex(selection);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selection) : null;
    if ((item != null) && (audioService != null)) {
      int playIndex = selection;

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX", playIndex);
      startService(serviceIntent);
      // Dropping the cached view makes updateSeekBar refresh the title from the service's
      // now-playing text.
      trackTitleView = null;

      // With no bound service, the play intent is also used to bind, and the connection callback
      // then updates the seek bar.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as default; since getString returns the default when the key is
   * absent, the fallbacks run only when no preferences object is returned. A stored name that
   * matches no constant throws from valueOf.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences settings = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences settings = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, together with the
   * player state and current track. Nothing is stored before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the shown playlist to the service and starts it at the current index, or 0 without
   * a playlist; prev and next go to the service only when it plays this playlist, otherwise they
   * move the shown list's cursor.
   */
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();

        // Shuffle toggles between the two modes and announces the new one in a toast.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (mode) {

          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int selection) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (selection >= 0) {
      playTrackAt(selection);
      getAudioEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int selection) {
    if ((playlist == null) || (!(playlist.isValidIndex(selection)))) {
      return;
    }

    AudioItem item = playlist.getItem(selection);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled) {
      if (hasPhoneService()) {
        menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationMenuEnabled) {
      menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, selection, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id is the track position given by the menu builder; the group id selects the action,
   * and unknown groups go to the superclass.
   */
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = false;
    int selection = -1;

    selection = menuItem.getItemId();
    if (selection != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            // The write-settings right is obtained first; storage permission follows, either here
            // or after the settings screen returns.
            if (canWriteSettings()) {
              requestStoragePermission(1, selection);
            } else {
              requestWriteSettingsPermission(1, selection);
            }
          }
          handled = true;
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, selection);
            } else {
              requestWriteSettingsPermission(2, selection);
            }
          }
          handled = true;
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, selection);
            } else {
              requestWriteSettingsPermission(3, selection);
            }
          }
          handled = true;
          break;

        case 4:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              // The share text comes from buildNowPlayingText; the colour-name fallback is used
              // only if that text is empty.
              AudioItem audioItem = playlist.getItem(selection);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                String text = nowPlaying;
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;

        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
              item.type.isLiveStream();
              // Only the item is recorded here; onPrepareDialog for the progress dialog starts the
              // actual fetch.
              pendingTrackItem = item;
              showDialog(DIALOG_GET_TRACK_INFO);
            }
          }
          handled = true;
          break;

        case 11:
          // Groups 11 and 12 download a cacheable, non-live track, with and without autoplay,
          // through the bound cache service or, when unbound, through a DOWNLOAD intent.
          if (playlist != null) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
              if ((!(item.isCacheable())) || (item.type.isLiveStream())) {
              } else {
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, true);
                } else {
                  Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", item.uri);
                  intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", true);
                  startService(intent);
                }
                getAudioEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          handled = true;
          break;

        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
              if ((!(item.isCacheable())) || (item.type.isLiveStream())) {
              } else {
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, false);
                } else {
                  Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", item.uri);
                  intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          handled = true;
          break;

        // Cancelling a download works only through a bound cache service.
        case 13:
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          handled = true;
          break;

        case 14:
          playTrackAt(selection);
          getAudioEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 15:
          playTrackAt(selection);
          getAudioEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        // Pause and stop act only when the selected row is the current track of the playlist the
        // service is playing.
        case 16:
          if ((audioService != null) && (playlist != null)) {
            boolean playingThis = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selection)));
            if (playingThis) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        case 17:
          if ((audioService != null) && (playlist != null)) {
            boolean playingThis = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selection)));
            if (playingThis) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        // Rewind: the current track seeks to 0; any other track only has its stored progress
        // reset, which needs the cache service. The list redraws only if an entry was updated.
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean playingThis = ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selection)));
            boolean updatedCacheEntry = false;
            if (playingThis) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              updatedCacheEntry = true;
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(selection), 0);
              }
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(selection), 0);
              updatedCacheEntry = true;
            }
            if (updatedCacheEntry) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        // Deletes the cached copy through the bound service, or by a DELETE intent when unbound.
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.uri);
              } else {
                Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the settings screen continues with the storage step if a request is still
    // pending; without the right, the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (pendingPosition != -1)) {
          requestStoragePermission(permissionRequestCode, pendingPosition);
        }
      } else {
        permissionRequestCode = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * An empty grantResults array means the request was interrupted, so nothing runs. The pending
   * state is cleared for every request code.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingPosition = -1;
  }

  private void requestWriteSettingsPermission(int type, int position) {
    permissionRequestCode = type;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen for this package, and onActivityResult continues with
                // REQUEST_WRITE_SETTINGS.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.obtano.jassbajwa"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingPosition = -1;
          }
        });
  }

  /**
   * Builds the controls and list, restores the dialog and refresh state, then either starts a
   * playlist load for expandable arrays or builds the playlist at once from the resource arrays.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio307756_activity_title);

    // The controls live in a ViewStub; inflating it puts the play, pause and seek views in place
    // before the lookups below.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View contentView = stub.inflate();
      if (contentView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ColorHelper.getDefaultColor(this);
    }

    boolean savedShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch in progress or a visible info dialog both count as showing, and either makes the
      // load below ignore the saved playlist's age.
      savedShowingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    expandPending = false;

    // While the manager is already loading or expanding, no new request is made; its broadcast
    // will deliver the playlist.
    if (!(Audio307756_PlaylistManager.isLoadingOrExpanding(this))) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio307756_track_types, R.array.Audio307756_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        startPlaylistLoad(((showingTrackInfo) || (savedShowingTrackInfo)) ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio307756/playlist_790724_702461_307756";
        builder = builder.loadTracks(this,
            R.array.Audio307756_track_files,
            R.array.Audio307756_track_titles,
            R.array.Audio307756_track_descriptions,
            R.array.Audio307756_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A non-expandable playlist is complete from the arrays, so it is shown at once without a
        // manager round trip.
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      // After recreation the saved flags are kept; only a fresh start computes them here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio307756_track_types, R.array.Audio307756_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio307756_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.setUpAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 takes colours from the toolbar theme; onToolbarSwatchReady may apply them again once an
    // accent colour is known.
    applyThemeColors(-1);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
   * cancels the fetch, but only while a task exists.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            showingTrackInfo = false;
          }
        };
        builder.setPositiveButton(android.R.string.ok, listener);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        builder.setOnCancelListener(cancelListener);

        dialog = builder.create();

        break;

      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;

              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For the info dialog it fills each section from the fields; for the
   * progress dialog it starts the fetch that leads to showTrackInfo.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView descriptionText;

    if (id == DIALOG_TRACK_INFO) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the text has its full height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GET_TRACK_INFO) {
      final AudioItem item = pendingTrackItem;

      if (item != null) {
        // Live streams fetch metadata only when isNewErrorHtml approves the URI; otherwise the
        // dialog opens with empty stream info.
        if (item.type.isLiveStream()) {
          if (isNewErrorHtml(item.uri)) {
            pendingTrackItem = item;

            Audio307756DownloadListener callback = new Audio307756DownloadListener(this, item);

            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackItem = item;

          Audio307756TrackInfoLoadedListener callback = new Audio307756TrackInfoLoadedListener(this, item);

          if (pendingTrackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String assetPath = pendingTrackItem.uri;
              String assetFolder = playlist != null ? playlist.folder : null;
              // Example: folder "tracks" and URI "a.mp3" open the asset "tracks/a.mp3"; with no
              // folder the URI is the asset path.
              if ((assetFolder != null) && (!"".equals(assetFolder))) {
                assetPath = assetFolder + '/' + assetPath;
              }
              task.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
              e.printStackTrace();

              // When the asset cannot be opened, the fetch state is cleared and a posted runnable
              // takes over for this item.
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Audio307756ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(pendingTrackItem.uri);
          }
        }
      } else {
        // With no pending item, a posted call closes the dialog and shows an error toast.
        if (handler != null) {
          handler.post(new Audio307756ShowTrackErrorRunnable(this));
        }
      }
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon when enabled, and removed otherwise.
    if (shareOptionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a start requested before the menu
    // existed is replayed now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the sub-menu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu submenu;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();

        MenuItem subItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();

        MenuItem subItem;
        switch (mode) {
          case OFF:
          default:
            subItem = submenu.findItem(R.id.repeat_mode_off);
            break;

          case ONE_TRACK:
            subItem = submenu.findItem(R.id.repeat_mode_single);
            break;

          case ALL_TRACKS:
            subItem = submenu.findItem(R.id.repeat_mode_all);
            break;
        }

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before expanding so that refreshTrackList can restore it.
        savePlaybackState();

        expandPlaylist();

        getAudioEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Shuffle choices return false so the superclass also sees them.
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        // Repeat choices are applied only when a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.share:
        String shareMessage = "";
        boolean isPlaying = false;

        // A prepared service supplies the now-playing text and, for shareable items, the URI;
        // otherwise the shown list's current item is used.
        if ((audioService != null) && (audioService.isPrepared())) {
          String listeningTo = audioService.getNowPlayingText();

          // The no_track placeholder does not count as playing.
          isPlaying = ((listeningTo != null) && (listeningTo.length() > 0) && (!(listeningTo.equals(getString(R.string.no_track)))));
          if (isPlaying) {
            shareMessage = getString(R.string.listening_to, listeningTo);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && (item2.isShareable())) {
            if (shareMessage.length() > 0) {
              shareMessage += " ";
            }
            shareMessage += item2.uri;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            shareMessage = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        String message = shareMessage;
        // An empty message falls back to the app's name.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Binds the audio and cache services, registers the three receivers and refreshes the seek bar;
   * onStop undoes each of these.
   */
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked so that a bind still in flight is not issued a second time.
    if (!(serviceBound) && !(serviceBinding)) {
      serviceBinding = true;

      Intent intent = new Intent("com.obtano.jassbajwa.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBinding = true;
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
          cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only when none is registered, so repeated starts do not register
    // duplicates.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.broadcast.STATE_CHANGED");
      filter.addAction("com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obtano.jassbajwa.broadcast.POSITION_CHANGED");
      filter.addAction("com.obtano.jassbajwa.broadcast.TRACK_CHANGED");
      filter.addAction("com.obtano.jassbajwa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obtano.jassbajwa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obtano.jassbajwa.Audio307756.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onPause() {
    super.onPause();

    // Runs on every pause so the scroll position and track survive even if the process is killed.
    savePlaybackState();
    configRetained = false;
  }

  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding, which
    // would write the file itself.
    if (playlistExpandable) {
      if (!(Audio307756_PlaylistManager.isSavingOrExpanding(this))) {
        savePlaylist();
      }
    }

    // The check reads activity fields, so it is cancelled before the services it uses are unbound.
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // A bind still waiting for its connection, or one whose service went away, is released too.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropped view references are looked up again by the lazy setters after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      // On return, an EXPANDED status expands again, while SAVED reloads the file with a maximum
      // age of one day.
      PlaylistStatus status = Audio307756_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  protected void onDestroy() {
    super.onDestroy();

    // An unfinished fetch is cancelled so its callback does not reach a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read only while the info dialog is showing; otherwise the previous
    // value is not written.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The seek bar stays disabled unless the service plays this playlist. Once the service is
   * prepared, the max, position, total time and title are set and the once-a-second updater is
   * started if playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService == null) || (!(isPlayingThisPlaylist()))) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is filled from the service only when no view is cached, as after playTrackAt
          // or a restart.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                               // Only user drags seek, and only on this playlist;
                                               // the time text follows the drag either way.
                                               if ((fromUser) && (audioService != null)) {
                                                 if (isPlayingThisPlaylist()) {
                                                   audioService.seekTo(progress);
                                                 }
                                                 setCurrentTimeText(TimeFormatter.format(progress));
                                               }
                                             }

                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }

                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                           }
        );

        // The buttons follow the service's own playing flag once the bar is set up.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  protected void onToolbarSwatchReady(int primary, int accent) {
    // -1 means no primary colour, so the controls keep their background.
    if (primary != -1) {
      toolbarColor = primary;

      LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (llMusicControls != null) {
        llMusicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(accent);
    // applyThemeColors dims both indicators; an active mode takes the active colour again.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Returns "audio_event".
   */
  private static String getAudioEventName() {
    String s = "Audio";
    return s.toLowerCase() + "_event";
  }
}
