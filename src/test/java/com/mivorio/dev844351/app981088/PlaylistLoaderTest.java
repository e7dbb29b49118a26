/*
 * Round-trips playlists through JSON files in the app's private files folder with
 * Playlist.PlaylistLoader. save writes the playlist and records a save time, and load reads a file
 * back into the loader. createPlaylist builds a Playlist from what was loaded, or gives null when
 * nothing usable was loaded. The tests also cover missing, malformed and undated files, and a
 * cancel set on the loader before it loads or saves.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses a fresh loader each time; load reports failure by throwing IOException, which reaches
     * the caller.
     */
    private Playlist.PlaylistLoader load(String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, filename);
        return loader;
    }

    private void write(String filename, String text) throws IOException {
        // openFileOutput writes into the same files folder that save and load use, so load reads
        // the file written here.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void savesToTheFilesFolderAndLoadsBackWithTheSaveTime() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio579136/playlist_1", "T");
        builder.folder = "Audio579136/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.activityClassName = "x.Audio579136";
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Four tracks cover the asset, remote and stream types, with an HTML description on the
        // second, so each kind goes through save and load.
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "http://h/b.wav", "http://h/live", "c.wav"},
                new String[] {"A", "B", "Live", "C"}, new String[] {"", "<i>b</i>", "", ""},
                new String[] {"asset", "remote", "stream", "asset"}).build();
        // Index 2 is the stream track, and the state set here is Playing.
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        // Reading the clock before and after save brackets the timestamp that save records.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio579136_playlist.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        assertTrue(context.getFileStreamPath("Audio579136_playlist.json").isFile());
        // No .tmp file is left behind after a successful save.
        assertFalse(context.getFileStreamPath("Audio579136_playlist.json.tmp").exists());

        Playlist.PlaylistLoader loader = load("Audio579136_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasError() || loader.isRunning());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.createPlaylist(context);
        // hasSameTrackOrder checks the order as well as the content, which matters because the
        // play order set above is SHUFFLE.
        assertTrue(loaded.isEqualTo(playlist) && loaded.hasSameTrackOrder(playlist));
        assertEquals("T", loaded.title);
        assertEquals("Audio579136/playlist_1", loaded.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals("x.Audio579136", loaded.activityClassName);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        // The playlist was saved while Playing but loads back as Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals("<i>b</i>", loaded.getItem(1).description);
        assertTrue(loaded.getItem(2).type.isStream());
        assertTrue(loaded.getItem(3).isAsset());
    }

    @Test
    public void missingMalformedAndUndatedFiles() throws IOException {
        // A missing file surfaces as FileNotFoundException from load.
        try {
            load("none.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        // Three texts: JSON cut off inside an array, an array instead of an object, and a complete
        // object that has no id.
        for (String text : new String[] {"{\"id\":\"p\",\"tracks\":[", "[]",
                "{\"playOrder\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"order\":[0],\"tracks\":[{\"uri\":\"a\",\"type\":\"PODCAST\"}]}"}) {
            write("bad.json", text);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            // FileNotFoundException is caught before IOException, so an existing file reported as
            // not found fails the test, and only other IOExceptions pass.
            try {
                loader.load(context, "bad.json");
                fail(text);
            }
            catch (FileNotFoundException e) {
                fail(text);
            }
            catch (IOException expected) {
            }
            // A failed load leaves nothing to build, so createPlaylist returns null.
            assertNull(loader.createPlaylist(context));
        }
        // a file without a save time counts as saved at 0, i.e. stale for any max age
        write("old.json", "{\"id\":\"p\",\"playOrder\":\"SEQUENTIAL\",\"repeatMode\":\"ALL_TRACKS\",\"order\":[],\"tracks\":[]}");
        Playlist.PlaylistLoader loader = load("old.json");
        assertEquals(0L, loader.timestamp);
        // An empty tracks array gives an empty playlist, not null.
        assertEquals(0, loader.createPlaylist(context).size());
    }

    @Test
    public void aCancelIsNeverOverwrittenByTheLoader() throws IOException {
        // Saving first gives p.json a valid playlist, so the cancel below is the only reason the
        // load can produce nothing.
        new Playlist.PlaylistLoader(PlaylistTest.playlist("p", 2)).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new loader is pending until it loads.
        assertTrue(loader.isPending());
        // The mode is set to CANCELLED before load runs; load must leave it that way and produce
        // no playlist.
        loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        loader.load(context, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(PlaylistTest.playlist("p", 3));
        saver.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        // save also keeps a CANCELLED mode instead of resetting it.
        saver.save(context, "p.json");
        assertTrue(saver.isCancelled());
    }
}
