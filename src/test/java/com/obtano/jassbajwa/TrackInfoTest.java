/*
 * Tests the track-info dialog opened from a row's context menu on each of the three screens. Tags
 * come from Robolectric's metadata shadow, keyed by an asset's start offset or by a URL. Stream
 * status comes from a local HTTP server that answers every path with one page and counts its
 * requests. Playlists are saved before a screen starts, so the screen loads them in place of its
 * packed tracks. The tests also cover cancelling the progress dialog, keeping the dialog across
 * recreation, and parsing the status page.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The track-info dialog: tags, a stream's status page, and their failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The fields are read in the order that the parse test checks: current listeners, status,
     * peak, max, unique listeners, bitrate, then the song title. Here that gives 12 current,
     * status 1, 40 peak, 100 max, 30 unique and 128 bitrate.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,30,128,Jass Bajwa - Live Song</body></html>";

    private final Host host = new Host();
    private HttpServer server;
    /**
     * Counts every request the server answers, so a test can prove that the status page was
     * fetched only once.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void stopServer()
    {
        // Only tests that called serve have a server to stop.
        if( server != null ) {
            server.stop(0);
        }
    }

    /** A server on this machine that answers 7.html with the given page. */
    private String serve(final String page) throws Exception
    {
        // Port 0 lets the system choose a free port, and the returned base URL uses the port that
        // was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context is "/", so every path gets the same page, whether it is a clip URL or a
        // stream's status page.
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the screen's playlist with the given tracks, as if an earlier run had saved it. */
    private void savePlaylist(final String screen, final String id, final AudioItem... items) throws Exception
    {
        // The file name is the screen name plus "_playlist.json", so the screen finds it on start.
        new Playlist.PlaylistLoader(new Playlist(id, "title", Arrays.asList(items)))
            .save(host.app, screen + "_playlist.json");
    }

    private static Dialog askTrackInfo(final Activity screen, final int row)
    {
        // The latest dialog is read before idling, while it is still the progress dialog; after
        // idling, the latest dialog is the result.
        screen.onContextItemSelected(Host.contextMenu(screen, row).findItem(R.string.audio_context_menu_track_info));
        final Dialog progress = ShadowDialog.getLatestDialog();
        Host.idle();
        return progress;
    }

    private static String shown(final int id)
    {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        final TextView view = (TextView)dialog.findViewById(id);
        // A hidden field reads as "", so a test can assert that a tag or the stream text is absent
        // by comparing with the empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void tagClip(final String file) throws Exception
    {
        // The shadow keys asset clips by "asset@" and the file's start offset in the package, so
        // tags only match the exact asset the screen opens.
        final DataSource clip = DataSource.toDataSource(
            "asset@" + host.app.getAssets().openFd(file).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jass Bajwa");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    private void assertTags(final String title)
    {
        assertEquals(title, shown(R.id.title_text));
        assertEquals("Jass Bajwa", shown(R.id.artist_text));
        assertEquals("Songs", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
    }

    @Test
    public void anAssetClipShowsItsTags() throws Exception
    {
        tagClip("songs_noon.ogg");
        final Activity screen = host.start(Audio307717.class).get();
        askTrackInfo(screen, 1);
        assertTags("Noon");
        assertEquals("Midday song", shown(R.id.description_text));
    }

    @Test
    public void theHitsScreenShowsTagsThroughItsHelpers() throws Exception
    {
        tagClip("hits_first.ogg");
        askTrackInfo(host.start(Audio307737.class).get(), 0);
        assertTags("First Hit");
    }

    @Test
    public void theLiveScreenShowsTagsThroughItsHelpers() throws Exception
    {
        tagClip("live_finale.ogg");
        askTrackInfo(host.start(Audio307756.class).get(), 2);
        assertTags("Finale");
    }

    @Test
    public void aTrackAtAUrlShowsItsTags() throws Exception
    {
        // The page body does not matter here; the server only gives the track a real URL, and the
        // tags are keyed by that same string.
        final String url = serve("") + "/clip.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jass Bajwa");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        savePlaylist("Audio307717", "Audio307717/playlist_790724_702461_307717",
            new AudioItem(url, "Remote", "At a URL", AudioItem.TrackType.URL));
        askTrackInfo(host.start(Audio307717.class).get(), 0);
        assertTags("Remote");
    }

    private void assertStreamStatus(final Class<? extends Activity> type, final String name) throws Exception
    {
        final String stream = serve(STATUS_PAGE) + "/;stream.mp3";
        // substring(5) drops the five-letter "Audio" prefix, so "Audio307737" gives the id suffix
        // "307737".
        savePlaylist(name, name + "/playlist_790724_702461_" + name.substring(5),
            new AudioItem(stream, "Radio", "Live stream", AudioItem.TrackType.LIVE_STREAM));
        final Activity screen = host.start(type).get();
        askTrackInfo(screen, 0);
        final String nl = System.getProperty("line.separator");
        // The title shows the item's title, a blank line, then the song title from the last field
        // of the status page.
        assertEquals("Radio" + nl + nl + "Jass Bajwa - Live Song", shown(R.id.title_text));
        // Each line takes its numbers from STATUS_PAGE: current listeners 12 together with 30
        // unique, then peak 40, max 100 and bitrate 128.
        assertEquals(screen.getString(R.string.metadata_status_online) + nl
            + screen.getString(R.string.metadata_current_listeners, 12, 30) + nl
            + screen.getString(R.string.metadata_peak_listeners, 40) + nl
            + screen.getString(R.string.metadata_max_listeners, 100) + nl
            + screen.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception
    {
        assertStreamStatus(Audio307717.class, "Audio307717");
    }

    @Test
    public void theHitsScreenShowsAStreamThroughItsListener() throws Exception
    {
        assertStreamStatus(Audio307737.class, "Audio307737");
    }

    @Test
    public void theLiveScreenShowsAStreamThroughItsCallback() throws Exception
    {
        assertStreamStatus(Audio307756.class, "Audio307756");
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws Exception
    {
        final String stream = serve("<html><body>Not here</body></html>") + "/;stream.mp3";
        savePlaylist("Audio307717", "Audio307717/playlist_790724_702461_307717",
            new AudioItem(stream, "Radio", "Live stream", AudioItem.TrackType.LIVE_STREAM));
        final Activity screen = host.start(Audio307717.class).get();
        askTrackInfo(screen, 0);
        assertEquals("Radio", shown(R.id.title_text));
        // A page that does not parse hides the stream text, and the item's own title and
        // description are still shown.
        assertEquals("", shown(R.id.shoutcast_text));
        assertEquals("Live stream", shown(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        askTrackInfo(screen, 0);
        assertEquals("Radio", shown(R.id.title_text));
        // The second request shows the dialog again, yet the server saw only one fetch, so the
        // failed lookup is not repeated for this item.
        assertEquals(1, fetches.get());
    }

    @Test
    public void aMissingAssetShowsTheBasicInfoAndNoItemShowsTheError() throws Exception
    {
        savePlaylist("Audio307717", "Audio307717/playlist_790724_702461_307717",
            new AudioItem("missing.ogg", "Missing", "Not packed", AudioItem.TrackType.ASSET));
        final Activity screen = host.start(Audio307717.class).get();
        askTrackInfo(screen, 0);
        assertEquals("Missing", shown(R.id.title_text));
        assertEquals("", shown(R.id.artist_text));
        assertEquals("Not packed", shown(R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Showing the dialog directly, without choosing a row first, ends in the error toast
        // instead of a dialog.
        screen.showDialog(3);
        Host.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception
    {
        final Activity screen = host.start(Audio307717.class).get();
        screen.onContextItemSelected(Host.contextMenu(screen, 1).findItem(R.string.audio_context_menu_track_info));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        Host.idle();
        // After the cancel no new dialog appeared, so the task never delivered a result.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // Cancelling also clears the screen's task reference.
        assertNull(((Audio307717)screen).loadTask);
    }

    /** The new screen's own dialog, as the framework restored it. */
    private void assertRestoredTags(final Activity screen, final String title)
    {
        // The owner must be the recreated activity, which shows that the framework restored the
        // dialog and did not just leave the old one open.
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTags(title);
    }

    @Test
    public void theOpenDialogSurvivesRecreation() throws Exception
    {
        tagClip("songs_noon.ogg");
        final ActivityController<Audio307717> controller = host.start(Audio307717.class);
        askTrackInfo(controller.get(), 1);
        controller.recreate();
        Host.idle();
        assertRestoredTags(controller.get(), "Noon");
    }

    @Test
    public void turningTheScreenWhileAClipsInfoLoadsShowsItOnTheNewScreen() throws Exception
    {
        tagClip("songs_dawn.ogg");
        tagClip("hits_first.ogg");
        tagClip("live_opening.ogg");
        // Here the screen is recreated before idling, so the load is still running when the old
        // activity goes away, and its result must reach the new one.
        for( Class<? extends Activity> type : Arrays.asList(Audio307717.class, Audio307737.class, Audio307756.class) ) {
            final ActivityController<? extends Activity> controller = host.start(type);
            controller.get().onContextItemSelected(
                Host.contextMenu(controller.get(), 0).findItem(R.string.audio_context_menu_track_info));
            controller.recreate();
            Host.idle();
            // Row 0 was asked for, so the expected title is the first entry of that screen's
            // titles array.
            assertRestoredTags(controller.get(),
                controller.get().getResources().getStringArray(PlaybackTest.titlesOf(type))[0]);
            // Each screen is torn down before the next one starts.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void metadataParsingTellsAStatusPageFromAnyOtherPage()
    {
        final ShoutcastInfo info = ShoutcastInfo.parse(
            "<HTML><meta><body>3,0,9,50,7,64,Song, with commas</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Song, with commas", info.getSongTitle());
        // Both a page without the number list and a list with a non-number give null, not a partly
        // filled object.
        assertNull(ShoutcastInfo.parse("<html><body>Not a status page</body></html>"));
        assertNull(ShoutcastInfo.parse("1,2,3,4,5,x,title"));
    }
}
