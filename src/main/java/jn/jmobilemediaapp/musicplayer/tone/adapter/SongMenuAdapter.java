/*
 * Lists songs with a per-row bottom-sheet menu for share, set as ringtone, make default ringtone
 * and delete. Tapping a row plays the whole list from that row. The menu button opens the sheet
 * through showSongMenu. Set-as-ringtone is passed to the SongCallback, while default-ringtone is
 * applied here through RingtoneManager. Delete dismisses the sheet and opens the static
 * showDeleteDialog, which deletes the track, removes the row and, for this adapter, tells the
 * callback. The context must be an Activity, because the sheet inflates its layout and launches
 * settings through an Activity cast, and the list must be an ArrayList for the delete path.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.songlist.SongCallback;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

public class SongMenuAdapter extends RecyclerView.Adapter {

	/**
	 * Must be an ArrayList at runtime, because the delete action casts it before passing it to
	 * showDeleteDialog.
	 */
	private List<Song> songs;
	private Context context;
	public int selectedPosition;

	private long[] songIds;
	private boolean playlistMode;
	private int unusedIndex = -1;
	/**
	 * Album art loaded each time the menu opens; if loading throws, it keeps the value from the
	 * previous menu.
	 */
	Bitmap albumArt;

	private boolean highlighted;


	/**
	 * The screen showing this list; setCallback must run before the ringtone or delete actions
	 * are used.
	 */
	SongCallback songCallback;


	public SongMenuAdapter(Context context, List<Song> list,
						   boolean playlistMode, boolean highlighted) {
		songs = list;
		this.context = context;
		this.playlistMode = playlistMode;
		// Cached once here; the row-tap handler rebuilds ids instead of reading this array.
		songIds = getSongIds();
		this.highlighted = highlighted;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSongViewHolder(parent, viewType);
	}

	public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {

		SongViewHolder holder;


		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_song_fragment, parent, false);

		holder = new SongViewHolder(v);


		return holder;
	}

	public long[] getSongIds() {
		long[] ret = new long[getItemCount()];

		for (int i = 0; i < getItemCount(); i++)
			ret[i] = songs.get(i).id;

		return ret;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindSong((SongViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return songs != null ? songs.size() : 0;
	}

	public void bindSong(SongViewHolder holder, final int position) {

		final Song song = songs.get(position);


		holder.titleText.setText(song.title);
		holder.artistText.setText(song.artist);

		if (MusicPlayer.getCurrentAudioId() == song.id) {
			holder.titleText.setTextColor(context.getResources().getColor(R.color.white));

		} else {
			holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
		}


		Glide.with(context)
				.load(MediaUtils.getAlbumArtUri(song.albumId).toString())
				.asBitmap()
				.placeholder(R.drawable.ic_logo).into(holder.albumArtView);


		// The sheet is built for the song and position from this bind.
		holder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				showSongMenu(song, position);
			}
		});
	}


	public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected TextView titleText;
		protected TextView artistText;
		protected ImageView albumArtView;
		protected ImageView menuButton;

		public SongViewHolder(View songItem) {
			super(songItem);

			this.titleText = (TextView) songItem.findViewById(R.id.song_title);
			this.artistText = (TextView) songItem.findViewById(R.id.song_artist);
			this.albumArtView = (ImageView) songItem.findViewById(R.id.albumArt);
			this.menuButton = (ImageView) songItem.findViewById(R.id.popup_menu);

			songItem.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {

			// Start playback shortly after the tap, then refresh the rows
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Ids are rebuilt from the current list at play time, so rows removed by the
					// delete dialog do not shift the start index onto the wrong song.
					MusicPlayer.playAll(context, getSongIds(), SongViewHolder.this.getAdapterPosition(),
							-1, MediaUtils.MediaType.NA, false);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							SongMenuAdapter.this.notifyItemChanged(selectedPosition);
							SongMenuAdapter.this.notifyItemChanged(SongViewHolder.this.getAdapterPosition());
							notifyDataSetChanged();
						}
					}, 50);
				}
			}, 100);
		}
	}


	//Song Item Delete Dialog
	public static void showDeleteDialog(final Context context, final ArrayList<Song> songArrayList, String title, final long[] ids, final RecyclerView.Adapter adapter, final int position) {
		// A full-width dialog in the NewDialog style that asks for confirmation before anything is
		// deleted.
		final Dialog dialog = new Dialog(context, R.style.NewDialog);
		dialog.setContentView(R.layout.delete_dialog_file);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		final TextView ok = (TextView) dialog.findViewById(R.id.ok);
		final TextView delete_txt = (TextView) dialog.findViewById(R.id.delete_txt);

		// The prompt joins the delete_song string, the title and " ?", e.g. "<delete_song> My Song
		// ?".
		delete_txt.setText(context.getString(R.string.delete_song)+" "+ title+" ?");
		dialog.show();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Order matters: the track is deleted through MediaUtils, then the list entry at
				// position is removed, then the adapter is notified. The range change rebinds the
				// following rows so their click listeners pick up new positions; e.g. removing
				// position 1 from five songs leaves four and rebinds from 1 on.
				MediaUtils.deleteTracks(context, ids);
				songArrayList.remove(position);
				adapter.notifyItemRemoved(position);
				adapter.notifyItemRangeChanged(position, songArrayList.size());
				// Only a SongMenuAdapter's list has a screen to tell (its own songCallback).
				if (adapter instanceof SongMenuAdapter) ((SongMenuAdapter) adapter).songCallback.onSongsDeleted();
				dialog.dismiss();
			}
		});
	}

	public void setCallback(SongCallback callback) {
		this.songCallback = callback;
	}

	private void showSongMenu(final Song song, final int position) {


		// Content URI for the volume holding the song's file.
		final Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.path);

		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
		// Casts the context to Activity to get a layout inflater for the sheet's content.
		bottomSheetDialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.bottomsheetforsave, null));

		try {
			// Reads the album art through the content resolver; a missing or unreadable image
			// raises IOException, which is only logged.
			albumArt = MediaStore.Images.Media.getBitmap(context.getContentResolver(), MediaUtils.getAlbumArtUri(song.albumId));
		} catch (IOException e) {
			e.printStackTrace();
		}

		TextView SongNametextView = (TextView) bottomSheetDialog.findViewById(R.id.SongNameTextView);
		TextView SongSharetextView = (TextView) bottomSheetDialog.findViewById(R.id.ShareTextView);
		TextView SongDeletetextView = (TextView) bottomSheetDialog.findViewById(R.id.DeleteTextView);
		TextView setAsRingtone = (TextView) bottomSheetDialog.findViewById(R.id.setasrington);
		TextView defaultRingtone = (TextView) bottomSheetDialog.findViewById(R.id.makeasdefault);


		SongNametextView.setText(song.title);

		SongSharetextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				MediaUtils.shareTrack(context,
						song.id);
			}
		});
		/*RingTone Work*/

		setAsRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = song.path;

				final Uri ringTone = MediaStore.Audio.Media.getContentUriForPath(path);

				// Setting the ringtone is left to the screen's callback, which receives the file
				// path; songCallback must be set first.
				songCallback.onSetRingtone(path);


				bottomSheetDialog.dismiss();
			}
		});

		defaultRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = song.path;

				// From Android M on, changing the default ringtone needs the write-settings permission
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Without the permission, the branch below opens the system screen to grant it
					// and sets nothing, so the user must choose the action again afterwards.
					if (Settings.System.canWrite(context)) {
						Log.i(Myapplication.TAG, "the absolute path of the file is :" + path);

						Uri mUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);

						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, mUri);
						Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A "package:" URI points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						((Activity) context).startActivity(intent);
					}
				} else {
					Log.i(Myapplication.TAG, "the absolute path of the file is :" + path);

					Uri mUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);

					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, mUri);
					Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
				}


				bottomSheetDialog.dismiss();
			}
		});

		SongDeletetextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The sheet closes before the confirmation dialog opens, so the two are never
				// shown together.
				bottomSheetDialog.dismiss();
				long[] ids = new long[1];
				ids[0] = songs.get(position).id;

				// Passes this adapter, so the dialog can notify it and reach songCallback after
				// deleting.
				showDeleteDialog(context, (ArrayList<Song>) songs, songs.get(position).title, ids, SongMenuAdapter.this, position);

			}
		});


		bottomSheetDialog.show();

	}

}
