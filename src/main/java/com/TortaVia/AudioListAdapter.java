/*
 * Shows a Playlist as RecyclerView rows inflated from a layout the caller chooses. The playlist
 * may be null or replaced later with setPlaylist, which redraws every row. Each holder gets its
 * tap and context-menu listeners once, when it is created, and they read the holder's adapter
 * position when the event happens. Binding then fills in the title, description and current-track
 * marker, skipping any of these views the row layout lacks.
 */
package com.TortaVia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows the track's title (or its URI when it has none), its
 * description, and a marker on the playlist's current track. A tap and a long press are handed
 * to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Any of these views may be null when the row layout has no view with that id, so binding
	 * checks each one.
	 */
	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View indicator;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			indicator = row.findViewById(R.id.track_row_indicator);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * While null, the list has no rows: getItemCount returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, so a recycled row reports its current
				// track; NO_POSITION means the row no longer maps to an item, and the tap is
				// dropped.
				final int position = holder.getAdapterPosition();
				if ((position != RecyclerView.NO_POSITION) && (clickListener != null))
					clickListener.onTrackSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = holder.getAdapterPosition();
				if ((position != RecyclerView.NO_POSITION) && (menuListener != null))
					menuListener.onCreateTrackContextMenu(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		final AudioItem item = getItem(position);
		if (item == null)
			return;
		if (holder.title != null)
			holder.title.setText(isEmpty(item.title) ? item.uri : item.title);
		if (holder.description != null) {
			holder.description.setText(item.description);
			// A null or empty description hides the view instead of showing it blank.
			holder.description.setVisibility(isEmpty(item.description) ? View.GONE : View.VISIBLE);
		}
		if (holder.indicator != null)
			holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
	}

	private static boolean isEmpty(String text) {
		return (text == null) || (text.length() == 0);
	}
}
