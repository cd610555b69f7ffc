/*
 * Checks the playlist layer under the screens directly: a full round trip through PlaylistLoader,
 * the status a manager reports for a missing, stale or fresh file, and what cancelling does to a
 * builder and to a manager's expansion. Each manager is built with Robolectric and its
 * onHandleIntent is called on the test thread. So its broadcasts are present when the call
 * returns, and each check reads them and then clears the list for the next.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/** Saving, loading and building playlists, and the managers' answers when that fails. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest
{
    /**
     * Action prefix of the Audio307717 manager; action and broadcast names are this plus a suffix.
     */
    private static final String PREFIX = "com.obtano.jassbajwa.Audio307717.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlaylistComesBackTheSame() throws Exception
    {
        // One item of each track type, so the round trip covers asset, URL and live-stream
        // entries.
        final List<AudioItem> items = Arrays.asList(
            new AudioItem("a.ogg", "A", "asset", AudioItem.TrackType.ASSET),
            new AudioItem("http://files.example.com/b.mp3", "B", "file", AudioItem.TrackType.URL),
            new AudioItem("http://radio.example.com:8000/", "C", "live", AudioItem.TrackType.LIVE_STREAM));
        items.get(1).artist = "Artist";
        items.get(1).year = "1999";
        final Playlist playlist = new Playlist("id", "Title", items);
        playlist.folder = "clips";
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(2);
        // Shuffles after the current index is set, so the saved file has to carry both the
        // shuffled order and index 2.
        playlist.shuffle();
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        // load alone leaves the loader not done; read completes it and returns the playlist.
        assertFalse(loader.isDone());
        final Playlist back = loader.read(app);
        assertTrue(loader.isDone());
        assertTrue(back.isIdenticalTo(playlist));
        assertTrue(back.hasSameOrder(playlist));
        assertEquals("Title", back.title);
        assertEquals("clips", back.folder);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playerState);
        assertTrue(back.getItem(2).type.isLiveStream());
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals("1999", back.getItem(1).year);
        // Played on, the loaded order is kept as it was shuffled.
        assertTrue(back.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(back.hasSameOrder(playlist));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNotFound() throws Exception
    {
        new Playlist.PlaylistLoader().load(app, "missing.json");
    }

    /**
     * Sends one LOAD with the file name and maximum age as extras straight to onHandleIntent. It
     * returns the first broadcast's action suffix and its status extra. When no status is set,
     * String.valueOf turns the null into the text null.
     */
    private List<String> load(final long maxAge)
    {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio307717_PlaylistManager.class);
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.FILENAME", "Audio307717_playlist.json");
        intent.putExtra("com.obtano.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        final ServiceController<Audio307717_PlaylistManager> manager =
            Robolectric.buildService(Audio307717_PlaylistManager.class, intent).create();
        manager.get().onHandleIntent(intent);
        final Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        shadowOf(app).clearBroadcastIntents();
        return Arrays.asList(answer.getAction().substring(PREFIX.length()),
            String.valueOf(answer.getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS")));
    }

    @Test
    public void theManagerTellsAMissingFromAStaleFromAFreshList() throws Exception
    {
        // No file gives NOT_FOUND under a one-day limit of 86400000 ms.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND"), load(86400000L));
        new Playlist.PlaylistLoader(PlaylistRulesTest.playlist("p", 2)).save(app, "Audio307717_playlist.json");
        assertTrue(new File(app.getFilesDir(), "Audio307717_playlist.json")
            .setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // A file two days old is over the one-day limit and is reported as STALE.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED", "STALE"), load(86400000L));
        // A limit of 0 loads that same two-day-old file with no status, so zero turns the age
        // check off here.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED", "null"), load(0L));
        // The loaded list holds the two items saved above.
        assertEquals(2, Audio307717_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aCancelledExpansionGivesNoPlaylist()
    {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // A new builder is pending. Cancelling it first makes build return an empty playlist even
        // though tracks are then given.
        assertTrue(builder.isPending());
        builder.cancel();
        assertEquals(0, builder.withTracks(new String[] { "a" }, new String[] { "A" },
            new String[] { "" }, new String[] { "ASSET" }).build().size());

        // The one-item current playlist set here shows the cancelled expansion leaves the existing
        // list in place.
        Audio307717_PlaylistManager.setCurrentPlaylist(PlaylistRulesTest.playlist("p", 1));
        final Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio307717_PlaylistManager.class);
        final Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio307717_PlaylistManager.class);
        final ServiceController<Audio307717_PlaylistManager> manager =
            Robolectric.buildService(Audio307717_PlaylistManager.class, cancel).create();
        // The cancel goes through onStartCommand with flags 0 and start id 1 before the expansion
        // is handled, so the expansion sees the cancel.
        manager.get().onStartCommand(cancel, 0, 1);
        manager.get().onHandleIntent(expand);
        assertOnlyCancelled(PREFIX);
        assertEquals(1, Audio307717_PlaylistManager.getCurrentPlaylist().size());
        manager.destroy();

        // A cancel before the expansion has built anything is told once, and the status stays.
        final String prefix = "com.obtano.jassbajwa.Audio307737.PlaylistManager.";
        // The second manager gets intents with no component. The cancel is broadcast once, and
        // readStatus still returns CANCELLED_EXPANDING afterwards.
        Audio307737_PlaylistManager.setCurrentPlaylist(PlaylistRulesTest.playlist("p", 1));
        final Audio307737_PlaylistManager hits =
            Robolectric.buildService(Audio307737_PlaylistManager.class).create().get();
        hits.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        hits.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertOnlyCancelled(prefix);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio307737_PlaylistManager.readStatus(app));
    }

    /**
     * Requires exactly one broadcast, the ERROR under the given prefix with status
     * CANCELLED_EXPANDING, and then clears the list for the next check.
     */
    private void assertOnlyCancelled(final String prefix)
    {
        final List<Intent> answers = shadowOf(app).getBroadcastIntents();
        assertEquals(1, answers.size());
        assertEquals(prefix + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING",
            answers.get(0).getStringExtra("com.obtano.jassbajwa.PlaylistManager.extra.STATUS"));
        shadowOf(app).clearBroadcastIntents();
    }
}
