/*
 * Checks three background lookups: StreamMetadataTask reading a live host's status, FileInfoTask
 * reading tags from a path or URL, and AssetInfoTask reading tags from an asset descriptor. Each
 * listener appends what it gets to heard. finish waits for the task and then idles the main
 * looper, so the callbacks posted there run before the asserts. Tags come from values preset on
 * ShadowMediaMetadataRetriever, keyed by data source. The stream test uses a LocalMediaServer with
 * one real listener connected.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the listeners heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Records a ShoutcastInfo, or an error as "code text", so the order of results and errors can
     * be compared.
     */
    private final StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            heard.add(info);
        }

        @Override
        public void onError(String text, int code) {
            heard.add(code + " " + text);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            heard.add(info);
        }
    };

    /**
     * get waits up to 10 seconds for the background work; a TimeoutException fails the test.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            task.get(10, TimeUnit.SECONDS);
        }
        catch (CancellationException cancelled) {
            // a cancelled task delivers nothing
        }
        // Runs the result callbacks that the task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamLookupReadsTheHostsStatusWithItsListenerCount() throws Exception {
        // 64000 zero bytes; at 128 kbps the server sends 128 * 1000 / 8 = 16000 bytes a second, so
        // the file lasts four seconds before it loops.
        Files.write(new File(folder.getRoot(), "live.wav").toPath(), new byte[64000]);
        // The mount /live loops live.wav, so the status title is "live", the file name without its
        // extension.
        LocalMediaServer server = new LocalMediaServer(folder.getRoot(), "/live", "live.wav", 128, 32).start(0);
        // A real listener makes the host count 1 current and 1 unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(server.url("/live")).openConnection();
        try (InputStream in = listener.getInputStream()) {
            // The server counts a listener before it sends headers, so once bytes arrive the count
            // is already 1.
            in.read(new byte[100]);
            // The task is given the stream URL itself.
            finish(new StreamMetadataTask(streamListener).execute(server.url("/live")));
        }
        finally {
            // Disconnecting ends the server's stream loop with an IOException, which lowers its
            // count.
            listener.disconnect();
            server.stop();
        }
        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        // The status is 1 because live.wav exists as a file.
        assertEquals(1, info.status);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("live", info.getSongTitle());
    }

    @Test
    public void aHostWithoutServerGivesTheErrorWithTheStreamUrlThenNoData() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket frees it again, so most likely nothing
        // listens there when the task connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/live";
        finish(new StreamMetadataTask(streamListener).execute(url));
        assertEquals(2, heard.size());
        // The error comes first, with code -1 and the URL that was asked for, and then the empty
        // result.
        assertEquals("-1 " + url, heard.get(0));
        assertSame(ShoutcastInfo.empty(), heard.get(1));
    }

    @Test
    public void fileTagsAsTheRetrieverReportsThemAndNullForAnUnreadableFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:1/b.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote");
        // Setting this data source makes the retriever throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException());
        finish(new FileInfoTask(tagListener).execute("/music/a.mp3"));
        finish(new FileInfoTask(tagListener).execute("http://localhost:1/b.mp3"));
        finish(new FileInfoTask(tagListener).execute("/music/bad.mp3"));
        // Results are in task order, because each finish waits before the next task starts.
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        TrackInfo remote = (TrackInfo) heard.get(1);
        assertEquals("Remote", remote.album);
        // No artist was preset for the remote URL, so it stays null.
        assertNull(remote.artist);
        // For an unreadable file, the listener receives null.
        assertNull(heard.get(2));
    }

    @Test
    public void assetTagsAreReadFromItsDescriptorWhichIsClosed() throws Exception {
        File file = folder.newFile("a.wav");
        Files.write(file.toPath(), new byte[1000]);
        // The descriptor covers 800 bytes starting at offset 100 of the 1000-byte file.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 800);
        // The same fd, offset and length, so the preset matches a retriever set from this
        // descriptor's range.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 100, 800);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        finish(new AssetInfoTask(tagListener).execute(afd));
        assertEquals("Asset artist", ((TrackInfo) heard.get(0)).artist);
        // After the task, the descriptor's file descriptor is no longer valid: the task closed it.
        assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void aCancelledLookupTellsNothing() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        AsyncTask<String, Void, TrackInfo> tags = new FileInfoTask(tagListener);
        // The cast only works because FileInfoTask also implements Cancellable.
        Cancellable running = (Cancellable) tags;
        tags.execute("/music/a.mp3");
        // Cancelled right after execute; whether or not the background work ran, the listener must
        // not be called.
        running.cancel(true);
        // finish swallows the CancellationException from get and still idles the looper, so a late
        // callback would show up in heard.
        finish(tags);
        assertTrue(heard.isEmpty());
    }
}
