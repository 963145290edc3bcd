/*
 * Shows songs as rows with title, artist and album art, and hands a tapped row's song and position
 * to the mixer screen through a selection callback. RecyclerView calls onCreateViewHolder to
 * inflate item_song, then onBindViewHolder, which routes to bindSong to fill the row and attach
 * its click listener. The callback comes only from setMixerActivity, so it must be set before any
 * row can be tapped. getSectionName gives the fast-scroll bubble a label taken from each title's
 * first character.
 */
package jn.jmobilemediaapp.musicplayer.tone.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Activity.AudioMixerActivity;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.g.SongSelectionCallback;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.view.FastScrollRecyclerView;

public class AudioMixerAdapter extends RecyclerView.Adapter
		implements FastScrollRecyclerView.SectionedAdapter {

	private List<Song> songs;
	private AppCompatActivity context;
	private boolean flag;
	/**
	 * Song ids in list order, built once by the constructor from the list as it stood then.
	 */
	private long[] songIds;
	private boolean flagE;

	/**
	 * Each adapter's own; the mixer sets it on every adapter it builds.
	 */
	private SongSelectionCallback mixerActivity;

	private int selectedIndex = -1;

	public AudioMixerAdapter(AppCompatActivity context, List<Song> list, boolean flag, boolean flagE) {
		songs = list;
		this.context = context;
		this.flag = flag;
		// getSongIds reads the list through getItemCount, so songs must be assigned before this
		// call; a null list yields an empty array.
		songIds = getSongIds();
		this.flagE = flagE;

	}



	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSongViewHolder(parent, viewType);
	}

	public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_song, parent, false);

		return new SongViewHolder(v);
	}

	/**
	 * Copies each song's id by index, so array positions match adapter positions: songs with ids
	 * 7, 9 and 4 give {7, 9, 4}.
	 */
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
		// A null list counts as zero rows, so the RecyclerView shows nothing instead of failing.
		return songs != null ? songs.size() : 0;
	}

	/**
	 * Takes the mixer activity but stores it as the SongSelectionCallback that row clicks report
	 * to.
	 */
	public void setMixerActivity(AudioMixerActivity mixerActivity) {
		this.mixerActivity = mixerActivity;
	}

	public void bindSong(SongViewHolder holder, final int position) {
		final Song song = songs.get(position);

		holder.titleText.setText(song.title);
		holder.artistText.setText(song.artist);

		Glide.with(context)
				.load(MediaUtils.getAlbumArtUri(song.albumId).toString())
				.asBitmap()
				.placeholder(R.drawable.ic_logo).into(holder.albumArtView);

		// The listener keeps the song and position from this bind; a rebind replaces the listener
		// with fresh values.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mixerActivity.onSongSelected(song, position);
			}
		});

	}

	public class SongViewHolder extends RecyclerView.ViewHolder  {

		protected TextView titleText;
		protected TextView artistText;
		protected ImageView albumArtView;
		protected RelativeLayout itemLayout;

		public SongViewHolder(View v) {
			super(v);

			this.titleText = (TextView)v.findViewById(R.id.song_title);
			this.artistText = (TextView)v.findViewById(R.id.song_artist);
			this.albumArtView = (ImageView)v.findViewById(R.id.albumArt);
			this.itemLayout = (RelativeLayout)v.findViewById(R.id.song_item);

		}
	}

	// Letter shown in the fast-scroll bubble; digits are grouped under "#"
	@Override
	public String getSectionName(int position) {
		String sectionName = "";

		if (songs == null || songs.size() == 0)
			return sectionName;

		// Only the first character counts: "99 Luftballons" gives "#" and "hello" gives "h",
		// because case is kept.
		Character ch = songs.get(position).title.charAt(0);

		if (Character.isDigit(ch))
			sectionName = "#";
		else
			sectionName = Character.toString(ch);
		return sectionName;
	}
}
