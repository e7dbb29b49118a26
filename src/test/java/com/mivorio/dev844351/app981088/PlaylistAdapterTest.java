/*
 * Binds two rows of PlaylistAdapter by calling onCreateViewHolder and onBindViewHolder directly,
 * with no RecyclerView. The playlist's second track is current and paused, and the test checks
 * what each row shows.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTitlesAndTheStateOfTheCurrentTrack() {
        Application app = RuntimeEnvironment.getApplication();
        // The four arrays give each track's uri, title, description and type. The first title is
        // empty, and the descriptions array has one entry, so the second track has no description.
        Playlist playlist = new Playlist.PlaylistBuilder("p", "P")
                .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"", "B"}, new String[] {"First"}, new String[] {"asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(app, null, null, playlist, R.layout.audio_list_row_audio579111);
        // Wrapping the application in AppTheme lets the row layout resolve the theme's attributes
        // when it is inflated.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme));

        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        // An empty title is replaced by the track_n string with the 1-based position, which is 1
        // for index 0.
        assertEquals(app.getString(R.string.track_n, 1), ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("First", ((TextView) first.itemView.findViewById(R.id.description)).getText().toString());
        // A row that is not the current track keeps its marker INVISIBLE, so the marker still
        // takes up space in the row.
        assertEquals(View.INVISIBLE, first.itemView.findViewById(R.id.play_marker).getVisibility());

        RecyclerView.ViewHolder current = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(current, 1);
        ImageView marker = current.itemView.findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The paused current track shows the pause icon, recognized by the resource id its
        // drawable was created from.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // With no description the view is GONE and takes no space.
        assertEquals(View.GONE, current.itemView.findViewById(R.id.description).getVisibility());
    }
}
