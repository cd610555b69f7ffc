/*
 * Checks that each of the three track screens opens with its own track titles, its own action bar
 * title, and the no-track text in the current-track view. One shared helper starts a screen
 * through Host and compares the shown values with the screen's resources, so each test differs
 * only in the activity class and the resource ids it passes.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * The titles array and the activity title are given by resource id and looked up on the
     * started screen, so the expected text follows the screen's resources.
     */
    private static void assertShows(final Class<? extends Activity> type, final int titlesId,
            final int titleId)
    {
        final Host host = new Host();
        final Activity screen = host.start(type).get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(titlesId)),
            Host.titles(screen));
        assertEquals(screen.getString(titleId),
            ((AppCompatActivity)screen).getSupportActionBar().getTitle().toString());
        // Nothing is playing just after start, so the track title view must hold the no-track
        // string.
        assertEquals(screen.getString(R.string.no_track),
            ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void songsScreenShowsItsTracks()
    {
        assertShows(Audio307717.class, R.array.Audio307717_track_titles,
            R.string.Audio307717_activity_title);
    }

    @Test
    public void hitsScreenShowsItsTracks()
    {
        assertShows(Audio307737.class, R.array.Audio307737_track_titles,
            R.string.Audio307737_activity_title);
    }

    @Test
    public void liveScreenShowsItsTracks()
    {
        assertShows(Audio307756.class, R.array.Audio307756_track_titles,
            R.string.Audio307756_activity_title);
    }
}
