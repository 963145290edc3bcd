package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hoststubs.Host;
import jn.jmobilemediaapp.musicplayer.tone.Jobs;
import jn.jmobilemediaapp.musicplayer.tone.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DashBoard dashBoard;

    private long addSong(String title, String artist, String album) throws Exception {
        File file = Host.makeTone(new File(folder.getRoot(), title + ".mp3"), 1);
        return Host.addSong(dashBoard, file, title, artist, album);
    }

    private PlayerActivity openLibrary() throws Exception {
        dashBoard.findViewById(R.id.player_layout).performClick();
        PlayerActivity player = Jobs.next(dashBoard, PlayerActivity.class);
        Jobs.await(() -> !((TextView) player.findViewById(R.id.title)).getText().toString()
                .equals(player.getString(R.string.music_library)));
        return player;
    }

    /** The texts of each row of the tab's list (its first two text views), or "empty". */
    static List<String> rows(PlayerActivity player, int tab) throws Exception {
        ViewPager pager = (ViewPager) player.findViewById(R.id.viewpager);
        View page = ((PlayerActivity.PagerAdapter) pager.getAdapter()).getItem(tab).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        if (page.findViewById(R.id.nodatalayout).getVisibility() == View.VISIBLE) {
            rows.add("empty");
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void libraryOpensWithFourFilledTabsAndThePlaylistButtonOnPlaylistsOnly() throws Exception {
        dashBoard = Jobs.start();
        addSong("Beta", "Zed", "Second");
        addSong("Alpha", "Amy", "First");
        addSong("Gamma", "Amy", "First");
        PlayerActivity player = openLibrary();

        assertEquals("Music Library (3)", ((TextView) player.findViewById(R.id.title)).getText().toString());
        TabLayout tabs = (TabLayout) player.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals("[Songs, Albums, Artists, Playlists]", titles.toString());
        Jobs.await(() -> {
            try {
                return rows(player, 3).size() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[Alpha / Amy, Beta / Zed, Gamma / Amy]", rows(player, 0).toString());
        assertEquals("[First / 2 songs, Second / 1 songs]", rows(player, 1).toString());
        assertEquals("[Amy / 1 albums | 2 songs, Zed / 1 albums | 1 songs]", rows(player, 2).toString());
        assertEquals("[Last added / 3 songs]", rows(player, 3).toString());

        View button = player.findViewById(R.id.playlist);
        ViewPager pager = (ViewPager) player.findViewById(R.id.viewpager);
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
    }
}
