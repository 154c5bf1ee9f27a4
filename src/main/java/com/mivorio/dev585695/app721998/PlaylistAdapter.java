/*
 * Binds a Playlist to a RecyclerView with one row per track, built from a layout the caller
 * chooses. Clicks and long presses are passed to the listeners as adapter positions. The current
 * row's title is wrapped in a playing or paused string, chosen from the list's playerState.
 * setPlaylist swaps the list and redraws every row, which is also how changes to the cursor or
 * player state reach the screen.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows inflated from the given layout, whose TextView title_text
 * holds the title. The current row is activated and names the player state while playing or
 * paused. A tap selects the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null; the adapter then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position, or null. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed, and the listener receives that value unchanged.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item == null ? "" : item.title;
		// playlist is non-null here, because getItemCount returns 0 for a null list and so no row
		// is bound.
		boolean current = playlist.isCurrentIndex(position);
		if (current && playlist.playerState == AudioService.State.Playing) {
			// The format string takes the track title as its argument; in any other state the
			// plain title is shown.
			title = context.getString(R.string.playlist_row_playing, title);
		} else if (current && playlist.playerState == AudioService.State.Paused) {
			title = context.getString(R.string.playlist_row_paused, title);
		}
		// Activation lets the row layout's state-based drawables mark the current track.
		holder.itemView.setActivated(current);
		if (holder.titleView != null) {
			holder.titleView.setText(title);
		}
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackViewHolder(View itemView) {
			super(itemView);
			// Null when the row layout has no title_text view; binding then skips the text.
			titleView = (TextView) itemView.findViewById(R.id.title_text);
		}
	}
}
