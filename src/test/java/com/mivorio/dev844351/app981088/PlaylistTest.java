/*
 * Checks Playlist and AudioItem without services: building a playlist from four parallel string
 * arrays, deciding whether arrays need expanding, moving through tracks under each repeat mode and
 * under shuffle, comparing playlists, and carrying an AudioItem through a Bundle and an Intent
 * parcel. The helper arrays serves resource arrays by id, and playlist builds a plain playlist of
 * numbered tracks for the navigation and comparison tests.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A context whose resources hold string arrays 1-4 (files, titles, descriptions, types). */
    static Context arrays(final String[]... arrays) {
        Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids are 1-based positions in the varargs; any other id throws, so arrays() with
                // no arguments makes every lookup fail.
                if (id < 1 || id > arrays.length) {
                    throw new Resources.NotFoundException("#" + id);
                }
                return arrays[id - 1];
            }
        };
        // Wrapping the application hands out the substituted resources while keeping the rest of
        // the real context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
        }
        // Only file names are given, so titles, descriptions and types come from the builder's
        // defaults; e.g. playlist("p", 3) holds t0.wav, t1.wav and t2.wav.
        return new Playlist.PlaylistBuilder(id, null).addTracks(files, null, null, null).build();
    }

    @Test
    public void buildsAScreensPlaylistFromItsFourArrays() {
        // Five files against four titles, one description and four types: the fifth track
        // exercises arrays that run short.
        Context context = arrays(
                new String[] {"a.wav", "/sdcard/b.wav", "http://h/c.wav", "http://h/live", "http://h/x"},
                new String[] {"A", "B", "C", "Live"},
                new String[] {"<b>a</b>"},
                new String[] {"asset", "file", "remote", "stream"});
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The builder fields are set directly before addTracks, and build carries them into the
        // playlist.
        builder.id = "Audio579111/playlist_0";
        builder.folder = "f";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Ids 1 to 4 name the files, titles, descriptions and types arrays in that order.
        Playlist playlist = builder.addTracks(context, 1, 2, 3, 4).build();

        assertEquals(5, playlist.size());
        assertEquals("Audio579111/playlist_0", playlist.id);
        assertEquals("f", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // A new playlist has no current track, so the index is -1 and the state Stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertEquals("A", asset.title);
        assertEquals("<b>a</b>", asset.description);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
        assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).isRemote());
        AudioItem live = playlist.getItem(3);
        assertTrue(live.type.isStream() && live.isRemote() && !live.isDownloadable());
        // short arrays: no title or description, the type follows the scheme
        assertEquals("", playlist.getItem(4).title);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(4).type);
        // Index 5 is one past the last of five tracks and gives null.
        assertNull(playlist.getItem(5));
        assertEquals("http://h/c.wav", playlist.getUri(2));
        assertEquals(2, playlist.indexOfUri("http://h/c.wav"));
    }

    @Test
    public void onlyAFeedEntryMakesTheArraysExpandable() {
        // The type " Feed " still counts as a feed despite its spaces and case; ids 2 and 1 name
        // the type and file arrays built here.
        assertTrue(Playlist.isExpandable(arrays(new String[] {"a", "http://h/feed.xml"}, new String[] {"asset", " Feed "}), 2, 1));
        assertFalse(Playlist.isExpandable(arrays(new String[] {"a", "http://h/s"}, new String[] {"asset", "stream"}), 2, 1));
        // With no arrays the lookups throw, and the answer is false.
        assertFalse(Playlist.isExpandable(arrays(), 2, 1));
    }

    @Test
    public void sequentialNavigationUnderEachRepeatMode() {
        Playlist p = playlist("p", 3);
        // From index -1, previous returns true and lands on the first track.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // Index 7 is past the three tracks, and the index stays 0.
        p.setCurrentIndex(7);
        assertEquals(0, p.getCurrentIndex());

        // OFF: stops at both ends
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.isCurrentIndex(2));
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: a finished track repeats, the user still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A finished track repeats: the index stays 0 and next still returns true.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS: wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        Playlist empty = playlist("e", 0);
        // With no tracks every move returns false and the index stays -1.
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentWithoutMovingRows() {
        Playlist p = playlist("p", 20);
        p.setCurrentIndex(5);
        AudioItem fifth = p.getItem(5);
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.shuffle();
        // Shuffling changes only the play order: row 5 still holds the same item.
        assertEquals(fifth, p.getItem(5));
        assertEquals(5, p.indexOf(fifth));

        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        boolean ascending = true;
        int last = -1;
        // Walks the shuffled order to its end under repeat OFF; every index is new, so seen ends
        // with all 20, and a sequence that is not rising shows the order changed.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(seen.add(p.getCurrentIndex()));
            ascending &= p.getCurrentIndex() > last;
            last = p.getCurrentIndex();
        }
        assertEquals(20, seen.size());
        assertFalse(ascending);
        // previous walks the same order back, and ALL_TRACKS wraps to the shuffled end
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the end wraps to 5, the track current when shuffle was called, which
        // starts the shuffled order.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        assertEquals(last, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistEqualAndSameOrder() {
        Playlist a = playlist("p", 10);
        Playlist b = playlist("p", 10);
        Playlist shorter = playlist("p", 9);
        Playlist other = playlist("q", 10);
        assertFalse(a.isSamePlaylist(null));
        // isSamePlaylist follows the id, "p" for both, whatever the track count; isEqualTo also
        // tells the 9-track playlist apart.
        assertTrue(a.isSamePlaylist(shorter));
        assertFalse(a.isSamePlaylist(other));
        assertTrue(a.isEqualTo(b));
        assertFalse(a.isEqualTo(shorter));
        assertFalse(a.isEqualTo(other));

        assertTrue(a.hasSameTrackOrder(b));
        a.playOrder = Playlist.PlayOrder.SHUFFLE;
        b.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Only a is shuffled; b keeps its order even with SHUFFLE set, so the orders differ while
        // isEqualTo still holds.
        a.shuffle();
        assertTrue(a.hasSameTrackOrder(a));
        assertFalse(a.hasSameTrackOrder(b));
        assertTrue(a.isEqualTo(b));
        assertFalse(a.hasSameTrackOrder(shorter));
    }

    @Test
    public void audioItemSurvivesABundleAndAnIntentExtra() {
        AudioItem item = playlist("p", 2).getItem(1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the bundle rebuild the AudioItem from the parcel.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem back = restored.getParcelable("GettingTrackInfo");
        assertNotSame(item, back);
        assertTrue(item.isSameTrack(back));
        assertEquals(item.title, back.title);
        assertEquals(item.type, back.type);

        Intent intent = new Intent().putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM", item);
        parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Set before reading the extra so the AudioItem class can be found.
        received.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem extra = received.getParcelableExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM");
        assertTrue(AudioItem.areSameTrack(item, extra));

        assertFalse(AudioItem.areSameTrack(null, item));
        // Two empty items are not the same track, nor are an item and an empty one.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        assertFalse(item.isSameTrack(AudioItem.empty()));
    }
}
