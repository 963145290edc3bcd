/*
 * Lists one playlist's songs, loaded from PlaylistRepository by the id given in the intent, with
 * the title text and colour set by the caller. The same song list is handed to SongListAdapter,
 * which is told the playlist id and this activity. Every later change goes through refreshList,
 * which pushes the list to the adapter, swaps between the list and the empty layout, and marks the
 * result OK.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongListAdapter;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.loader.PlaylistRepository;
import jn.jmobilemediaapp.musicplayer.tone.songlist.SongDeleter;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

/**
 * A playlist's songs (extras "playlist_id", "playlist_name" and the title colour
 * "foreground_color", from PlaylistListFragment). Rows play the playlist from that row and can be
 * removed from it; any change sets RESULT_OK so the playlists tab reloads.
 */
public class PlaylistDetailActivity extends BaseActivity {

    private long playlistId;
    private List<Song> songs;
    private SongListAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        // The id is -1 when the extra is missing.
        playlistId = getIntent().getLongExtra("playlist_id", -1);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("playlist_name"));
        // Without a colour extra the title keeps its current colour.
        title.setTextColor(getIntent().getIntExtra("foreground_color", title.getCurrentTextColor()));
        emptyLayout = findViewById(R.id.nodatalayout);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));

        // The songs are read once here; the adapter then shares this list.
        songs = PlaylistRepository.getPlaylistSongs(this, playlistId);
        adapter = new SongListAdapter(this, songs, true, false);
        adapter.setDetailActivity(this);
        adapter.setPlaylistId(playlistId);
        // After a song is deleted through the adapter, the playlist is read again from the media
        // store.
        adapter.setSongDeleter(new SongDeleter(new Runnable() {
            @Override
            public void run() {
                refreshList(true);
            }
        }));
        recyclerView.setAdapter(adapter);
        showEmptyState();
    }

    /**
     * After a change to the playlist: reload reads its songs again from the media store; without
     * it the adapter's own list (a row already taken out) is kept and its play order rebuilt.
     */
    public void refreshList(boolean reload) {
        if (reload) {
            songs = PlaylistRepository.getPlaylistSongs(this, playlistId);
        }
        adapter.updateSongs(songs);
        showEmptyState();
        // The result is set on every change, so the caller reloads its playlists whenever this
        // screen edited anything.
        setResult(RESULT_OK);
    }

    private void showEmptyState() {
        // The empty layout and the list are always opposite: exactly one of them is visible.
        emptyLayout.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(songs.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
