/*
 * Holds the playlist by reference and reads titles from it only at bind time, so a replacement
 * list must come through setPlaylist, which calls notifyDataSetChanged. Each row is the platform's
 * one-line list item. Listeners are attached once per holder when it is created, and they report
 * the holder's adapter position at the moment of the event, not the position it was first bound
 * to.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per item of a playlist, with its title. A tap and the long-press menu go to the
 * listeners with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {

	public interface OnTrackClickListener {
		void onTrackClicked(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;
	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		final Holder holder = new Holder(LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During an adapter update getAdapterPosition can be NO_POSITION (-1), and the
				// listener receives that value as it is.
				clickListener.onTrackClicked(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// getItemCount is 0 for a null playlist, so binding happens only with a list whose size
		// covers the position.
		holder.title.setText(playlist.getItem(position).title);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list rather than failing.
		return playlist != null ? playlist.size() : 0;
	}

	static final class Holder extends RecyclerView.ViewHolder {
		final TextView title;

		Holder(View view) {
			super(view);
			title = (TextView) view.findViewById(android.R.id.text1);
		}
	}
}
