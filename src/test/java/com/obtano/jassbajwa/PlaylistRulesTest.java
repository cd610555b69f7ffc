/*
 * Checks the Playlist rules with no screen involved. It covers where next and previous go at the
 * ends under each repeat mode, next with no current track or no tracks, the shuffled visiting
 * order, and how isSameAs, isIdenticalTo and indexOf differ. The lists come from playlist(), which
 * other test classes reuse for small lists of asset tracks.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The navigation and comparison rules playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    /**
     * Makes size asset items named t0.ogg, T0 and so on under the given id; a size of 0 gives an
     * empty list.
     */
    static Playlist playlist(final String id, final int size)
    {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for( int i = 0; i < size; i++ ) {
            items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, "title", items);
    }

    /**
     * Builds three tracks, indexes 0 to 2, with the given current index and repeat mode.
     */
    private static Playlist at(final int index, final Playlist.RepeatMode mode)
    {
        final Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(index);
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void nextAtTheEndStopsWithRepeatOffAndWrapsOtherwise()
    {
        final Playlist off = at(2, Playlist.RepeatMode.OFF);
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        final Playlist all = at(2, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // With repeat one, an automatic advance replays index 2, while a manual one wraps to 0.
        final Playlist one = at(2, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStopsWithRepeatOffAndWrapsOtherwise()
    {
        final Playlist off = at(0, Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        final Playlist all = at(0, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // Repeat one does not hold previous on the current track: from 0 it wraps to 2, as repeat
        // all does.
        final Playlist one = at(0, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.previous());
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void withoutACurrentTrackNextStartsAtTheFirst()
    {
        // Index -1 stands for no current track; next from there goes to 0, while next on an empty
        // list returns false.
        final Playlist playlist = at(-1, Playlist.RepeatMode.OFF);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist("empty", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce()
    {
        final Playlist big = playlist("p", 8);
        big.setCurrentIndex(3);
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.shuffle();
        // Shuffling keeps index 3 current. The loop then runs until next returns false, and any
        // index visited twice would fail the set add.
        assertEquals(3, big.getCurrentIndex());
        final Set<Integer> seen = new HashSet<Integer>();
        seen.add(big.getCurrentIndex());
        while( big.next(Playlist.AdvanceReason.MANUAL) ) {
            assertTrue(seen.add(big.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
    }

    @Test
    public void comparisonsTellTheSamePlaylistFromAnIdenticalOne()
    {
        final Playlist a = playlist("p", 3);
        final Playlist b = playlist("p", 3);
        // Same id and same items give both same and identical. The same id with two items is same
        // but not identical, and another id is not the same.
        assertTrue(a.isSameAs(b));
        assertTrue(a.isIdenticalTo(b));
        assertFalse(a.isIdenticalTo(playlist("p", 2)));
        assertTrue(a.isSameAs(playlist("p", 2)));
        assertFalse(a.isSameAs(playlist("q", 3)));
        assertFalse(a.isSameAs(null));
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertEquals(2, a.indexOf("t2.ogg"));
        // An item with file t2.ogg but another title is not found, so indexOf by item compares
        // more than the file name.
        assertEquals(-1, a.indexOf(new AudioItem("t2.ogg", "Other", "", AudioItem.TrackType.ASSET)));
    }
}
