/*
 * Serves a podcast RSS file from a temporary folder over a local HTTP server, then builds
 * playlists whose middle track is of the feed type. A successful build replaces that track with
 * one track per episode enclosure and copies the channel's details onto the playlist. The build
 * returns null when the feed cannot be fetched or read, or when it is cancelled. Each test gets a
 * fresh folder and server from the Before and After methods.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFeedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalMediaServer server;

    @Before
    public void startServer() throws Exception {
        File podcast = folder.newFolder("podcast");
        // The feed has four items. The first has a relative enclosure and an HTML description in
        // CDATA, the second has no enclosure, the third has a root-relative enclosure, and the
        // fourth has an absolute one. The image element has its own title and link, separate from
        // the channel's.
        Files.write(new File(podcast, "feed.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><link>http://example.org/</link><itunes:author>Host</itunes:author>"
                + "<image><url>http://example.org/i.png</url><title>Show</title><link>x</link></image>"
                + "<item><title>One</title><description><![CDATA[<p>first</p>]]></description>"
                + "<enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Text only</title></item>"
                + "<item><title>Two</title><enclosure url=\"/other/ep2.mp3\"/></item>"
                + "<item><title>Three</title><enclosure url=\"http://cdn.example.org/ep3.mp3\"/></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        // The feed addresses are all built with server.url, so none of them hard-codes a host or
        // port.
        server = new LocalMediaServer(folder.getRoot(), "/live", "live.wav", 128, 4).start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Three tracks in order: an asset, the feed at feedUrl, and a live stream. The playlist title
     * and the descriptions array are null.
     */
    private Playlist.PlaylistBuilder builder(String feedUrl) {
        return new Playlist.PlaylistBuilder("Audio579192/playlist_3", null).addTracks(
                new String[] {"a.wav", feedUrl, "http://h/live"}, new String[] {"A", "Feed", "Live"}, null,
                new String[] {"asset", "feed", "stream"});
    }

    @Test
    public void expandsAFeedIntoItsEnclosuresInPlace() {
        Playlist.PlaylistBuilder builder = builder(server.url("/podcast/feed.xml"));
        // Before build the builder reports pending; after a successful build it is none of
        // pending, running or cancelled.
        assertTrue(builder.isPending());
        Playlist playlist = builder.build();
        assertFalse(builder.isPending() || builder.isRunning() || builder.isCancelled());

        // One asset plus three enclosures plus one stream makes 5. The item without an enclosure
        // adds no track, and the episodes take the feed track's place between the asset and the
        // stream.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        // ep1.mp3 resolves against the feed's folder, /other/ep2.mp3 against the server root, and
        // the absolute address is kept as written.
        assertEquals(server.url("/podcast/ep1.mp3"), playlist.getItem(1).uri);
        assertEquals("One", playlist.getItem(1).title);
        // The CDATA content comes through as raw HTML, neither escaped nor stripped.
        assertEquals("<p>first</p>", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals(server.url("/other/ep2.mp3"), playlist.getItem(2).uri);
        assertEquals("http://cdn.example.org/ep3.mp3", playlist.getItem(3).uri);
        assertTrue(playlist.getItem(4).type.isStream());
        assertEquals("Show", playlist.title);
        assertEquals("Host", playlist.author);
        assertEquals("http://example.org/i.png", playlist.imageUrl);
        // The channel's link is used rather than the image element's link, and the author comes
        // from the itunes namespace tag.
        assertEquals("http://example.org/", playlist.link);
    }

    @Test
    public void aFeedThatCannotBeFetchedOrReadGivesNoPlaylist() {
        Playlist.PlaylistBuilder missing = builder(server.url("/podcast/gone.xml"));
        // A missing file makes the build return null, and a failed fetch is not reported as a
        // cancel.
        assertNull(missing.build());
        assertFalse(missing.isCancelled());
        // The live path answers with something that is not a feed, so that build also gives null.
        assertNull(builder(server.url("/live")).build());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheFeed() throws Exception {
        Playlist.PlaylistBuilder before = builder(server.url("/podcast/feed.xml"));
        // A cancel made before build also ends in null.
        before.cancel();
        assertNull(before.build());

        // This socket accepts a connection but never answers, so the build stays in its fetch
        // until it is cancelled.
        ServerSocket silent = new ServerSocket(0);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final Playlist.PlaylistBuilder builder = builder("http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml");
            Future<Playlist> result = executor.submit(builder::build);
            // accept returns once the build has connected, and the loop then waits until the
            // builder reports running, so the cancel below lands during the fetch rather than
            // before it.
            Socket accepted = silent.accept();
            while (!builder.isRunning()) {
                Thread.sleep(10);
            }
            builder.cancel();
            // The 5 s bound makes the test fail instead of hanging if the cancel does not end the
            // stalled fetch.
            assertNull(result.get(5, TimeUnit.SECONDS));
            assertTrue(builder.isCancelled());
            accepted.close();
        }
        finally {
            // shutdownNow interrupts the worker thread, and closing the socket frees the port even
            // when an assertion has failed.
            executor.shutdownNow();
            silent.close();
        }
    }
}
