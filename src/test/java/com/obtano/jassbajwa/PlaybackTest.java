/*
 * Runs the same playback checks once for each audio screen. The parameter list yields each screen
 * class, and the runner builds one test instance per class. Each test starts that screen through a
 * Host, taps rows, buttons or menu items, and then reads both the audio object behind host.audio
 * and the views. The helpers pair each tap with host.run(), so the asserts come after that step.
 * Main-looper time is moved on by hand wherever a blink, the end of a track or a position matters.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** The playback jobs, on each screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * The {0} name puts the screen class into each test's name. Each one-element row matches the
     * constructor's single argument, and PlaylistBackgroundTest reuses this list.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            { Audio307717.class }, { Audio307737.class }, { Audio307756.class } });
    }

    private final Class<? extends Activity> type;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host and no host
     * state carries from one test to the next.
     */
    private final Host host = new Host();

    public PlaybackTest(final Class<? extends Activity> type)
    {
        this.type = type;
    }

    /**
     * Starts the screen and taps the child at position 1, the second track. Every test that uses
     * this begins with track index 1 playing, and the later asserts on titles[1] and on index 1
     * rest on that.
     */
    private Activity playSecondRow()
    {
        final Activity screen = host.start(type).get();
        Host.list(screen).getChildAt(1).performClick();
        host.run();
        return screen;
    }

    /**
     * Taps the view with the given id and then calls host.run(), so every assert after a click
     * sees the state after that step.
     */
    private void click(final Activity screen, final int id)
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappingARowPlaysIt()
    {
        final Activity screen = playSecondRow();
        final String[] titles = screen.getResources().getStringArray(titlesOf(type));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(titles[1], Host.text(screen, R.id.track_title));
        // Each track here shows a total of 0:02. The end-of-track tests below build on this by
        // idling 2500 ms.
        assertEquals("0:02", Host.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", Host.text(Host.list(screen).getChildAt(1), R.id.track_row_state));
    }

    @Test
    public void pauseShowsPlayAndBlinks()
    {
        final Activity screen = playSecondRow();
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Half a second of main-looper time while paused leaves the current-time view invisible,
        // which is the off phase of the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        // Play after pause resumes the same track, index 1, rather than moving on.
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aRowTappedWhilePausedPlaysFromItsStart()
    {
        final Activity screen = playSecondRow();
        // The track plays for one second before the pause. So the position under 1000 checked
        // below can only come from row 0 starting over, not from a resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(screen, R.id.pause);
        Host.list(screen).getChildAt(0).performClick();
        host.run();
        assertSame(host.audio.getPlaylist().getItem(0), host.audio.getCurrentItem());
        assertTrue(host.audio.getCurrentPosition() < 1000);
        assertEquals(screen.getResources().getStringArray(titlesOf(type))[0], Host.text(screen, R.id.track_title));
        assertEquals("0:02", Host.text(screen, R.id.time_total));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours()
    {
        final Activity screen = playSecondRow();
        final String[] titles = screen.getResources().getStringArray(titlesOf(type));
        click(screen, R.id.next);
        assertEquals(titles[2], Host.text(screen, R.id.track_title));
        // From index 2, two steps back land on index 0.
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(titles[0], Host.text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain()
    {
        final Activity screen = playSecondRow();
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // 2500 ms is past the end of a 0:02 track, so the track ends and, with repeat one, starts
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        // The count covers the whole test, so the two TRACK_CHANGED broadcasts are the first play
        // and the replay, while the index stays 1.
        assertEquals(2, count("com.obtano.jassbajwa.broadcast.TRACK_CHANGED"));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
    }

    @Test
    public void theLastTrackStopsWithRepeatOff()
    {
        final Activity screen = playSecondRow();
        // From index 1, two taps on next reach index 3, the last of the four tracks.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertEquals(3, host.audio.getPlaylist().getCurrentIndex());
        // With repeat off, letting the last track run out stops playback and brings back the play
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleIsKeptAfterTheScreenStartsAgain()
    {
        // The controller is destroyed and a new one started between steps. This shows that the
        // shuffle mode carries across screen starts, both when turned on with the indicator and
        // when turned off from the menu.
        ActivityController<? extends Activity> controller = host.start(type);
        click(controller.get(), R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        controller.pause().stop().destroy();
        controller = host.start(type);
        assertTrue(optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        controller.pause().stop().destroy();
        assertTrue(optionsMenu(host.start(type).get()).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shuffleStoredAsOnPlaysAFreshListInAShuffledOrder()
    {
        // Writes SHUFFLE under the preference file and key that the screen's shuffle mode is
        // expected to come from.
        host.app.getSharedPreferences("com.obtano.jassbajwa.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", Playlist.ShuffleMode.SHUFFLE.name()).commit();
        final List<Integer> listOrder = Arrays.asList(0, 1, 2, 3);
        List<Integer> played = listOrder;
        // Retries with a fresh list up to five times while the played order still equals list
        // order, since a shuffle of four tracks can by chance come out as 0, 1, 2, 3.
        for( int start = 0; start < 5 && played.equals(listOrder); start++ ) {
            // Deleting the saved playlist makes the next start build the list anew instead of
            // reloading the order from the last pass.
            new File(host.app.getFilesDir(), type.getSimpleName() + "_playlist.json").delete();
            final ActivityController<? extends Activity> controller = host.start(type);
            played = new ArrayList<Integer>();
            click(controller.get(), R.id.play);
            // Four plays and nexts record four indexes. Comparing them as a set with 0 to 3 proves
            // each track came exactly once.
            for( int i = 0; i < 4; i++ ) {
                played.add(host.audio.getPlaylist().getCurrentIndex());
                click(controller.get(), R.id.next);
            }
            assertEquals(new HashSet<Integer>(listOrder), new HashSet<Integer>(played));
            controller.pause().stop().destroy();
            host.run();
        }
        // Fails only if all five passes played in list order.
        assertNotEquals(listOrder, played);
    }

    @Test
    public void shareSendsWhatIsPlaying()
    {
        final Activity screen = playSecondRow();
        final String title = screen.getResources().getStringArray(titlesOf(type))[1];
        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void draggingTheSeekBarSeeksAndStopInTheMenuStops()
    {
        final Activity screen = playSecondRow();
        final SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would. The 1500 ms
        // position shows as 0:01, with the half second dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, host.audio.getCurrentPosition());
        assertEquals("0:01", Host.text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareInARowsMenuSendsThatTrack()
    {
        final Activity screen = host.start(type).get();
        // Opens the context menu of row 2, the third track. Its items are found by string resource
        // id.
        final MenuItem share = Host.contextMenu(screen, 2).findItem(R.string.audio_context_menu_share);
        screen.onContextItemSelected(share);
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        final String title = screen.getResources().getStringArray(titlesOf(type))[2];
        // Uses startsWith, because the shared text may run on after the listening-to line.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
            screen.getString(R.string.listening_to, title)));
    }

    @Test
    public void gotoCurrentTrackTellsHowToPlay()
    {
        final Activity screen = host.start(type).get();
        // On a fresh start nothing is current, so jumping to the current track only shows the
        // no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private Menu optionsMenu(final Activity screen)
    {
        // Runs onPrepareOptionsMenu on the shadow's menu so the checked items match the shuffle
        // mode at that moment.
        final Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Counts matching broadcasts over the whole test, since nothing in this class clears the
     * shadow's broadcast list.
     */
    private int count(final String action)
    {
        int n = 0;
        for( Intent intent : shadowOf(host.app).getBroadcastIntents() ) {
            if( action.equals(intent.getAction()) ) {
                n++;
            }
        }
        return n;
    }

    /**
     * Maps a screen class to its titles array. Any class other than the first two falls through to
     * the Audio307756 array.
     */
    static int titlesOf(final Class<?> type)
    {
        return type == Audio307717.class ? R.array.Audio307717_track_titles
            : type == Audio307737.class ? R.array.Audio307737_track_titles
            : R.array.Audio307756_track_titles;
    }
}
