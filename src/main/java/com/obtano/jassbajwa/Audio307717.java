/*
 * Shows one fixed playlist of audio tracks as a list with play, pause, skip, shuffle and repeat
 * controls, and keeps that screen in step with a bound audio playback service and a bound cache
 * service. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by a playlist manager service that hands the result back through a static slot and a
 * broadcast. Broadcast receivers registered in onStart and dropped in onStop carry playback state,
 * position and title changes into the seek bar, labels and list rows, and each state change
 * restarts a background task that rewrites the cache state of every row. A row's context menu
 * offers track info, sharing and setting the track as a ringtone, notification or alarm sound; the
 * last three pass a write-settings step and then a storage-permission step, with the request held
 * in pending fields between them. Shuffle and repeat choices live in shared preferences and are
 * pushed to both the local and the service playlist.
 */
package com.obtano.jassbajwa;

import android.Manifest.permission;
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
 * The activity is its own click listener for the transport and mode buttons, and the adapter
 * reports row taps and context-menu creation back to it through the two TrackListAdapter
 * interfaces.
 */
public class Audio307717 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorHelper's default color only while
     * it is still -1, and both share paths pass it to ColorHelper.getColorName for their fallback
     * text.
     */
    int defaultColor = -1;
    /**
     * Vertical scroll offset of the track-info dialog: read from the live scroll view in
     * onSaveInstanceState, restored in onCreate, reset to 0 for each newly shown track, and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted behind
     * the music controls; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and skip buttons, the time and title texts and any active mode
     * indicator; the initial values of this field and iconColor hold only until applyColors runs
     * at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for idle shuffle and repeat indicators, derived from accentColor in applyColors.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel clears it; saved
     * across recreation so onPrepareDialog keeps filling the dialog, and read in onCreate to
     * choose the playlist load's maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Request code (one of the REQUEST_SET_* values) of a set-as-sound action waiting on a
     * permission or settings answer, or -1 when none; every path that finishes or abandons the
     * action resets it together with pendingPosition.
     */
    private int pendingType = -1;
    /**
     * Playlist position for that pending action; it has to be kept here because neither the
     * permission result nor the settings result carries the position back.
     */
    private int pendingPosition = -1;

    /**
     * Feature switches for the context menu: each one decides both whether onCreateItemContextMenu
     * adds its entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager; then the
     * playlist arrives by broadcast instead of being built in onCreate, onStop saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshItem runs before the options menu exists, so that onCreateOptionsMenu
     * turns the refresh spinner on once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and nulls
     * refreshItem, so showRefreshItem can only set startProgressWhenReady.
     */
    private boolean needRefresh;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is set by the player connection's callback; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is on its way and
     * onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair for the cache service connection; onStart binds whenever cacheBound is false, and
     * onStop unbinds when either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * When set, the first of refreshList or the player connection that has both a playlist and a
     * service starts track 0 and clears the flag; refreshList does so only if the service is
     * stopped, or paused on another playlist. onCreate clears it.
     */
    private boolean scrollPending;
    /**
     * Visibility to apply on the blinker's next tick; since it starts false, the first tick hides
     * the current time, the second shows it, and so on.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Player type preference, reread on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; saved across
     * recreation and compared with the no_track string when playback stops or the now-playing text
     * changes.
     */
    private String statusText;

    /**
     * The playlist shown by the list. It may or may not be the object the service plays; isSameAs
     * decides whether the two count as the same playlist, and the player connection swaps in the
     * service's object when they do.
     */
    private Playlist playlist;

    /**
     * Content view of the track-info dialog, inflated once per dialog in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Background fetch behind the progress dialog; cancelled by the dialog's cancel listener and
     * in onDestroy, and nulled whenever results arrive.
     */
    LoadTask loadTask;
    /**
     * Item whose info is being fetched; onPrepareDialog starts the fetch from it, and it is saved
     * as a parcelable so a recreated activity can repeat the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * URI for which isNewHtml returns false, making a live stream skip its metadata fetch and show
     * empty info; restored from saved state in onCreate and saved again in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the info dialog sections; onPrepareDialog hides any section whose string is null
     * or empty. showTrackInfo blanks artist, album and year, so after a fresh fetch only title,
     * stream status and description can show.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One shared toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Views found lazily by the setters below; playTrack and onStop null trackTitleView so the
     * next lookup, or updateSeekBar, refreshes the title.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Running cache-state sync, if any; startCacheSync cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * List and its linear layout manager, created in onCreate; several methods call
     * recyclerView.getAdapter() without a null check and so rely on onCreate having set the list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu is not yet created or
     * needRefresh removed the item.
     */
    private MenuItem refreshItem;

    /**
     * Play and pause buttons; updatePlayPause keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Found again on every updateSeekBar call and nulled in onStop, which also ends
     * progressUpdater's rescheduling since that runnable checks for null.
     */
    private SeekBar seekBar;

    /**
     * Service objects taken from the binders in the two connections; audioService is nulled in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioCacheStore cacheStore;
    private AudioCacheService cacheService;

    /**
     * Broadcast receivers; onStart registers each only while its field is null, and onStop
     * unregisters it and nulls the field so the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips timeCurrentView between visible and invisible; ticks that find no view
        // leave blinkVisible unchanged. The state handlers call stop and then force the view
        // visible, so a stopped blink never leaves the time hidden.
        public void run() {
            if( timeCurrentView != null ) {
                if( blinkVisible ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the UI thread, so runnables posted from
     * background callbacks run there; showTrackInfo and onPrepareDialog post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static ParentResolver parentResolver = new ParentResolver();

    /**
     * Runs a set-as-sound action once storage write access is granted. The request code sent to
     * the framework is the type itself, which lets onRequestPermissionsResult map the answer back;
     * type and position are stored first because the dialog and permission answers arrive later.
     * When a rationale is due, a confirm dialog asks first and only its OK starts the request.
     */
    private void saveWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if( ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {
                            switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in above, since this dialog
                                // can only be shown after the method stored it.
                                ActivityCompat.requestPermissions(Audio307717.this,
                                    new String[] { permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK drops the pending action; back or an
                                // outside touch reaches the cancel listener below, which does the
                                // same.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel( DialogInterface dialog ) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                // No rationale due: ask at once; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Already granted: map the request code to a ringtone type and act now; unknown codes
            // do nothing.
            switch( type ) {
            case REQUEST_SET_RINGTONE:
                setAsSound(position, RINGTONE_TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setAsSound(position, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
            }
            // The action is done, so nothing is left pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access on the system settings screen before a
     * set-as-sound action. Type and position are stored because the screen's result comes back in
     * onActivityResult under REQUEST_WRITE_SETTINGS, which then resumes with saveWithPermission.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.obtano.jassbajwa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel( DialogInterface dialog ) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Hands one playlist item to SetRingtoneService to become the sound of the given type. Checks
     * run in order and the first failing one shows a long toast and stops: external storage
     * mounted, a playlist present, a valid index with a non-null item, not a live stream, and for
     * ringtones a device with a phone.
     */
    private void setAsSound(int position, int ringtoneType) {
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if( playlist != null ) {
                AudioItem item = null;
                // An invalid index leaves item null and falls to the "could not get selected item"
                // toast instead of throwing.
                if( playlist.isValidIndex(position) ) {
                    item = playlist.getItem(position);
                }
                if( item != null ) {
                    // Live streams are refused; the toast inserts the type's display name from
                    // getSoundTypeName, e.g. the alarm_sound string for RINGTONE_TYPE_ALARM.
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if( !hasPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the ringtone type as
                        // extras; its outcome broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three RINGTONE_TYPE_*
     * constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch( ringtoneType ) {
        case RINGTONE_TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RINGTONE_TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RINGTONE_TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Finishes a storage permission request begun by saveWithPermission: the request code is the
     * pending type and the position comes from pendingPosition. An empty grantResults array, as
     * when the request is interrupted, counts as a denial. Pending fields are reset after every
     * result, including codes handed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch( requestCode ) {
        case REQUEST_SET_RINGTONE:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsSound(pendingPosition, RINGTONE_TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsSound(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsSound(pendingPosition, RINGTONE_TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers, the latter by expanding instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.LOAD", null, this,
            Audio307717_PlaylistManager.class);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307717_playlist.json");
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
     * so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.SAVE", null, this,
            Audio307717_PlaylistManager.class);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307717_playlist.json");
        Audio307717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the repeat mode from shared preferences, where a missing value defaults to OFF;
     * valueOf throws if a stored name matches no mode. Because of that default, the playlist,
     * service and OFF fallbacks below are used only when getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            String modeName = prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            String modeName = prefs.getString(
                PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, retints the indicator, stores
     * the mode name synchronously with commit so the next getRepeatMode sees it, and toasts
     * message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. The service's list is reshuffled only when there is no local
     * playlist or hasSameOrder says its order differs from the local one, so a matching order is
     * left as is. The mode is then stored and message toasted when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                if( playlist != null ) {
                    if( !servicePlaylist.hasSameOrder(playlist) ) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( indicator != null ) {
            switch( mode ) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat drawable and are told apart by tint, iconColor
     * versus accentColor; ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if( indicator != null ) {
            switch( mode ) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                    ThemeHelper.getColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so the text survives recreation even when the
     * title view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeTotal(String time) {
        if( timeTotalView == null ) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if( timeTotalView != null ) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again, so quick toggles replace the message instead of creating a toast each time.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter, later calls
     * swap its playlist. It then scrolls to the index stored by saveListPosition, 0 when none is
     * stored. With scrollPending set, it starts track 0 only if the service is stopped, or paused
     * while holding another playlist.
     */
    private void refreshList() {
        if( recyclerView != null ) {
            if( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio307717));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if( state != null ) {
                int listIndex = state.getInt(PREF_LIST_INDEX, 0);
                if( layoutManager != null ) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if( scrollPending && playlist != null && audioService != null ) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(0);
                }
                scrollPending = false;
            }
        }
    }

    /**
     * Plays the track at position: marks it current in the local playlist, fetches it through the
     * adapter, and if both an item and a service exist, gives the service this playlist, resets
     * start position and auto-resume, and sends the play action with the index. With audioService
     * null only the local index changes. trackTitleView is dropped so the next updateSeekBar reads
     * the new title.
     */
    private void playTrack(int position) {
        if( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        AudioItem currentItem = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if( adapter != null ) {
            currentItem = (AudioItem)adapter.getItem(position);
        }
        if( currentItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Binding here lets the connection callback run updateSeekBar; when already bound, the
            // bar is refreshed directly.
            if( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings the seek bar, time labels and play/pause buttons in line with the service. The bar is
     * enabled only when the service holds this playlist; its maximum is the duration, and a
     * position of -1 shows as 0 and "0:00". While playing, progressUpdater is posted to run a
     * second later. Before the service is prepared the bar sits at 0 but stays enabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled(true);
                if( audioService.isPrepared() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only while trackTitleView is null, as after playTrack
                    // or onStop dropped it.
                    if( trackTitleView == null )
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    if( currentPosition != -1 ) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if( totalTime != -1 ) {
                        setTimeTotal(TimeFormatter.format(totalTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call and replaces the earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar sb) {
                        // ignore
                    }
                    public void onStopTrackingTouch(SeekBar sb) {
                        // ignore
                    }
                    // user is true only for touch or key changes, so setProgress calls from
                    // progressUpdater and the receivers never seek; a drag while another playlist
                    // is playing only moves the time label.
                    public void onProgressChanged(SeekBar sb, int progress, boolean user) {
                        if( user && audioService != null ) {
                            if( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the local one, whatever its playback
     * state; a null local playlist or service gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) write-settings access comes with the install, so the runtime check
     * applies only from that level up.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * Assumes a phone unless a TelephonyManager reports PHONE_TYPE_NONE, as on a device without
     * telephony.
     */
    private boolean hasPhone() {
        boolean hasPhone = true; // assume we do by default
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if( telephony != null ) {
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show; SHUFFLE maps to shuffle_mode_on, and OFF or any unknown repeat mode to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem sub_item = sub.findItem(id);
                if( sub_item != null ) {
                    sub_item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch( mode ) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem sub_item = sub.findItem(id);
                if( sub_item != null ) {
                    sub_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu actions; anything left unhandled goes to super. Share text comes from
     * the service's now-playing text and shareable URI when it is prepared, otherwise from the
     * local current item through getListeningText.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch( item.getItemId() ) {
        case R.id.stop:
            if( audioService != null ) {
                startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // Example: playing "Intro" from a shareable item gives the listening_to text for "Intro",
        // a space, then the item's URI; a now-playing text equal to no_track adds no words, only
        // the URI if shareable.
        case R.id.share: {
            Intent intent;
            String text = "";
            if( audioService != null && audioService.isPrepared() ) {
                String trackTitle = audioService.getNowPlayingText();
                if( trackTitle != null ) {
                    if( trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)) )
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if( currentItem != null && currentItem.isShareable() ) {
                    if( text.length() > 0 ) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                text = getListeningText(playlist.getCurrentItem());
            }
            // With nothing to share, the fallback text names the app.
            if( text.length() == 0 ) {
                text = getString(
                    R.string.listening_to, ColorHelper.getColorName(this, defaultColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            } break;

        case R.id.refresh:
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(
                this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Shuffle and repeat items apply the mode without a toast; the menu ticks follow through
        // onPrepareOptionsMenu the next time it opens.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat changes from the menu apply only when a playlist exists.
        case R.id.repeat_mode_off:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the track-info fields from the item and optional stream info, then shows the info
     * dialog. The fetch is marked finished at once; the rest is posted to the handler so the
     * dialog calls run on the UI thread. info is compared by identity with ShoutcastInfo.empty(),
     * so that shared empty object means no stream info.
     */
    void showTrackInfo( final AudioItem track, final ShoutcastInfo info ) {
        loadTask = null;
        trackInfoItem = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    if( info != null && info != ShoutcastInfo.empty() ) {
                        String newline = System.getProperty("line.separator");
                        if( info.getSongTitle().length() > 0 ) {
                            // Example: title "Radio One" with song "Live Set" gives "Radio One", a
                            // blank line, then "Live Set".
                            trackInfoTitle = track.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Stream status lines: online when status is non-zero, otherwise offline,
                        // then current and unique listeners, peak, maximum and bitrate, each on
                        // its own line.
                        trackInfoShoutcast =
                            (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                            + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new track starts its dialog at the top; showDialog runs onPrepareDialog,
                    // which reads all these fields, so they must be set before it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch behind the progress dialog, so that cancelling or saving state no longer
     * sees it.
     */
    void dismissProgressDialog() {
        loadTask = null;
        trackInfoItem = null;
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
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * False for a null URI or one equal to lastBadHtml; a null lastBadHtml makes every non-null
     * URI new.
     */
    private boolean isNewHtml(String trackInfoUri) {
        return (trackInfoUri != null && !trackInfoUri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    // Starts a sync of the cache states with playback, in place of one still running.
    private void startCacheSync() {
        // A new sync replaces a running one; cancel(true) may interrupt it, and the loop also
        // checks isCancelled each step. owner must be set before execute, since doInBackground
        // reads everything through it.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist's items in line with playback.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services the task reads; set by startCacheSync before
         * execute.
         */
        Audio307717 owner;

        /**
         * Runs off the UI thread and walks the playlist, returning whether any cache entry
         * changed. With a player service, rows other than the current one lose PLAYING or
         * STREAMING, queued rows are downloaded when always-cache is on, and the current row gets
         * STREAMING, PLAYING or PAUSED. Without one, only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if( owner.playlist != null && owner.cacheService != null ) {
                boolean cacheOnWiFi = CachePreferences.isCacheOnWiFi();
                boolean alwaysCache = CachePreferences.isAlwaysCache();
                if( owner.audioService != null ) {
                    boolean isPlayingCurrentPlaylist =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist
                        ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for( int i = 0; (i < playlistSize) && !isCancelled(); i++ )
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameTrack(currentItem);
                            if( owner.cacheService.contains(uri) ) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Clear the downloaded flag unless the cached file can be used.
                                if( cacheItem.downloaded
                                    && !(cacheOnWiFi && owner.isCachedFilePresent(uri)) )
                                {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start a download only with always-cache on and
                                // only for cacheable, non-live items; the download call does not
                                // set changed. Otherwise an entry still marked PLAYING or
                                // STREAMING becomes STOPPED unless it is the track the service
                                // plays from this playlist.
                                if( alwaysCache && status == CacheItem.CacheState.QUEUED ) {
                                    if( item.isCacheable() && !item.type.isLiveStream() ) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if( (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist
                                        || !isPlaying) )
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written even when the cache had no
                            // entry for its URI. Example: playing and streaming gives STREAMING,
                            // playing a local copy gives PLAYING, paused gives PAUSED; a stopped
                            // service leaves the state set above.
                            if( isPlayingCurrentPlaylist && isPlaying ) {
                                if( owner.audioService.isPlaying() ) {
                                    if( owner.audioService.isStreaming() ) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if( owner.audioService.isPaused() ) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service
                    int playlistSize = owner.playlist.size();
                    for( int i = 0; (i < playlistSize) && !isCancelled(); i++ )
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            if( owner.cacheService.contains(uri)
                                && owner.cacheService.getItem(uri).downloaded
                                && !(cacheOnWiFi && owner.isCachedFilePresent(uri)) )
                            {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed is boxed so onPostExecute can unbox it; a sync that found nothing to do
            // returns false.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled in the meantime.
            boolean changed = ((Boolean)result).booleanValue();
            if( !isCancelled() && changed ) {
                if( owner.recyclerView != null ) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled sync makes no UI change.
         */
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick( int position ) {
        if( position >= 0 ) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id names the action, so
     * onContextItemSelected reads both back. Nothing is added for an invalid index; a null item
     * still gets the sound and share entries but no track-info entry. The ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if( ringtoneEnabled && hasPhone() ) {
                menu.add(ITEM_GROUP_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if( notificationEnabled ) {
                menu.add(ITEM_GROUP_SET_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if( alarmEnabled ) {
                menu.add(ITEM_GROUP_SET_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if( shareEnabled) {
                menu.add(ITEM_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in this activity's own
     * preferences, plus the local playlist's player state name and current index; onPause and the
     * refresh action call it.
     */
    private void saveListPosition() {
        if( layoutManager != null ) {
            int fullyVisiblePosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if( fullyVisiblePosition == -1 )
                fullyVisiblePosition = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if( state != null ) {
                SharedPreferences.Editor editor = state.edit();
                if( editor != null ) {
                    editor.putInt(PREF_LIST_INDEX, fullyVisiblePosition);
                    if( playlist != null ) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds share text as title, then "(artist, album, year)", then the URI, all wrapped in the
     * listening_to string. Empty parts are skipped with their comma, the parentheses appear only
     * if one part exists, and the URI is added only for shareable items. Example: title "Song",
     * artist "Band", empty album, year "Y" gives "Song (Band, Y)". An item without a title
     * contributes just its URI, shareable or not.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if( item != null ) {
            listeningText = item.title;
            if( listeningText != null && listeningText.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistNotEmpty = (artist != null && artist.length() > 0);
                boolean albumNotEmpty = (album != null && album.length() > 0);
                boolean yearNotEmpty = (year != null && year.length() > 0);
                boolean wrote = false;
                if( artistNotEmpty || albumNotEmpty || yearNotEmpty ) {
                    listeningText += " (";
                    if( artistNotEmpty ) {
                        listeningText += artist;
                        wrote = true;
                    }
                    if( albumNotEmpty ) {
                        if( wrote ) {
                            listeningText += ", ";
                        }
                        listeningText += album;
                        wrote = true;
                    }
                    if( yearNotEmpty ) {
                        if( wrote ) {
                            listeningText += ", ";
                        }
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                if( item.isShareable() ) {
                    if( listeningText.length() > 0 ) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                listeningText = "";
                String uri = item.uri;
                if( uri != null && uri.length() > 0 ) {
                    listeningText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * The cache service switches to this activity's cache file before the first sync runs, so the
     * sync reads entries for this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            cacheService.switchCache("Audio307717_cache.dat");
            startCacheSync();
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * On connection, takes the service object, refreshes the seek bar, starts blinking if paused,
     * and reconciles playlists. If the service holds a non-empty playlist that isSameAs the local
     * one, the activity adopts the service's object so both share current index and order; if it
     * holds none or an empty one, it gets the local playlist. Both indicators are then retinted
     * from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            updateSeekBar();

            // If we're paused, blink the position field.
            if( audioService.getState() == AudioService.PlaybackState.Paused ) {
                if( blinker != null ) {
                    blinker.start();
                }
            }

            // Check to see if the playlist needs to be updated in the service.
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if( playlist.isSameAs(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter switches to the adopted object so the list and the service
                        // read the same playlist.
                        TrackListAdapter adapter =
                            (TrackListAdapter)recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if( scrollPending ) {
                    playTrack(0);
                    scrollPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Accepts any broadcast and does nothing with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Applies player broadcasts to the screen, but only while the service holds this activity's
     * playlist; broadcasts arriving while another playlist is loaded are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( isPlayingCurrentPlaylist() ) {
                if( "com.obtano.jassbajwa.broadcast.STATE_CHANGED".equals(action) ) {
                    String stateText = intent.getStringExtra("com.obtano.jassbajwa.extra.STATE");
                    intent.getIntExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
                    // STATE must hold the exact name of a PlaybackState; valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch( state ) {
                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // resetting.
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        if( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no_track string.
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position shown and makes the time blink.
                    case Paused:
                        updatePlayPause(false);
                        if( blinker != null ) {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button at once and resets the
                    // bar and time to zero.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        if( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00"); // to match seek bar
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        if( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                    }
                    // After any state change the rows are redrawn and the cache states resynced.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if( "com.obtano.jassbajwa.broadcast.POSITION_CHANGED".equals(action) ) {
                    // Position updates are dropped while seekBar is null.
                    if( seekBar != null ) {
                        int position =
                            intent.getIntExtra("com.obtano.jassbajwa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if( "com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    String nowPlaying =
                        intent.getStringExtra("com.obtano.jassbajwa.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a text arriving while the service is
                    // stopped blanks the title unless it already shows no_track.
                    if( nowPlaying == null || nowPlaying.length() == 0 ) {
                        nowPlaying = getString(R.string.no_track);
                    } else if( audioService != null ) {
                        AudioService.PlaybackState state = audioService.getState();
                        if( state == AudioService.PlaybackState.Stopped &&
                            statusText != null )
                        {
                            if( !statusText.equals(getString(R.string.no_track)) ) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if( "com.obtano.jassbajwa.broadcast.TRACK_CHANGED".equals(action) ) {
                    // Nothing to do for this one.
                } else if( "com.obtano.jassbajwa.broadcast.ERROR".equals(action) ) {
                    // An error message replaces the title; a null message changes nothing.
                    String error = intent.getStringExtra("com.obtano.jassbajwa.extra.ERROR_MESSAGE");
                    if( error != null ) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist;
     * both buttons are found lazily.
     */
    private void updatePlayPause( boolean playing ) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the transport and mode buttons. Play gives the service this playlist and starts its
     * current index, 0 without a playlist. Prev and next go through the service when it plays this
     * playlist, otherwise they move only the local index and redraw the list. The repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast; the shuffle button
     * toggles.
     */
    @Override
    public void onClick( View view ) {
        if( view != null ) {
            int id = view.getId();
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.obtano.jassbajwa.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if( id == R.id.pause ) {
                if( audioService != null ) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if( id == R.id.stop ) {
                if( audioService != null ) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if( id == R.id.prev ) {
                if( isPlayingCurrentPlaylist() ) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.next ) {
                if( isPlayingCurrentPlaylist() ) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
                } else if( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.indicator_shuffle ) {
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch( mode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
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

    /**
     * Dispatches context-menu actions, where the item id is the row position set by
     * onCreateItemContextMenu and the group id names the action; an id of -1 goes to super.
     * Unknown groups return super's answer directly, while every listed group counts as handled
     * even when its conditions are not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if( position != -1 ) {
            switch( item.getGroupId() ) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for trackInfoItem.
            case ITEM_GROUP_TRACK_INFO:
                if( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if( selectedItem != null ) {
                        boolean isLiveStream = selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                handled = true;
                break;

            case ITEM_GROUP_SHARE:
                if( shareEnabled ) {
                    Intent intent = null;
                    if( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if( selectedItem != null ) {
                            String listeningText = getListeningText(selectedItem);
                            // getListeningText always wraps its text in listening_to, so this
                            // fallback applies only when that formatted string is empty.
                            if( listeningText.length() == 0 ) {
                                listeningText = getString(R.string.listening_to,
                                        ColorHelper.getColorName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if( intent != null )
                        startActivity(intent);
                }
                handled = true;
                break;

            // Write-settings access is checked first; only once it is held does saveWithPermission
            // move on to the storage permission.
            case ITEM_GROUP_SET_RINGTONE:
                if( ringtoneEnabled ) {
                    if( canWriteSettings() ) {
                        saveWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                handled = true;
                break;

            case ITEM_GROUP_SET_NOTIFICATION:
                if( notificationEnabled ) {
                    if( canWriteSettings() ) {
                        saveWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;

            case ITEM_GROUP_SET_ALARM:
                if( alarmEnabled ) {
                    if( canWriteSettings() ) {
                        saveWithPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, position);
                    }
                }
                handled = true;
                break;

            // Non-cacheable or live items are skipped. With the cache service bound the download
            // starts directly with autoplay; otherwise a DOWNLOAD intent carries the same URI and
            // autoplay flag to AudioCacheService.
            case ITEM_GROUP_DOWNLOAD_AND_PLAY:
                if( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if( selectedItem != null ) {
                        if( !selectedItem.isCacheable() || selectedItem.type.isLiveStream() )
                            break;
                        if( cacheService != null ) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD",
                                null, Audio307717.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as download-and-play, with autoplay off and no analytics calls.
            case ITEM_GROUP_DOWNLOAD:
                if( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if( selectedItem != null ) {
                        if( !selectedItem.isCacheable() || selectedItem.type.isLiveStream() )
                            break;
                        if( cacheService != null ) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DOWNLOAD",
                                null, Audio307717.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obtano.jassbajwa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; without one nothing happens.
            case ITEM_GROUP_CANCEL:
                if( playlist != null && cacheService != null ) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if( selectedItem != null ) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Deletes the cached copy directly or, with no bound cache service, through a DELETE
            // intent to AudioCacheService.
            case ITEM_GROUP_DELETE_CACHE:
                if( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if( selectedItem != null ) {
                        if( cacheService != null ) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.obtano.jassbajwa.AudioCache.action.DELETE",
                                null, Audio307717.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.jassbajwa.extra.FROM_URI",
                                selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case ITEM_GROUP_RESTART:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case ITEM_GROUP_PLAY:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current index; other rows do nothing.
            case ITEM_GROUP_PAUSE:
                if( audioService != null && playlist != null ) {
                    boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    boolean playThis = isPlayingCurrentPlaylist;
                    if( playThis ) {
                        playThis = playlist.isCurrentIndex(position);
                    }
                    if( playThis ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;

            case ITEM_GROUP_STOP:
                if( audioService != null && playlist != null ) {
                    boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    boolean playThis = isPlayingCurrentPlaylist;
                    if( playThis ) {
                        playThis = playlist.isCurrentIndex(position);
                    }
                    if( playThis ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // On the playing row the service seeks to 0 and the cached progress is reset; on other
            // rows only the cached progress is reset, which needs the cache service. The list is
            // redrawn when either happened.
            case ITEM_GROUP_REWIND:
                if( audioService != null && playlist != null ) {
                    boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    boolean playThis = isPlayingCurrentPlaylist;
                    if( playThis ) {
                        playThis = playlist.isCurrentIndex(position);
                    }
                    boolean doUpdate = false;
                    if( playThis ) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if( cacheService != null ) {
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                        }
                        doUpdate = true;
                    } else {
                        if( cacheService != null ) {
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                            doUpdate = true;
                        }
                    }
                    if( doUpdate ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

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
     * Returns "audio_event": the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a playlist and save it to
     * the playlist file afterwards. An empty playlist carrying name, source, stored modes and
     * owner class goes through the manager's static slot before startService. The refresh spinner
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.obtano.jassbajwa.Audio307717.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307717_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio307717/playlist_790724_702461_307717";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio307717_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio307717_track_files);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio307717_track_titles);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio307717_track_descriptions);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio307717_track_types);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307717_playlist.json");
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Show a confirmation dialog whose buttons both report to the same listener.
     * @param message the confirmation message
     * @param listener the listener for the button clicks
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons report to listener with BUTTON_POSITIVE or BUTTON_NEGATIVE; back or an
        // outside touch reports to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Shows a progress view in the refresh item; before the menu exists the request is remembered
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshItem() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any deferred request for it.
     */
    private void hideRefreshItem() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds none, the new one
        // is handed over as is. If it holds one that is neither identical to the local playlist
        // nor the same as the new one, nothing changes. Otherwise the new playlist, index-aligned
        // when not identical, takes the service's player state and replaces the service's
        // playlist.
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.checkState();
                if( !servicePlaylist.isIdenticalTo(playlist) ) {
                    if( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The service's own index is kept when it points at the item being played.
                    // Otherwise the item is looked up in the new playlist, first as an item and
                    // then by URI; e.g. a track moved from index 3 to 5 is found at 5. An index
                    // invalid for the new playlist leaves its current index unchanged.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if( currentItemIndex == -1
                        || !AudioItem.isSame(
                            servicePlaylist.getItem(currentItemIndex),
                            audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            // Try to match the item first, then its URI.
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if( currentItemIndex == -1 ) {
                                currentItemIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex(currentItemIndex) ) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager answers. Loaded and expanded playlists replace the local one, take
     * the stored shuffle and repeat modes over their own, reach the service and the list, and
     * retint the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced: true when the service holds nothing or the
                // old local playlist, so the service follows the new one.
                boolean changePlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307717_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once; an expanded one is not, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if( changePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A loaded playlist that the service is playing but has paused restarts the
                    // blinking time.
                    if( audioService != null && isPlayingCurrentPlaylist() ) {
                        AudioService.PlaybackState state = audioService.getState();
                        if( state == AudioService.PlaybackState.Paused ) {
                            if( blinker != null ) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if( "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // With nothing to load, the playlist is built by expansion.
                expandPlaylist();
            } else if( "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean changePlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307717_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if( changePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if( "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Nothing to do.
            } else if( "com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra(
                    "com.obtano.jassbajwa.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    // STATUS must name a PlaylistStatus exactly; only an expansion error has an
                    // effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch( status ) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        // ignore
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                // Nothing to do.
            } else if( "com.obtano.jassbajwa.SetRingtoneService.ERROR".equals(action) ) {
                // Nothing to do.
            }
        }
    }

    /**
     * Refreshes the bar and current time once a second while the service plays; it stops
     * rescheduling when playback stops, the service is gone or onStop nulled seekBar. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int currentPosition = audioService.getCurrentPosition();
                    if( currentPosition != -1 ) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        // post again in 1 second to update the on-screen progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed answers to the base activity: analytics type "Audio", the activity title string for
     * analytics, no custom window color, toolbar on, and not a detail screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307717_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return from the write-settings screen: with access now granted and an action pending,
     * continue with the storage-permission step; otherwise drop the pending action. Every result
     * also reaches super.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == REQUEST_WRITE_SETTINGS ) {
            if( canWriteSettings() ) {
                if( pendingType != -1 && pendingPosition != -1 ) {
                    saveWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the shared resolver whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; list position and player state go
     * to getPreferences, this activity's own file.
     */
    private static final String PREFS_NAME = "com.obtano.jassbajwa.AudioActivity";

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping data across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the music controls and list, restores saved dialog and refresh state, and either
     * builds the playlist, starts loading it, or waits for a load already running.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307717_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if( controls == null ) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if( prev != null ) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if( next != null ) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only -1 triggers the lookup, so a value already set is kept.
        if( defaultColor == -1 )
            defaultColor = ColorHelper.getDefaultColor(this);

        // Restores the track-info fields, status text and refresh flags saved by
        // onSaveInstanceState; setTrackTitle shows the saved status at once.
        if( savedInstanceState != null ) {
            showingTrackInfo =
                savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml =
                savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(
                KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(
                KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                KEY_PLAYLIST_IS_EXPANDABLE);
        }
        scrollPending = false;
        // With no load or expansion running, decide how to get the playlist: expandable arrays go
        // through the manager, plain ones are built here at once. When one is already running, as
        // after a rotation, its broadcast will deliver the playlist, so only the flags are set and
        // the spinner is shown for an expansion.
        if( !Audio307717_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio307717_track_types, R.array.Audio307717_track_files);
            if( playlistExpandable ) {
                needRefresh = true;
                // A pending or open track-info dialog passes max age 0 instead of one day.
                startPlaylistLoad(
                    showingTrackInfo || trackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio307717/playlist_790724_702461_307717";
                builder = builder.loadTracks(this, R.array.Audio307717_track_files,
                    R.array.Audio307717_track_titles, R.array.Audio307717_track_descriptions,
                    R.array.Audio307717_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio307717_track_types, R.array.Audio307717_track_files);
                // needRefresh is derived only on a fresh start; after recreation the saved value
                // stays.
                needRefresh = playlistExpandable;
            }
            if( Audio307717_PlaylistManager.isExpanding(this) ) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setUpAd(this, ll);

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so the toolbar theme's foreground is used.
        applyColors(-1);
    }

    /**
     * Called with the toolbar's colors; a bgColor of -1 keeps the current background.
     */
    @Override
    protected void onToolbarSwatchReady( int bgColor, int fgColor ) {
        if( bgColor != -1 ) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if( musicControls != null ) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fgColor);
        // applyColors tints both indicators as idle; an active mode takes the accent again.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets accentColor from fgColor, or from the toolbar theme's foreground when fgColor is -1,
     * derives iconColor from it when that theme is present, and tints every control; without the
     * theme iconColor equals accentColor.
     */
    private void applyColors(int fgColor) {
        if( fgColor == -1 ) {
            int toolbarTheme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                accentColor =
                    ThemeHelper.getForegroundColor(ThemeHelper.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = fgColor;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            iconColor = ThemeHelper.getIconColor(ThemeHelper.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null ) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if( pause != null ) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if( timeCurrent != null ) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if( prev != null ) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if( next != null ) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if( timeTotal != null ) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * The fetch is cancelled and references dropped after super.onDestroy; unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( loadTask != null ) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the bar.
     * Until the player connection arrives audioService may be null, in which case the bar stays
     * disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.obtano.jassbajwa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheBound ) {
            cacheBinding = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null ) {
            IntentFilter audioServiceIntentFilter
                = new IntentFilter("com.obtano.jassbajwa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter
                .addAction("com.obtano.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.
                addAction("com.obtano.jassbajwa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter
                .addAction("com.obtano.jassbajwa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter
                .addAction("com.obtano.jassbajwa.broadcast.ERROR");
            audioServiceIntentFilter
                .addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if( ringtoneReceiver == null ) {
            IntentFilter ringtoneServiceIntentFilter
                = new IntentFilter("com.obtano.jassbajwa.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.obtano.jassbajwa.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
        }

        if( playlistReceiver == null ) {
            IntentFilter playlistServiceIntentFilter
                = new IntentFilter("com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceIntentFilter.addAction("com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceIntentFilter.addAction("com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceIntentFilter.addAction("com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceIntentFilter.addAction("com.obtano.jassbajwa.Audio307717.PlaylistManager.broadcast.ERROR");
            playlistServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                registerReceiver(playlistReceiver, playlistServiceIntentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( playlistExpandable ) {
            if( !Audio307717_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or one whose service went away, is released too.
        if( serviceBound || serviceBinding ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheBound || cacheBinding ) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on each pause so refreshList can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a finished expansion is redone, a saved one is
        // reloaded if older than one day, and any other status is left alone.
        if( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio307717_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Writes the dialog fields, status and refresh flags that onCreate reads back; trackInfoItem
     * is written only while a fetch is pending, and the scroll offset is read from the live dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceIndex) {
        super.onSaveInstanceState(saveInstanceIndex);
        if( trackInfoItem != null ) {
            saveInstanceIndex.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        saveInstanceIndex.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        saveInstanceIndex.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if( showingTrackInfo && trackInfoView != null ) {
            View trackInfoScrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if( trackInfoScrollView != null ) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                saveInstanceIndex.putInt(
                    KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_TITLE, trackInfoTitle);
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_YEAR, trackInfoYear);
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveInstanceIndex.putString(
            KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveInstanceIndex.putBoolean(KEY_START_PROGRESS_WHEN_READY,
            startProgressWhenReady);
        saveInstanceIndex.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        saveInstanceIndex.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveInstanceIndex.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the dialogs just before each showing. For track info, each of artist, album, year,
     * stream status and description shows its heading, line and text only when its string is
     * non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);
        if( id == DIALOG_SHOW_TRACK_INFO ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if( title != null ) {
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                            = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            // Posted so the scroll runs after the new text is laid out; the saved
                            // offset is applied only when a description exists.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if( id == DIALOG_GETTING_INFO ) {
            // For the progress dialog, starts a fetch for trackInfoItem: stream metadata for live
            // streams unless isNewHtml rejects the URI, asset info for bundled files, remote info
            // otherwise. Each listener carries the activity and the item for the result.
            final AudioItem item = trackInfoItem;
            if( item != null ) {
                boolean isLiveStream = (item.type.isLiveStream());
                if( isLiveStream ) {
                    // Fetch the stream's metadata unless this URI already failed.
                    if( isNewHtml(item.uri) ) {
                        trackInfoItem = item;
                        AudioDownloadListener listener = new AudioDownloadListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
                    if( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try {
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens "a.mp3" from the asset root.
                            String filename = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            if( assetDirectory != null && !"".equals(assetDirectory) ) {
                                filename = assetDirectory + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch( IOException x ) {
                            // When the asset cannot be opened, the fetch is abandoned and a posted
                            // ShowTrackInfoRunnable takes over for the item.
                            x.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if( handler != null ) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, a posted call, not the preparation itself, closes the
                // progress dialog, and a toast says that no track info could be had.
                if( handler != null ) {
                    handler.post(new ShowTrackErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds dialogs once per id. Cancelling the progress dialog cancels a running fetch and
     * removes the dialog so the next showDialog builds a fresh one; with no fetch running the
     * cancel does nothing more. Closing the info dialog by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch( id ) {
        case DIALOG_GETTING_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface di) {
                    if( loadTask != null ) {
                        loadTask.cancel(true);
                        loadTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            } break;

        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface di, int which ) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface di ) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, keeps share as an always-shown icon when enabled, and keeps
     * refresh only with needRefresh, starting its spinner if a request came in before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareMenuEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if( startProgressWhenReady ) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; both sides must use the
     * same key for each field.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * Keys in the PREFS_NAME file for the two modes, then keys in the activity's own preferences
     * for the list position, player state and current track.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_PLAYLIST_TRACK = "currentTrack";

    /**
     * Ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds only track info, the three sound types
     * and share; onContextItemSelected also dispatches the download, cancel, delete, play,
     * restart, pause, stop and rewind groups.
     */
    private static final int ITEM_GROUP_PLAY = 14;
    private static final int ITEM_GROUP_RESTART = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_REWIND = 18;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    private static final int ITEM_GROUP_SET_RINGTONE = 1;
    private static final int ITEM_GROUP_SET_NOTIFICATION = 2;
    private static final int ITEM_GROUP_SET_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_DOWNLOAD = 12;
    private static final int ITEM_GROUP_CANCEL = 13;
    private static final int ITEM_GROUP_DELETE_CACHE = 19;

    /**
     * Permission request codes, also stored in pendingType; they share the values 1 to 3 with the
     * sound groups but are matched only in the permission and settings paths.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ringtone types passed to SetRingtoneService and getSoundTypeName.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Activity result code for the write-settings screen, kept apart from the 1 to 3 permission
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

}
