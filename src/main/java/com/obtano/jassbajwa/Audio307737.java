package com.obtano.jassbajwa;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as the click target for the transport buttons and as both the item-click and the
 * context-menu listener that refreshList hands to TrackListAdapter, so list taps and long-presses
 * come back into onItemClick and onCreateItemContextMenu.
 */
public class Audio307737 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean   firstLaunch    = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static ParentResolver sParentHelper = new ParentResolver();
    /**
     * -1 means no colour has been chosen; onCreate replaces it with ColorHelper's default, and the
     * share fallbacks pass it to ColorHelper.getColorName.
     */
    int                      themeColor                    = -1;
    /**
     * Set from the primary colour in onToolbarSwatchReady and used only as the background of the
     * music control bar.
     */
    private int              toolbarColor;
    /**
     * Inflated once in onCreateDialog(2), filled by onPrepareDialog(2) on each showing, and read
     * by onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View             trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved on recreation and reapplied
     * after the description text is set, and reset to 0 when new info arrives.
     */
    int                      trackInfoScrollY;
    /**
     * These strings are exactly what dialog 2 displays; an empty or null value hides that
     * section's heading, divider and text in onPrepareDialog, and all of them round-trip through
     * the saved instance state.
     */
    String                   trackInfoTitle;
    String                   trackInfoArtist;
    String                   trackInfoAlbum;
    String                   trackInfoYear;
    String                   trackInfoShoutcast;
    String                   trackInfoDescription;
    /**
     * Item whose details are being fetched. Group 6 of the context menu sets it before
     * showDialog(3); onPrepareDialog(3) reads it to pick a fetch task; it is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * zero age limit.
     */
    AudioItem                pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    LoadTask trackInfoTask;
    /**
     * Volatile so that a write from another thread is seen by the UI thread; hasNewHtml compares a
     * track uri against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate always sets it to false.
     */
    private boolean          pendingScroll;
    private boolean          retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made while the options menu did not yet exist;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog should be on screen; both dialog buttons and cancel clear it,
     * and a restored true value makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. onServiceConnected may swap it for the service's own instance
     * when both describe the same tracks, so that index and order changes are shared.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * cacheBound is set only once the connection arrives, while cacheBindRequested is set when
     * bindService is called; onStop unbinds if either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Sound type waiting behind a permission prompt (1 ringtone, 2 notification, 3 alarm), also
     * used as the runtime permission request code; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index waiting for the pending sound assignment; it is reset to -1 together with
     * permissionRequestCode on every exit path.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the text already on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start as translucent white; applyThemeColors recomputes them from the toolbar
     * theme or a supplied colour, the active one for enabled states and the inactive one for
     * indicators whose mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * serviceBound is true only while the connection is live; bindRequested stays true from
     * bindService until onStop, so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These menu switches are checked both when building the item context menu and again when
     * handling a choice, so turning one off hides the entry and also ignores a stale selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private String statusText;
    /**
     * Flips on every blinker tick to alternate the visibility of the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Whether the resource arrays describe a list that the playlist manager must expand; it
     * controls the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Created with the Looper of the thread that constructs the activity (the main thread), so
     * runnables posted here touch views safely.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Connection to AudioService, used both by onStart's bind and by playTrackAt's bind when no
     * connection exists yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                       IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly instead of through intents.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;

            // The seek bar is refreshed first so that position, duration and the play/pause
            // buttons reflect the service as soon as it is reachable.
            updateSeekBar();
            // A service that is already paused gets the blinking time display straight away,
            // matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciles the two lists: a service with no tracks adopts ours from its first track
            // with auto-resume off; a service playing the same tracks keeps its instance and our
            // list and adapter switch to it; a service playing other tracks is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index, shuffle and playback-state
                    // changes made by either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A start requested before the service existed is carried out now and then
                // cleared.
                if (pendingScroll) {
                    playTrackAt(0);
                    pendingScroll = false;
                }
            }

            // Indicators are read back from preferences rather than from the service, because
            // preferences are where every mode change is persisted.
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Points the cache service at this activity's own cache file before syncing, so cache
            // states of other lists are not mixed in.
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            cacheService.switchCache("Audio307737_cache.dat");
            // Each new cache connection triggers a fresh sync of cache states against the player.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache store belongs to the old connection and must not outlive it.
            cacheStore = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * the position blink; it is started for the Paused state and stopped, with the label forced
     * visible, for Preparing, Playing and Stopped.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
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
     * Moves the seek bar to the service's position and reschedules itself one second later while
     * the service is playing, so the ticking stops on its own once playback ends; updateSeekBar
     * starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos;
                    pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)", and a shareable item appends " " plus its uri. A null item or an
     * item with neither title nor uri gives "", and every result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description;

        if (item == null) {
            description = "";
        } else {
            description = item.title;
            // Without a title the uri stands in, and the artist, album and year are then skipped
            // altogether.
            if (description == null || description.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets appear only when at least one of artist, album or year is present, and
                // the pieces are separated by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // Shareable items carry their link; the space is added only when text precedes it.
                if (item.isShareable()) {
                    String source = item.uri;
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + source;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of a sound assignment: type is 1, 2 or 3 and id is a track index, both stored
     * first so that the dialog callbacks and onRequestPermissionsResult can finish the job. With
     * storage permission already granted the sound is set at once and the pending pair cleared.
     */
    private void ensureStoragePermission(final int type, int id) {
        permissionRequestCode = type;
        pendingPosition = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true after an earlier denial, so an explanation dialog is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio307737.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                break;
                            // A negative click, or any other button, abandons the request and
                            // clears the pending pair, as cancelling the dialog does below.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // A first request asks directly without an explanation.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the menu's type code to the RingtoneManager constant: 1 ringtone, 2
            // notification, 3 alarm; any other code does nothing.
            switch (type) {
                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit as an
     * extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver expands the list on the latter.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent i = new Intent("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.LOAD",
                null,
                Audio307737.this, Audio307737_PlaylistManager.class);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
                "Audio307737_playlist.json");
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(i);
    }

    /**
     * Called with the fetched metadata for an item; the UI work is posted to the activity handler,
     * so the dialog calls run on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo result) {
        // Clearing the fetch state first means onSaveInstanceState stops saving the item as still
        // being fetched.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes and discards the progress dialog before the details dialog opens.
                    removeDialog(3);
                    // A null result, or the very instance returned by ShoutcastInfo.empty()
                    // (compared by reference), leaves the details to the item's title with no
                    // stream section.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline= System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, for example
                        // "Station" and "Song" become "Station", newline, newline, "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline
                                    + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String status = (result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line, using the platform line separator.
                        trackInfoShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog(2) copies the fields set above into the dialog views.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The local list is reshuffled whenever shuffle is chosen. The service's list is reshuffled
     * only when hasSameOrder reports it is not in step with the local one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local list always takes the new mode, and shuffling it happens before the service
        // list is compared with it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // The service list takes the same mode even when it is a different object from ours.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sync = (playlist != null)
                        ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sync) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, which loadPlaylistMode and the
        // options menu read back; commit writes synchronously so an immediate reread sees it.
        SharedPreferences prefs = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and so change the mode without a toast, while the
        // indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the icon and only applies the active tint; sequential or any other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, whichever exist, then updates the
     * indicator and stores the name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the
     * active tint; OFF and any other mode use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeHelper.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tint);
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument means "playing", but it is combined with isPlayingPlaylist, so when the service
     * is playing some other list this screen still offers Play; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean state) {
        state = (state && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the fetch behind the progress dialog, so that cancelling or saving state no longer
     * sees it.
     */
    void dismissProgressDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void showTrackInfoPopup() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog built for earlier fields, so the next showDialog builds it anew.
     */
    void displayTrackInfo() {
        removeDialog(2);
    }

    /**
     * True when the uri is not null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri passes. onPrepareDialog uses this to decide whether a live stream's metadata is
     * fetched again.
     */
    private boolean hasNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * First step of a sound assignment on systems where the app may not yet change system
     * settings: it stores the request and, if the user agrees, opens the system page for this
     * package with request code 50, which onActivityResult handles by moving on to the storage
     * step.
     */
    private void ensureWriteSettingsPermission(int requestCode, int id) {
        permissionRequestCode = requestCode;
        pendingPosition = id;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open directly on this app's
                        // entry.
                        Uri uri = Uri.parse("package:com.obtano.jassbajwa");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast is created on first use and
     * reused afterwards.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the active tint from the toolbar theme's foreground, and any other
     * value is used as given; the inactive tint is then derived from the toolbar theme's icon
     * colour relative to the active one, or stays equal to it when there is no toolbar theme.
     * Controls and labels get the active tint and both mode indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeHelper.getForegroundColor(ThemeHelper.getThemedContext(this, themeId));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeId = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeHelper.getIconColor(ThemeHelper.getThemedContext(this, themeId), activeTint);
        }
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        ImageView indicator = (ImageView)findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeTint);
        }
    }

    /**
     * Final step of a sound assignment, reached only after the permission checks. It refuses, with
     * a toast, when external storage is not mounted, there is no playlist, the index is out of
     * range, the item is a live stream, or a ringtone is asked for on a device without telephony;
     * otherwise SetRingtoneService receives the item, the playlist's folder and the sound type.
     */
    private void setAsSound(int index, final int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only values the callers pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the file work away from the activity; its RINGTONE_SET
                        // and ERROR broadcasts are what SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not clear it, unlike the seek
     * bar and title.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts track i: the local current index moves first, the item is read from the adapter, and
     * the service receives our list with auto-resume off before a play intent carrying the index
     * is sent. With no adapter item or no service nothing is played, though the local index has
     * already moved.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // recyclerView is assumed to exist; onCreate assigns it unconditionally.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem)((TrackListAdapter)adapter).getItem(i) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio307737.this, audioService.getClass());
            intent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar pull the service's
            // now-playing text into the title.
            trackTitleView = null;
            // Without a connection the same play intent is used to bind, so onServiceConnected
            // will refresh the seek bar; with one, the refresh happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased word "Audio".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * against the no-track placeholder when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requests a fresh expansion: an empty playlist carrying this list's name, source, modes and
     * owner is registered as the manager's current playlist, then EXPAND is sent with the four
     * track resource arrays and asked to save afterwards, and the refresh spinner is shown until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio307737_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name as the list onCreate builds, so both routes produce a list with one
        // identity.
        builder.name = "Audio307737/playlist_790724_702461_307737";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307737_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307737_track_files);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307737_track_titles);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307737_track_descriptions);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307737_track_types);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
                "Audio307737_playlist.json");
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Attaches the list to the RecyclerView, creating the adapter on first use with this activity
     * as both listeners and swapping the playlist afterwards, then scrolls to the position
     * saveListPosition stored under "listIndex", defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(
                        new TrackListAdapter(
                                this, this,
                                Audio307737.this,
                                playlist,
                                R.layout.audio_list_row_audio307737));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter)adapter;
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // A pending start is honoured only when the service is preparing, or is paused on a
            // different list, so a paused session of this same list is not restarted; the flag is
            // cleared either way once the service is known.
            if (pendingScroll && playlist != null && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                pendingScroll = false;
            }
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF. The fallback chain below,
     * playlist then service then OFF, runs only when getSharedPreferences returns null; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs
                = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as
     * the default and as the final fallback.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs
                = getSharedPreferences("com.obtano.jassbajwa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, together with the playlist's player state and current index when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == -1) {
                p = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", p);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service is playing a list isSameAs accepts as ours; the
     * controls, the receivers and the seek bar use it to decide whether they act on the service or
     * only on the local list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * From Android 6.0 (API 23) the app needs explicit permission to change system settings;
     * earlier versions grant it implicitly, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager is treated as having it, so ringtone entries stay available in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        return (telephony == null
                || telephony.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Supplies the analytics title from this activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307737_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Replaces the refresh menu item with a progress view; before the menu exists the request is
     * remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any request that has not yet been replayed.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the reference. It is enabled
     * only while the service plays this list; then a prepared track sets the range to the
     * duration, the position and both time labels, starts the one-second updater while playing,
     * installs a fresh change listener and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was cleared, which
                    // playTrackAt and onStop do, so text set by broadcasts in between is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and is shown as "0:00".
                    if (duration != -1) {
                        String s = TimeFormatter.format(duration);
                        setTotalTimeText(s);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Before the track is prepared the bar stays at 0 with its old range.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int value,
                                                  boolean fromUser) {
                        // Only user drags act; the service seeks only when it still holds this
                        // list, though the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(value);
                                }
                                setCurrentTimeText(TimeFormatter.format(value));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before SAVE
     * is sent, so the service writes this exact object to the JSON file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.obtano.jassbajwa.Audio307737.PlaylistManager.action.SAVE",
                null,
                Audio307737.this, Audio307737_PlaylistManager.class);
        i.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME",
                "Audio307737_playlist.json");
        Audio307737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Hands a freshly loaded playlist to the player service, keeping the
    // service's current track selected when both lists match.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service list already matches ours no index work is needed; otherwise a
                // service list that isSameAs does not accept as ours stops here and is left
                // untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: the service plays "b.mp3" at index 4
                    // but its list says index 1, so the lookup finds "b.mp3" in the new list, say
                    // at 2, and 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so list rows and saved
                // state show what is actually happening.
                newPlaylist.playerState = audioService.getState();
            }
            // From here on the service plays the new list object, starting at position 0 of the
            // chosen track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (i >= 0) {
            playTrackAt(i);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row i: the item id always carries the row index and the group
     * id the action, 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share; nothing is added
     * for an index outside the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // group ids select the action in onContextItemSelected
                    menu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets a generic header and the sound and share entries,
                    // only track info is left out.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is added only on devices with telephony, matching the refusal
                // in setAsSound.
                if (showRingtoneMenu) {
                    if (hasTelephony()) {
                        menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentResolver with the key "material".
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if writing is now allowed and
     * a request is pending, the storage step continues with the stored type and index; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingPosition != -1) {
                    ensureStoragePermission(permissionRequestCode,
                            pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the service our list with the local current index (0
     * without a list); Pause and Stop only forward the action; Previous and Next go to the service
     * when it plays this list and otherwise only move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Audio307737.this, audioService.getClass());
                        // Without a playlist the play request asks for index 0.
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio307737.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio307737.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, Audio307737.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // With neither a playing list nor a local one there is nothing to step
                        // through.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, Audio307737.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The button toggles between sequential and shuffle based on the stored mode,
                    // not on the icon.
                    Playlist.ShuffleMode mode = loadPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The item id is the row index set by onCreateItemContextMenu, and the group id selects the
     * action. An id of -1 or an unknown group goes to the superclass; every known group counts as
     * handled even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id != -1) {
            switch (item.getGroupId()) {
                // Share builds the same text as describeTrack, falling back to a named text when
                // that is empty, and sends it as plain text through ACTION_SEND.
                case 4: {
                    if (showShareMenu) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String message = describeTrack(selectedItem);
                                // This check guards the fallback share text that names the app.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ColorHelper.getColorName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 3, 1 and 2 share one flow: without permission to change system settings
                // the write-settings dialog comes first, otherwise the storage permission step
                // runs directly.
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            ensureWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 1: {
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            ensureWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            ensureWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                // Track info only records the item and shows progress dialog 3; onPrepareDialog(3)
                // starts the fetch that ends in showTrackInfo or an error runnable.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Caches the track for later playback with autoplay; the bound service is called
                // directly, otherwise the same request is sent as a DOWNLOAD intent to the cache
                // service. Only cacheable, non-live items qualify.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Like group 11 but without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                // This break leaves the switch, skipping the intent but still
                                // marking the item handled.
                                break;
                            }
                            Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the chosen row.
                case 14: {
                    playTrackAt(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (group 17) act only on the row the service is currently playing
                // from this list, and turn off auto-resume before sending the action.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio307737.this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio307737.this, audioService.getClass()));
                    }
                    break;
                }
                // Restart: for the playing row the service seeks to 0, and the cached progress is
                // reset wherever the cache service is bound; the rows are redrawn only if
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound; the early break skips the intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in a fixed order: inflate the control bar, wire the buttons, prepare the
     * list, restore saved fields, obtain the playlist, then set the volume stream, ad, rotation
     * and theme tints. The playlist comes straight from resource arrays when it needs no
     * expansion; otherwise it is requested from the playlist manager unless that is already
     * loading it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307737_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place, so later lookups of
            // R.id.music_controls find the control bar itself.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton control = (ImageButton)findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is dereferenced without a null check, here and
        // in several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorHelper.getDefaultColor(this);
        }
        boolean showingTitle = false;
        if (savedInstanceState != null) {
            // Every key read here must match the one onSaveInstanceState writes, including the odd
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a details fetch was interrupted, which forces a zero
            // age limit below.
            if (pendingTrackInfoItem != null) {
                showingTitle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScroll = false;
        // When the manager is already loading, for example after a rotation, no second request is
        // made and the result arrives through PlaylistManagerReceiver.
        if (!Audio307737_PlaylistManager.isLoading(this)) {
            // Decides from the track type and file arrays whether the list must be expanded by the
            // manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio307737_track_types,
                    R.array.Audio307737_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || showingTitle) {
                    maxAge = 0;
                } else {
                    // One day. A restored track-info dialog asks for 0 instead.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio307737/playlist_790724_702461_307737";
                builder = builder.loadTracks(this,
                        R.array.Audio307737_track_files,
                        R.array.Audio307737_track_titles,
                        R.array.Audio307737_track_descriptions,
                        R.array.Audio307737_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the saved values already
            // hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio307737_track_types,
                        R.array.Audio307737_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its spinner back.
            if (Audio307737_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout
                = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setUpAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refreshes them on every showing. Id 2 holds the track details and id 3 the indeterminate
     * progress shown while they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {
                                // Both the OK button and cancel clear the flag, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running fetch, forgets the item and discards
                        // the dialog so the next request builds it anew; with no task running the
                        // cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins the share item as an always-visible icon or removes it, and keeps
     * the refresh item only for lists that need it, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is what showRefreshAction and hideRefreshAction operate on; it is null
        // whenever the item was removed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binding and receivers were already released in onStop; this only stops a running fetch and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Options menu actions. goto_current_track only shows the "no current track" toast. Refresh
     * saves the scroll position, then starts an expansion. The shuffle and repeat items set the
     * mode without a toast, and repeat counts as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // The share text prefers the service's current track, skipping the no-track
                // placeholder. Without a track it falls back to the selected list item, and
                // finally to the app's name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String notLoaded = getString(R.string.no_track);
                        if (!trackTitle.equals(notLoaded)) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String source = currentItem.uri;
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + source;
                    }
                } else {
                    // Without a prepared service the list's current item is described instead, if
                    // one is marked.
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }
                // A message still empty here falls back to the listening_to string with a colour
                // name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ColorHelper.getColorName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is forwarded only when the service is known, but the item is handled either
            // way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio307737.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saving here keeps the scroll position and current index even if the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showing of a managed dialog. For id 3 it starts the fetch matching the pending
     * item: MetadataTask for live streams, AssetInfoTask for bundled assets, RemoteInfoTask for
     * anything else. With no pending item an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml is not fetched again and its
                        // details open at once without the stream section.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio307737DownloadListener callback = new Audio307737DownloadListener(this,
                                    item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item,
                                    ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio307737TrackInfoLoadedListener callback = new Audio307737TrackInfoLoadedListener(this, item);
                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Audio307737ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Audio307737ShowTrackErrorRunnable(this));
                    }
                }
                break;
            }
            case 2: {
                // The views are filled only while details should show and after onCreateDialog(2)
                // has inflated them.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView valueView;

                    valueView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (valueView != null) {
                        // An empty title shows a fixed "no title" string instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            valueView.setText(trackInfoTitle);
                        } else {
                            valueView.setText(R.string.track_has_no_title);
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, artist, album, year, stream and description, is shown
                    // only with text, hiding its heading and divider otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; before layout the content is too short to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem m = shuffleMenu.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem m = repeatMenu.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step after the storage permission prompt: request codes 1, 2 and 3 are the sound
     * types, and the sound is set only when the first result is a grant, since an interrupted
     * request returns an empty array. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from the background, an expandable list is refreshed according to the manager's
     * status: an expanded one is expanded again and a saved one is reloaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio307737_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and status fields that onCreate reads back; the scroll offset is read
     * from the live dialog only while it is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player unless it is bound or a bind is already in flight, binds to the cache
     * service, registers the three receivers that are not yet registered, and refreshes the seek
     * bar; onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 creates the service if needed, since
            // BIND_AUTO_CREATE alone would only bind.
            Intent i = new Intent("com.obtano.jassbajwa.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Only cacheBound is checked here, so a cache bind still in flight is requested again.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obtano.jassbajwa.broadcast.STATE_CHANGED");
            filter.addAction("com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtano.jassbajwa.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtano.jassbajwa.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtano.jassbajwa.broadcast.ERROR");
            // Player events that drive the seek bar, title and buttons all arrive through this one
            // receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtano.jassbajwa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Load, expand, save and error results from the playlist manager arrive here.
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, stops the cache sync, releases
     * both bindings and all receivers, and drops cached views so the next onStart finds them
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio307737_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested as well, so the next onStart binds again. A bind still
        // waiting for its connection, or one whose service went away, is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the title view also makes the next updateSeekBar reload the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The control bar background is set only for a valid primary colour. The toolbarColor passed
     * to applyThemeColors is the parameter, which shadows the field, so -1 there falls back to
     * theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
        // applyThemeColors tints both indicators as inactive; an active mode takes its tint again.
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Starts a sync of the cache states with the player, in place of one still running.
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        // The activity is assigned before execute so doInBackground can read its fields.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Brings the cache service's per-track state in line with the player.
    final class CacheSyncTask extends AsyncTask {
        Audio307737 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int len;
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean enqueueUncached
                        = CachePreferences.isCacheOnWiFi();
                boolean cacheNext
                        = CachePreferences.isAlwaysCache();
                if (activity.audioService != null) {
                    // Only when the service plays this list can a track be the one playing;
                    // otherwise the placeholder from AudioItem.empty() is compared instead.
                    boolean areSame
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (areSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    updated = false;

                    len = activity.playlist.size();
                    for (int i = 0;
                            i < len && !isCancelled();
                            i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean itemIsPlaying
                                    = item.isSameTrack(currentItem);
                            boolean cached
                                    = activity.cacheService.contains(source);
                            if (cached) {
                                CacheItem metaData
                                        = activity.cacheService.getItem(source);
                                boolean noFile;
                                if (metaData.downloaded
                                        && !(enqueueUncached
                                        && activity.cacheService != null
                                        && source != null
                                        && source.length() > 0
                                        && new File(
                                        activity.cacheService.getFilePath(source)).exists())) {
                                    noFile = true;
                                } else {
                                    noFile = false;
                                }
                                if (noFile) {
                                    // The cache entry is marked not downloaded, so its row is
                                    // redrawn in that state.
                                    activity.cacheService.setDownloaded(
                                            source, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = metaData.state;
                                // Always-cache turns queued entries into real downloads without
                                // autoplay, for cacheable non-live tracks only.
                                if (cacheNext
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!areSame || !itemIsPlaying)) {
                                    activity.cacheService.setStatus(
                                            source, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (areSame && itemIsPlaying) {
                                boolean isPlaying
                                        = activity.audioService.isPlaying();
                                boolean cacheStatusChanged;
                                // A playing track is marked STREAMING or PLAYING by how the
                                // service plays it, and a paused one PAUSED; any other service
                                // state leaves the mark as it is.
                                if (isPlaying) {
                                    boolean isStreaming
                                            = activity.audioService.isStreaming();
                                    CacheItem.CacheState newCacheState;
                                    if (isStreaming) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(
                                            source, newCacheState);
                                    cacheStatusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            source, CacheItem.CacheState.PAUSED);
                                    cacheStatusChanged = true;
                                } else {
                                    cacheStatusChanged = false;
                                }
                                if (cacheStatusChanged) {
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    updated = false;

                    len = activity.playlist.size();
                    for (int i = 0;
                            i < len && !isCancelled();
                            i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean cached
                                    = activity.cacheService.contains(source);
                            if (cached) {
                                CacheItem metaData
                                        = activity.cacheService.getItem(source);
                                boolean noFile;
                                if (metaData.downloaded
                                        && !(enqueueUncached
                                        && activity.cacheService != null
                                        && source != null
                                        && source.length() > 0
                                        && new File(
                                        activity.cacheService.getFilePath(source)).exists())) {
                                    noFile = true;
                                } else {
                                    noFile = false;
                                }
                                if (noFile) {
                                    activity.cacheService.setDownloaded(
                                            source, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                updated = false;
            }
            // The flag is boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the main thread and redraws the rows only when the sync changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Reacts to player broadcasts, but only while the service plays this screen's list, so events
     * from another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.obtano.jassbajwa.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.obtano.jassbajwa.extra.STATE");

                    intent.getIntExtra(
                            "com.obtano.jassbajwa.extra.PLAYER_TYPE",
                            0);

                    // The state arrives as an enum name; a missing or unknown name makes valueOf
                    // throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the Pause button and a steady "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and shows Play; the title is cleared unless it is
                        // already the no-track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole seek bar, which also restarts the
                            // one-second updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and resyncs cache marks, since the
                    // playing row's state has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.obtano.jassbajwa.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.obtano.jassbajwa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTimeText(s);
                    }
                } else if ("com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String title = intent.getStringExtra("com.obtano.jassbajwa.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder; with playback stopped, any
                    // other text is blanked so a stale title does not linger.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.obtano.jassbajwa.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.obtano.jassbajwa.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED matches no branch and
                    // changes nothing here.
                    String msg = intent.getStringExtra("com.obtano.jassbajwa.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces the local one and is
     * handed to the service, a missing saved list starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean wasConnectedToService;
                // Whether the service followed the old list is decided before the list is
                // replaced; a service with no list counts as following it.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    wasConnectedToService = true;
                } else {
                    wasConnectedToService = false;
                }
                // The stored modes override whatever the loaded file contains, because preferences
                // are the single place mode changes are saved.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio307737_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    // Saving straight after a load rewrites the JSON with the current modes and
                    // index.
                    savePlaylist();
                    // A service that followed the old list is moved onto the new object as well.
                    if (wasConnectedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // A paused session of this list gets the blinking time display again.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasConnectedToService;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    wasConnectedToService = true;
                } else {
                    wasConnectedToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio307737_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();

                    Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // Unlike the loaded case there is no savePlaylist here, because expandPlaylist
                    // asked the manager to save after expanding.
                    if (wasConnectedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden after an expansion whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obtano.jassbajwa.Audio307737.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusMsg
                        = intent.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING hides
                    // the spinner, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.obtano.jassbajwa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
