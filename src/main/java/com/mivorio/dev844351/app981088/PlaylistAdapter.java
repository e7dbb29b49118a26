/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from the given layout. Each row
 * shows the track title or a numbered fallback and the description, which is hidden when empty.
 * The current track also gets a marker icon chosen by the playlist's playback state. Holders
 * forward their adapter position to the click and context-menu listeners passed to the
 * constructor, and setPlaylist swaps the data and redraws all rows.
 */
package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row clicks go to ItemClickListener.onItemClick and context menus go to
 * ContextMenuListener.onCreateContextMenu.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private Playlist playlist;
    /**
     * Read from R.string.track_n and filled with the 1-based position of an untitled track.
     */
    private String titleFormat;
    private LayoutInflater inflater;
    /**
     * When true, descriptions are parsed as HTML and shown as plain text.
     */
    private boolean htmlDescriptions;

    private ItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;
    private final int    itemLayout;

    @Override
    public final int getItemCount() {
        // No playlist reads as an empty list.
        if (this.playlist != null) {
            return this.playlist.size();
        }
        return 0;
    }

    public final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            // The holder itself handles clicks and context-menu creation for its row view.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            // Any of these may be missing from the layout and stay null; onBindViewHolder checks
            // each before use.
            titleView = (TextView)itemView.findViewById(R.id.title);
            descriptionView = (TextView)itemView.findViewById(R.id.description);
            playMarkerView = (ImageView)itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View v) {
            // This can be RecyclerView.NO_POSITION (-1) while the adapter is being updated; the
            // value is passed on as is.
            int position = getAdapterPosition();

            itemClickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            contextMenuListener.onCreateContextMenu(menu, position);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int itemLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.itemLayout = itemLayout;
        // Resolved once at construction from the context's resources.
        this.titleFormat = context.getResources().getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // notifyDataSetChanged rebinds every visible row, since nothing says which items changed.
        notifyDataSetChanged();
    }

    public final Object getItem(int position){
        if(playlist != null) {
            return playlist.getItem(position);
        }

        return null;
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // false keeps the row out of parent, which RecyclerView adds itself, while parent still
        // supplies its LayoutParams.
        View view = inflater.inflate(itemLayout, parent, false);

        PlaylistViewHolder holder = new PlaylistViewHolder(view);

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast throws ClassCastException for holders from elsewhere; a null playlist leaves
        // the row as it was.
        PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder)holder;

        if((this.playlist != null) && (playlistViewHolder != null)) {
            AudioItem item = this.playlist.getItem(position);

            if(item != null) {
                if(playlistViewHolder.titleView != null) {
                    if(item.title != null && item.title.length() > 0) {
                        playlistViewHolder.titleView.setText(item.title);
                    } else {
                        // Without a title, a multi-track list numbers the row from 1, so position
                        // 0 with "Track %d" shows "Track 1", while a lone track gets a fixed
                        // default title.
                        if(this.getItemCount() > 1) {
                            // A null resource string falls back to a literal format.
                            String titleText = titleFormat != null ? titleFormat : "Track %d";
                            playlistViewHolder.titleView.setText(String.format(titleText, position + 1));
                        } else {
                            playlistViewHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }

                if(playlistViewHolder.descriptionView != null) {
                    if(this.htmlDescriptions) {
                        if(item.description != null && item.description.length() > 0) {
                            // fromHtml parses the markup and toString drops the styling, so tags
                            // vanish and only the text remains.
                            playlistViewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            playlistViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // Text is cleared as well as hidden because holders are recycled and
                            // may carry an earlier row's description; GONE frees the space.
                            playlistViewHolder.descriptionView.setText("");
                            playlistViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            playlistViewHolder.descriptionView.setText(item.description);
                            playlistViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            playlistViewHolder.descriptionView.setText("");
                            playlistViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if(playlistViewHolder.playMarkerView != null) {
                    // Only the current track shows a marker: a stop icon when Stopped, pause when
                    // Paused, and play for any other state.
                    if(this.playlist.isCurrentIndex(position)) {
                        if (this.playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            playlistViewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (this.playlist.playbackState == AudioService.PlaybackState.Paused) {
                            playlistViewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            playlistViewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }

                        playlistViewHolder.playMarkerView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space in the row.
                        playlistViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A null item shows its position in the title, for example "Error: item 3 is
                // null", and no marker. The description visibility is left as the recycled holder
                // had it.
                if (playlistViewHolder.titleView != null) {
                    playlistViewHolder.titleView.setText("Error: item " + position + " is null");
                }

                if (playlistViewHolder.playMarkerView != null) {
                    playlistViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                }

                if (playlistViewHolder.descriptionView != null) {
                    playlistViewHolder.descriptionView.setText("");
                }
            }
        }
    }

}
