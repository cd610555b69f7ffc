/*
 * Drives each screen's playlist manager through screen starts and a refresh, and checks the order
 * of the manager's broadcasts and the saved JSON file. A first start expands and saves the list, a
 * later start loads the saved list, and a stale file is expanded again. Refresh shows a progress
 * bar until the expansion is done. broadcasts() clears what it reads, so each call returns only
 * what came after the call before.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen's playlist through its manager: expand, save, reload, refresh. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistBackgroundTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return PlaybackTest.screens();
    }

    private final Class<? extends Activity> type;
    private final String name;
    private final Host host = new Host();

    public PlaylistBackgroundTest(final Class<? extends Activity> type)
    {
        this.type = type;
        this.name = type.getSimpleName();
    }

    /**
     * Keeps only actions under this screen's manager prefix, strips that prefix and clears the
     * list. A call whose result is ignored just discards earlier broadcasts.
     */
    private List<String> broadcasts()
    {
        final List<String> seen = new ArrayList<String>();
        final String prefix = "com.obtano.jassbajwa." + name + ".PlaylistManager.broadcast.";
        for( Intent intent : shadowOf(host.app).getBroadcastIntents() ) {
            if( intent.getAction().startsWith(prefix) ) {
                seen.add(intent.getAction().substring(prefix.length()));
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return seen;
    }

    private File saved()
    {
        // Uses the same name pattern that PlaybackTest deletes to force a fresh list.
        return new File(host.app.getFilesDir(), name + "_playlist.json");
    }

    @Test
    public void aFirstStartExpandsTheArraysAndSavesThem()
    {
        final Activity screen = host.start(type).get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
            broadcasts());
        assertEquals(4, Host.titles(screen).size());
        assertTrue(saved().isFile());
    }

    @Test
    public void aLaterStartLoadsTheSavedListWithItsCurrentTrack()
    {
        final ActivityController<? extends Activity> first = host.start(type);
        Host.list(first.get()).getChildAt(2).performClick();
        host.run();
        first.pause().stop().destroy();
        // Running pending work after destroy lets the shutdown work finish before broadcasts()
        // discards its output.
        host.run();
        broadcasts();
        final Activity screen = host.start(type).get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        // Index 2, set by the tap on row 2, survives the reload, and that row still shows Playing.
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Playing", Host.text(Host.list(screen).getChildAt(2), R.id.track_row_state));
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain()
    {
        host.start(type).pause().stop().destroy();
        host.run();
        // Backdates the file by two days (172800000 ms), past the one-day limit, so the next start
        // sees it as stale.
        assertTrue(saved().setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        broadcasts();
        host.start(type);
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(0));
        // A modification time within the last day shows the list was written again after the
        // expansion.
        assertTrue(saved().lastModified() > System.currentTimeMillis() - 86400000L);
    }

    @Test
    public void refreshShowsProgressWhileTheListIsExpanded()
    {
        final Activity screen = host.start(type).get();
        broadcasts();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Read after the click: while the expansion is pending, the refresh item holds a
        // ProgressBar, and after host.run() it has no action view.
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals("PLAYLIST_EXPANDED", broadcasts().get(0));
        assertNull(refresh.getActionView());
        assertNotNull(screen.findViewById(R.id.recycler));
    }
}
