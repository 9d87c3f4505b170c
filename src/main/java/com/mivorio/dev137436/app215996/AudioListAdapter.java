package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist, one row each from the row layout it is given (views title,
 * description and state_icon). The playlist's current row is marked as activated, and its
 * state_icon shows play or pause after the playlist's player state. A tap on a row goes to
 * OnItemClickListener, a long press opens the row's context menu, which
 * OnItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnItemClickListener {
		/** position is -1 for a row that is no longer bound. */
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView stateIcon;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			stateIcon = (ImageView) row.findViewById(R.id.state_icon);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// A listener makes the row long-clickable; a long press then opens this context menu
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		AudioService.PlayerState state = playlist.playerState;
		if (current && state != AudioService.PlayerState.Stopped) {
			holder.stateIcon.setImageResource(state == AudioService.PlayerState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.stateIcon.setVisibility(View.VISIBLE);
		} else {
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}
}
