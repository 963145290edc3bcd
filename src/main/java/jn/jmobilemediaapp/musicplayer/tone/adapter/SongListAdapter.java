/*
 * Backs the main song list and the playlist detail list. Each row plays the whole list from that
 * row when tapped, and each row's menu button opens a popup of song actions. songIds mirrors the
 * list order and is the id array passed to MusicPlayer.playAll. The list and songIds are set
 * together in the constructor and in updateSongs. The popup relies on state set from outside:
 * setPlaylistId and setDetailActivity serve the remove-from-playlist action, and setSongDeleter
 * serves delete. The constructor's playlistMode flag chooses the row layout and whether the
 * remove-from-playlist item is shown.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Activity.PlaylistDetailActivity;
import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.f.AddToPlaylistDialog;
import jn.jmobilemediaapp.musicplayer.tone.g.MediaActionDispatcher;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.view.FastScrollRecyclerView;

public class SongListAdapter extends RecyclerView.Adapter
		implements FastScrollRecyclerView.SectionedAdapter {

	/**
	 * Backing list; removeSong and insertSong change it in place.
	 */
	private List<Song> songs;
	private AppCompatActivity context;
	/**
	 * Row refreshed after a tap-started playback, alongside the tapped row; this class only reads
	 * it.
	 */
	public int selectedPosition;

	/**
	 * Ids in list order, used as the queue for playAll with an adapter position as the start
	 * index.
	 */
	private long[] songIds;
	private boolean playlistMode;
	private boolean highlighted;
	private int playingPosition = -1;

	private PlaylistDetailActivity detailActivity;
	private long playlistId;

	MediaActionDispatcher songDeleter;

	private static final Uri ALBUM_ART_URI =
			Uri.parse("content://media/external/audio/albumart");

	public SongListAdapter(AppCompatActivity context, List<Song> list,
	                       boolean playlistMode, boolean highlighted) {
		songs = list;
		this.context = context;
		this.playlistMode = playlistMode;
		// Needs songs set first; getSongIds reads the list through getItemCount.
		songIds = getSongIds();
		this.highlighted = highlighted;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSongViewHolder(parent, viewType);
	}

	public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {

		SongViewHolder holder;

		// Playlist screens use their own row layout
		if (playlistMode) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_song_playlist, parent, false);

			holder = new SongViewHolder(v);
		}

		else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_song_fragment, parent, false);

			holder = new SongViewHolder(v);
		}

		return holder;
	}

	/**
	 * Swaps the list and rebuilds songIds together, so a tap's adapter position still indexes the
	 * right id, then rebinds every row.
	 */
	public void updateSongs(List<Song> newSongs) {
		songs = newSongs;
		songIds = getSongIds();
		notifyDataSetChanged();
	}

	/**
	 * One id per row by index: ids 3, 8 and 1 give {3, 8, 1}, so position 1 starts playback at id
	 * 8.
	 */
	public long[] getSongIds() {
		long[] ret = new long[getItemCount()];

		for (int i = 0; i < getItemCount(); i++)
			ret[i] = songs.get(i).id;

		return ret;
	}

	public void setDetailActivity(PlaylistDetailActivity detailActivity) {
		this.detailActivity = detailActivity;
	}

	public void setPlaylistId(long id) {
		this.playlistId = id;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindSong((SongViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return songs != null ? songs.size() : 0;
	}

	public void bindSong(SongViewHolder holder, int position) {

		final Song song = songs.get(position);

		holder.titleText.setText(song.title);
		holder.artistText.setText(song.artist);

		Glide.with(context)
				.load(MediaUtils.getAlbumArtUri(song.albumId).toString())
				.asBitmap()
				.placeholder(R.drawable.ic_logo).into(holder.albumArtView);

		if (MusicPlayer.getCurrentAudioId() == song.id) {
			holder.titleText.setTextColor(context.getResources().getColor(R.color.white));

		} else {
			holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
		}

		// Wires the menu button for this row, using the bind-time position.
		setupPopupMenu(holder, position);
	}

	public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected TextView titleText;
		protected TextView artistText;
		protected ImageView albumArtView;
		protected RelativeLayout itemLayout;
		protected ImageView menuButton;

		/**
		 * Both row layouts must contain these ids; the whole row view, not itemLayout, takes the
		 * tap.
		 */
		public SongViewHolder(View v) {
			super(v);

			this.titleText = (TextView)v.findViewById(R.id.song_title);
			this.artistText = (TextView)v.findViewById(R.id.song_artist);
			this.albumArtView = (ImageView)v.findViewById(R.id.albumArt);
			this.itemLayout = (RelativeLayout)v.findViewById(R.id.song_item);
			this.menuButton = (ImageView)v.findViewById(R.id.popup_menu);

			v.setOnClickListener(this);
		}

		/**
		 * The adapter position is read when the delayed task runs, so it reflects where the row
		 * sits at that moment; it indexes songIds, which must match the list order.
		 */
		@Override
		public void onClick(View v) {

			// Start playback shortly after the tap, then refresh the rows
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MusicPlayer.playAll(context, songIds, SongViewHolder.this.getAdapterPosition(),
							-1, MediaUtils.MediaType.NA, false);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							SongListAdapter.this.notifyItemChanged(selectedPosition);
							SongListAdapter.this.notifyItemChanged(SongViewHolder.this.getAdapterPosition());
							notifyDataSetChanged();
						}
					}, 50);
				}
			}, 100);
		}
	}

	// Letter shown in the fast-scroll bubble; digits are grouped under "#"
	@Override
	public String getSectionName(int position) {
		String section = "";

		if (songs == null || songs.size() == 0)
			return section;

		Character ch = songs.get(position).title.charAt(0);
		
		if (Character.isDigit(ch))
			section = "#";
		else
			section = Character.toString(ch);

		return section;
	}

	public Song getSong(int position) {
		return songs.get(position);
	}

	/**
	 * Changes only the list and sends no notification, so callers must notify the RecyclerView
	 * themselves, as the remove-from-playlist action does right after.
	 */
	public void removeSong(int position) {
		songs.remove(position);
	}

	public void insertSong(int position, Song song) {
		songs.add(position, song);
	}

	/**
	 * Each menu action acts on the position captured at bind time, looked up in the current list
	 * when the item is chosen.
	 */
	private void setupPopupMenu(final SongViewHolder holder, final int position) {
		holder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(context, v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.popup_song_play:

								// Same queue as a row tap, starting at the bound row's position.
								MusicPlayer.playAll(context, songIds,
										position, -1L,
										MediaUtils.MediaType.NA, false);
								break;

							case R.id.popup_song_addto_queue:
								// Queues just this song as a one-element id array.
								long[] ids = new long[1];
								ids[0] = songs.get(position).id;
								MusicPlayer.addToQueue
										(context, ids, -1L,
												MediaUtils.MediaType.NA);
								break;

							case R.id.popup_song_addto_playlist:
								// The song title serves as the dialog fragment's tag.
								AddToPlaylistDialog.createForSong(songs.get(position), context)
										.show(context.getSupportFragmentManager(), songs.get(position).title);
								break;

							case R.id.popup_song_remove_playlist:
								// Removes the song from the stored playlist first, then from this
								// list with a removal notice, then asks the detail screen to
								// refresh; it uses playlistId and detailActivity, which must be
								// set beforehand.
								MediaUtils.removeFromPlaylist(context, songs.get(position).id, playlistId);

								removeSong(position);
								notifyItemRemoved(position);

								detailActivity.refreshList(false);
								break;

							case R.id.popup_song_share:
								MediaUtils.shareTrack(context,
										songs.get(position).id);
								break;

							case R.id.popup_song_delete:
								// Deletion is handed to songDeleter together with this adapter and
								// the title; this branch does not remove the row itself.
								long[] id = new long[1];
								id[0] = songs.get(position).id;
								songDeleter.dispatch(context, id,
										SongListAdapter.this,
										songs.get(position).title);
								break;

							default:
								break;
						}
						return false;
					}
				});

				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_song, popup.getMenu());
				popup.show();

				// Runs after show() and makes the remove-from-playlist item visible only in
				// playlist mode; otherwise the item keeps the visibility given by the menu
				// resource.
				if (playlistMode) {
					popup.getMenu().findItem(R.id.popup_song_remove_playlist)
							.setVisible(true);
				}

			}
		});
	}

	public void setSongDeleter(MediaActionDispatcher songDeleter) {
		this.songDeleter = songDeleter;
	}


}
