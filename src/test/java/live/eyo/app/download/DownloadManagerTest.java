/*
 * Checks the download manager screen against a setup built in @Before through the real UI. Wi-Fi
 * is on and an older package is installed; one download is started and paused from Home's game
 * list; then the manager is opened from the Mine tab's download icon. The fields home, mine and
 * list are set there and shared by each test. mine holds the badge the tests check again, and list
 * is the manager's RecyclerView, which button and header search by visible text. The tests wait on
 * section headers such as 下载中(1), whose titles carry the count of rows in each section, so each
 * header lookup is also a count check.
 */
package live.eyo.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.game.DownloadPathResolver;
import live.game.GameDownloadManager;
import live.game.R;

/** The download manager, opened from the Mine tab's download icon: its sections, edit mode, batch delete and pause. */
public class DownloadManagerTest extends AppTestBase {

    private HomeActivity home;
    private View mine;
    private RecyclerView list;

    /** An older 星海远征 is installed, which Home's check finds; 云端小镇 is downloading, then paused, from Home's list. */
    @Before
    public void openFromMine() {
        // The device helpers come from DownloadTest, so both classes set up network and packages
        // the same way.
        DownloadTest.network(ConnectivityManager.TYPE_WIFI, "WIFI");
        DownloadTest.install("com.example.starsea", 11);
        // The manager fills its lists when it is made: Home's update check at start sends the
        // installed games, and its answer counts 星海远征 before the download starts.
        GameDownloadManager downloads = GameDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // Polls the manager's private database field by reflection, and builds Home only once it
        // is set, keeping the order the comment above depends on.
        waitFor(() -> ReflectionHelpers.getField(downloads, "database") != null);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets Home's start-up requests finish before its list is read.
        awaitRequests();
        ViewPager pager = home.findViewById(R.id.id_vp);
        View games = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        waitFor(() -> DownloadTest.row(games, "云端小镇") != null);
        // The first click starts the download (label 暂停) and the second pauses it (label 继续); each
        // change is waited for because the label updates asynchronously.
        DownloadTest.row(games, "云端小镇").findViewById(R.id.action_button).performClick();
        waitFor(() -> "暂停".contentEquals(((TextView) DownloadTest.row(games, "云端小镇").findViewById(R.id.action_button)).getText()));
        DownloadTest.row(games, "云端小镇").findViewById(R.id.action_button).performClick();
        waitFor(() -> "继续".contentEquals(((TextView) DownloadTest.row(games, "云端小镇").findViewById(R.id.action_button)).getText()));

        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(3).performClick();
        // The tab was clicked as a view, child 3 of the bar's item container, and page 3 of the
        // pager is that tab's fragment.
        mine = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
        TextView badge = mine.findViewById(R.id.txt_swipe_amount);
        waitFor(badge::isShown);
        assertEquals("2", badge.getText().toString()); // the download and the update
        mine.findViewById(R.id.btn_game_home).performClick();
        // The icon's click only queues an intent; the manager is built from that same intent so it
        // gets whatever extras the app put there.
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        list = manager.findViewById(R.id.recycler);
    }

    @Test
    public void editModeSelectsASectionWholeAndDeletesIt() {
        // Each section title carries its count: one paused download and one pending update.
        waitFor(() -> header("下载中(1)") != null && header("待更新(1)") != null);
        assertEquals("继续", button("云端小镇").getText().toString());
        assertEquals("更新", button("星海远征").getText().toString()); // the update check ran on open
        TextView badge = mine.findViewById(R.id.txt_swipe_amount);
        assertEquals("2", badge.getText().toString()); // downloads and updates

        // In edit mode the header shows a checkbox, which the next step waits for before selecting
        // the whole section.
        header("下载中(1)").findViewById(R.id.header_button).performClick(); // 编辑
        waitFor(() -> header("下载中(1)").findViewById(R.id.header_checkbox).isShown());
        header("下载中(1)").findViewById(R.id.header_checkbox).performClick(); // select all
        // In edit mode the header's update_time view becomes the delete action, and its text
        // counts the selected rows: 1 after selecting all.
        waitFor(() -> "删除选中(1)".contentEquals(((TextView) header("下载中(1)").findViewById(R.id.update_time)).getText()));
        header("下载中(1)").findViewById(R.id.update_time).performClick();

        // Deleting reaches past the list: the manager's queue ends up empty and the partial file
        // is removed from disk.
        waitFor(() -> header("下载中(1)") == null && DownloadTest.row(list, "云端小镇") == null);
        assertTrue(GameDownloadManager.getInstance(home).getQueuedGames().isEmpty());
        assertFalse(new File(DownloadPathResolver.getPath(home, "云端小镇g2.apk.part")).exists());
        // The badge drops from 2 to 1, since only the pending update is still counted.
        waitFor(() -> "1".contentEquals(badge.getText()));
    }

    @Test
    public void anUpdateStartedHereIsPausedWithTheOthers() {
        waitFor(() -> button("星海远征") != null);
        button("星海远征").performClick(); // 更新
        // Starting the update moves 星海远征 into 下载中, which now counts 2, and 待更新 disappears with its
        // only row.
        waitFor(() -> header("下载中(2)") != null && "暂停".contentEquals(button("星海远征").getText()));
        assertNull(header("待更新(1)"));
        // Outside edit mode the same update_time view acts as the section's pause-all action.
        TextView pauseAll = header("下载中(2)").findViewById(R.id.update_time);
        assertEquals("全部暂停", pauseAll.getText().toString());
        pauseAll.performClick();
        // Both rows must read 继续: the update started here is paused along with the download
        // already paused in setup.
        waitFor(() -> "继续".contentEquals(button("星海远征").getText()) && "继续".contentEquals(button("云端小镇").getText()));
    }

    @Test
    public void aFinishedDownloadMovesToDownloadedAndOnceInstalledToInstalled() {
        waitFor(() -> button("云端小镇") != null);
        button("云端小镇").performClick(); // 继续
        // A complete file moves the row to 已下载 with 安装, and 下载中 disappears with its last row.
        waitFor(() -> header("已下载(1)") != null && "安装".contentEquals(button("云端小镇").getText()));
        assertNull(header("下载中(1)"));

        // The fake install alone tells the app nothing; the PACKAGE_ADDED broadcast below is what
        // it reacts to, as it would after a real install.
        DownloadTest.install("com.example.cloudtown", 5);
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cloudtown")));
        // At version 5 no update is offered, so the row moves to 已安装 and offers 打开.
        waitFor(() -> header("已安装(1)") != null && "打开".contentEquals(button("云端小镇").getText()));
        assertNull(header("已下载(1)"));
    }

    /**
     * Null while the row is not laid out, which lets callers wait for it to appear.
     */
    private TextView button(String name) {
        View row = DownloadTest.row(list, name);
        return row == null ? null : row.findViewById(R.id.action_button);
    }

    /** The section header in the list that shows this title, or null. */
    private View header(String title) {
        // Only attached children are searched, so a header scrolled out of view reads as null, the
        // same as a missing one.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.download_num);
            // contentEquals compares the CharSequence directly, so styled text still matches.
            if (count != null && title.contentEquals(count.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
