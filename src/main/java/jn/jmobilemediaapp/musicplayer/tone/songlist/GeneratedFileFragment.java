/*
 * Lists one kind of generated audio file, trimmed, mixed, merged or recorded as chosen by
 * fileType, with a SongMenuAdapter, or an empty layout when there are none. init sets fileType and
 * the host activity, and onAttach registers this fragment with that activity. onCreateView then
 * fetches the matching list from SongLoader on the UI thread and shows it. The adapter is given
 * this fragment as its SongCallback, whose methods update the empty state or pass a ringtone path
 * to the activity.
 */
package jn.jmobilemediaapp.musicplayer.tone.songlist;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jn.jmobilemediaapp.musicplayer.tone.Activity.GenratedFileActivity;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.adapter.SongMenuAdapter;
import jn.jmobilemediaapp.musicplayer.tone.loader.SongLoader;
import jn.jmobilemediaapp.musicplayer.tone.i.Song;
import jn.jmobilemediaapp.musicplayer.tone.permission.PermissionHelper;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.view.DividerDecoration;

public class GeneratedFileFragment extends Fragment implements SongCallback {

    SongMenuAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Null until a load runs; stays null when permission is missing or fileType matches none of
     * the four names.
     */
    List<Song> files;
    TextView emptyText;
    RelativeLayout emptyLayout;
    GenratedFileActivity activity;
    /**
     * Must be set through init before onCreateView, which calls equals on it.
     */
    String fileType;


    /**
     * Picks the loader by exact, case-sensitive fileType; without permission only the empty layout
     * is shown and files stays null.
     */
    private void loadFiles() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (fileType.equals("Trimmed")) {
                files = SongLoader.getTrimmedFiles(getActivity());
            } else if (fileType.equals("Mixed")) {
                files = SongLoader.getMixedFiles(getActivity());
            } else if (fileType.equals("Merged")) {
                files = SongLoader.getMergedFiles(getActivity());
            } else if (fileType.equals("Recorded")) {
                files = SongLoader.getRecordedFiles(getActivity());
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the empty layout once the files list is empty; nothing here switches back to the list.
     */
    public void onSongsDeleted() {
        if (files.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the file path to pickContactForAudio on the host activity.
     */
    public void onSetRingtone(String path) {
       activity.pickContactForAudio(path);
    }

    /**
     * An empty fileType is ignored, keeping any earlier value.
     */
    public void init(GenratedFileActivity activity, String fileType) {
        this.activity = activity;
        if (!fileType.isEmpty()) this.fileType = fileType;
    }

    /**
     * The cast requires a GenratedFileActivity host and throws ClassCastException otherwise; the
     * activity is then told this is its current fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GenratedFileActivity) activity;
        this.activity.setCurrentFragment(this);
    }

    /**
     * Files are fetched synchronously here, on the UI thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.generatedfile, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.nodatalayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), OrientationHelper.VERTICAL));
        emptyText = (TextView) view.findViewById(R.id.nodatatext);
        // Fetch Songs
        if (MediaUtils.isRuntimePermissionRequired()) {
            // When runtime permission is required, loadFiles also checks it; otherwise the same
            // type switch runs without a check.
            this.loadFiles();
        } else {
            if (fileType.equals("Trimmed")) {
                files = SongLoader.getTrimmedFiles(getActivity());
            } else if (fileType.equals("Mixed")) {
                files = SongLoader.getMixedFiles(getActivity());
            } else if (fileType.equals("Merged")) {
                files = SongLoader.getMergedFiles(getActivity());
            } else if (fileType.equals("Recorded")) {
                files = SongLoader.getRecordedFiles(getActivity());
            }
        }
        // A null list skips this block, so the only visibility change is the one loadFiles makes
        // when permission is missing.
        if (files != null) {
            if (files.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // Registering this fragment as callback lets the adapter reach onSongsDeleted and
                // onSetRingtone.
                adapter = new SongMenuAdapter(getActivity(), files, false, false);
                adapter.setCallback(this);
                recyclerView.setAdapter(adapter);
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Both lifecycle overrides only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
