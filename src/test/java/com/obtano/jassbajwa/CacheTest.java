/*
 * Exercises AudioCacheService and FileDownloader against a local HTTP server, with Host running
 * the services they start. Most tests send an action intent and let Host run the started services
 * and background tasks. They then check the broadcasts from told(), the file on disk and the
 * entry's state. The cancel test instead drives one FileDownloader instance by hand so a cancel
 * can reach it in the middle of a download.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache: download, delete, keep the map, and the screens' binding. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.obtano.jassbajwa.AudioCache.";
    /**
     * 40000 bytes lets the server send the clip in two 20000-byte halves. serve refills it with
     * the low byte of each index every time, and one test overwrites it to prove a refetch.
     */
    private static final byte[] CLIP = new byte[40000];

    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @After
    public void stopServer()
    {
        if( server != null ) {
            server.stop(0);
        }
    }

    /** Serves the clip at /clip.ogg and a page at /page.html on this machine. */
    private void serve(final Runnable afterFirstChunk) throws Exception
    {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            final byte[] body = page ? "<html></html>".getBytes("UTF-8") : CLIP;
            // The fixed length tells the client how many bytes to expect in total.
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            try {
                // The clip goes out in two halves with the hook between them. The 13-byte page is
                // shorter than 20000, so this write throws IndexOutOfBoundsException and the catch
                // sends the whole page in one piece, without running the hook.
                out.write(body, 0, 20000);
                out.flush();
                if( afterFirstChunk != null ) {
                    afterFirstChunk.run();
                }
                out.write(body, 20000, body.length - 20000);
            } catch( IndexOutOfBoundsException x ) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for( int i = 0; i < CLIP.length; i++ ) {
            CLIP[i] = (byte)i;
        }
    }

    private void send(final String action, final String uri)
    {
        // The action is the prefix, action. and the verb, aimed at AudioCacheService; host.run
        // then delivers it and everything it starts.
        final Intent intent = new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        host.app.startService(intent);
        host.run();
    }

    /** What the cache service has broadcast since the last call. */
    private List<String> told()
    {
        final List<String> seen = new ArrayList<String>();
        for( Intent intent : shadowOf(host.app).getBroadcastIntents() ) {
            // STATUS_CHANGE broadcasts are left out, so only the outcome actions are compared.
            if( intent.getAction().startsWith(PREFIX + "broadcast.")
                    && !intent.getAction().endsWith("STATUS_CHANGE") ) {
                // PREFIX.length() + 10 skips the prefix and the 10 characters of broadcast., so
                // PREFIX + broadcast.DOWNLOADED yields DOWNLOADED.
                seen.add(intent.getAction().substring(PREFIX.length() + 10));
            }
        }
        // Clearing makes each call see only what came after the previous one.
        shadowOf(host.app).clearBroadcastIntents();
        return seen;
    }

    @Test
    public void aDownloadIsKeptAndASecondFindsItInTheCache() throws Exception
    {
        serve(null);
        send("DOWNLOAD", base + "/clip.ogg");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), told());
        final File file = new File(host.cache.getFilePath(base + "/clip.ogg"));
        assertEquals(new File(host.cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getStatus(base + "/clip.ogg"));
        send("DOWNLOAD", base + "/clip.ogg");
        // A second request for a downloaded url reports ALREADY_IN_CACHE without downloading
        // again.
        assertEquals(List.of("ALREADY_IN_CACHE"), told());
    }

    @Test
    public void aForcedDownloadFetchesTheChangedClipAgain() throws Exception
    {
        serve(null);
        send("DOWNLOAD", base + "/clip.ogg");
        told();
        // Every byte becomes 7, so a file that matches CLIP afterwards shows the forced download
        // replaced the first copy.
        Arrays.fill(CLIP, (byte)7);
        final Intent forced = new Intent(PREFIX + "action.DOWNLOAD", null, host.app, AudioCacheService.class);
        forced.putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/clip.ogg");
        forced.putExtra(AudioCacheService.EXTRA_OVERWRITE, true);
        host.app.startService(forced);
        host.run();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), told());
        assertArrayEquals(CLIP, Files.readAllBytes(new File(host.cache.getFilePath(base + "/clip.ogg")).toPath()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        serve(null);
        send("DOWNLOAD", base + "/clip.ogg");
        final File file = new File(host.cache.getFilePath(base + "/clip.ogg"));
        told();
        send("DELETE", base + "/clip.ogg");
        assertEquals(List.of("DELETED"), told());
        assertFalse(file.exists());
        assertFalse(host.cache.isDownloaded(base + "/clip.ogg"));
        // After the delete the entry stays known but falls back to READY.
        assertEquals(CacheItem.CacheState.READY, host.cache.getStatus(base + "/clip.ogg"));
    }

    @Test
    public void aPageIsRefused() throws Exception
    {
        serve(null);
        send("DOWNLOAD", base + "/page.html");
        // The text/html response is turned down with a single ERROR broadcast, and no file is left
        // behind.
        assertEquals(List.of("ERROR"), told());
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus(base + "/page.html"));
        assertFalse(new File(host.cache.getFilePath(base + "/page.html")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // Once the first 20000 bytes are out, the server's hook sends ACTION_CANCEL for the same
        // url to this instance, so the cancel arrives while the download is still reading.
        final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        final ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, cancel).create();
        serve(() -> {
            cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/clip.ogg");
            downloader.get().onStartCommand(cancel, 0, 2);
        });
        host.cache.download(base + "/clip.ogg", false, false);
        // download only records a started service. The test runs that intent on the same
        // downloader instance that receives the cancel, which Host.run would not do, since it
        // builds a new instance for each intent.
        final Intent download = shadowOf(host.app).getNextStartedService();
        downloader.get().onHandleIntent(download);
        // Runs what the download posted back, so the entry's CANCELLED state and the removed file
        // can be checked.
        Host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getStatus(base + "/clip.ogg"));
        assertFalse(new File(host.cache.getFilePath(base + "/clip.ogg")).exists());
        downloader.destroy();
    }

    @Test
    public void aSavedMapLoadsBackWithItsItems() throws Exception
    {
        serve(null);
        send("DOWNLOAD", base + "/clip.ogg");
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        host.app.startService(save);
        host.run();
        told();

        // A second cache service starts without the url, so finding it after the load shows it
        // came from test_cache.dat.
        final AudioCacheService other = Robolectric.setupService(AudioCacheService.class);
        assertFalse(other.contains(base + "/clip.ogg"));
        final Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        other.onStartCommand(load, 0, 1);
        host.run();
        assertTrue(told().contains("LOADED"));
        assertTrue(other.isDownloaded(base + "/clip.ogg"));
        assertEquals(host.cache.getFilePath(base + "/clip.ogg"), other.getFilePath(base + "/clip.ogg"));
    }

    @Test
    public void aScreenBindsTheCacheAndSwitchesToItsFile()
    {
        final ActivityController<Audio307737> screen = host.start(Audio307737.class);
        Intent loaded = null;
        for( Intent intent : shadowOf(host.app).getBroadcastIntents() ) {
            if( (PREFIX + "broadcast.LOADED").equals(intent.getAction()) ) {
                loaded = intent;
            }
        }
        // The screen asks the cache to load a map file named after its class, and it stays bound
        // to at least two services until it stops.
        assertEquals("Audio307737_cache.dat", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(shadowOf(host.app).getBoundServiceConnections().size() >= 2);
        screen.pause().stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().size() >= 2);
    }

    @Test
    public void withoutAFileTheDeleteOnlyResetsTheEntry()
    {
        // The entry points at a file that does not exist, so the delete broadcasts nothing and
        // starts no service, yet the downloaded flag is still cleared.
        host.cache.setFilePath("http://a.example.com/a.mp3", "/missing/a.mp3");
        host.cache.setDownloaded("http://a.example.com/a.mp3", true);
        send("DELETE", "http://a.example.com/a.mp3");
        assertEquals(List.of(), told());
        assertFalse(host.cache.isDownloaded("http://a.example.com/a.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
