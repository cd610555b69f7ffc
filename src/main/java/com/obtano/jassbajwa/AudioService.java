/*
 * Plays the tracks of a Playlist set through the binder, one MediaPlayer at a time, driven by the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT start actions. Every track start goes through playCurrent,
 * which prepares asynchronously. onPrepared then starts playback, and onCompletion moves on
 * through the playlist or stops. Each state change is copied into the playlist's playerState and
 * broadcast, as are track changes, now-playing text, seeks and errors. Without a playlist every
 * action is ignored.
 */
package com.obtano.jassbajwa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, bound for its getters and started with
 * its actions. Tells the screens what happens through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.obtano.jassbajwa.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obtano.jassbajwa.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obtano.jassbajwa.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obtano.jassbajwa.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obtano.jassbajwa.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.obtano.jassbajwa.extra.TRACK_INDEX";

    /** Where the next prepared track starts, in milliseconds, when auto-resume is on. */
    int startPosition;
    private boolean autoResume;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent gives a null action, which matches no branch.
        final String action = intent != null ? intent.getAction() : null;
        if( playlist != null ) {
            if( ACTION_PLAY.equals(action) ) {
                // Without the track index extra, PLAY targets the playlist's current index.
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                // Only the paused track itself resumes: the screens move the index before PLAY.
                if( state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index)) ) {
                    // player is set here: the state only becomes Paused after a live player has
                    // been paused, and each release is followed by a move to Stopped or Preparing.
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    playlist.setCurrentIndex(index);
                    // Without a valid index the first track of the play order starts.
                    if( playlist.getCurrentIndex() != -1
                            || playlist.next(Playlist.AdvanceReason.MANUAL) ) {
                        playCurrent();
                    }
                }
            } else if( ACTION_PAUSE.equals(action) ) {
                // Pausing while Preparing or Stopped does nothing.
                if( state == PlaybackState.Playing ) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if( ACTION_STOP.equals(action) ) {
                stop();
            } else if( ACTION_PREVIOUS.equals(action) ) {
                // Playback changes only when the playlist reports a move; otherwise nothing
                // happens.
                if( playlist.previous() ) {
                    playCurrent();
                }
            } else if( ACTION_NEXT.equals(action) ) {
                if( playlist.next(Playlist.AdvanceReason.MANUAL) ) {
                    playCurrent();
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        if( playlist != null ) {
            // A newly set playlist takes the current state at once, and setState keeps it updated
            // afterwards.
            playlist.playerState = state;
        }
    }

    void setAutoResume(final boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(final Playlist.RepeatMode mode)
    {
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getState()
    {
        return state;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded in the player: playing or paused. */
    boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network: a URL or a live stream. */
    boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    String getNowPlayingText()
    {
        if( currentItem == null || state == PlaybackState.Stopped ) {
            return "";
        }
        // An empty title falls back to the URI.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the track, -1 without a prepared track. */
    int getCurrentPosition()
    {
        // Preparing also gives -1, because the player is only asked for its position once
        // prepared; in Stopped there is no player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 without a prepared track. */
    int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(final int position)
    {
        if( isPrepared() ) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            final Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra("com.obtano.jassbajwa.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // startPosition is not cleared here, so it applies to every track prepared while
        // autoResume is on.
        if( autoResume && startPosition > 0 ) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        // With no playlist or no next track, the player is released and the state ends in Stopped.
        if( playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC) ) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void playCurrent()
    {
        // The previous player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if( currentItem == null ) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if( currentItem.isAsset() ) {
                final String folder = playlist.folder;
                // Assets are looked up under the playlist's folder when it has one: folder tracks
                // and uri a.mp3 open tracks/a.mp3, while a null or empty folder opens a.mp3.
                final AssetFileDescriptor file = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before broadcastNowPlaying, because getNowPlayingText returns no
            // title while the state is Stopped.
            setState(PlaybackState.Preparing);
            final Intent changed = broadcastIntent("TRACK_CHANGED");
            changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            sendBroadcast(changed);
            broadcastNowPlaying();
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch( IOException | RuntimeException x ) {
            // String.valueOf turns a null message into the text null.
            fail(String.valueOf(x.getMessage()));
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // With the state now Stopped, the now-playing broadcast carries empty text.
        broadcastNowPlaying();
    }

    private void fail(final String message)
    {
        // Unlike stop, this sends no now-playing broadcast, only STATE_CHANGED and ERROR.
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = broadcastIntent("ERROR");
        intent.putExtra("com.obtano.jassbajwa.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if( player != null ) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState)
    {
        // Every state change goes through here, so the playlist's copy and the STATE_CHANGED
        // broadcast stay in step with state.
        state = newState;
        if( playlist != null ) {
            playlist.playerState = newState;
        }
        final Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.obtano.jassbajwa.extra.STATE", newState.name());
        intent.putExtra("com.obtano.jassbajwa.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void broadcastNowPlaying()
    {
        final Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.obtano.jassbajwa.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(final String name)
    {
        // For STATE_CHANGED the action is com.obtano.jassbajwa.broadcast.STATE_CHANGED, with the
        // default category added.
        final Intent intent = new Intent("com.obtano.jassbajwa.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
