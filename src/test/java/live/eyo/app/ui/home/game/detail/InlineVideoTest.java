/*
 * Checks inline video players in three places: a home game row, the game detail banner and an
 * article list row. network sets the connection type before each screen is built, and play
 * advances the main looper's clock so delayed autoplay gets to run. The helpers read a player's
 * controller for its labels and its full-screen button. The tests then assert playback through
 * isPlaying and isFullScreen after taps, a tab switch, a back press and a lifecycle pause.
 */
package live.eyo.app.ui.home.game.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.game.R;
import live.game.SharedPrefs;

/** Videos inside pages: a home game row, the game page's banner and an article row, driven through VideoPlayerManager. */
public class InlineVideoTest extends AppTestBase {

    private static void play(long ms) {
        // Runs every main-looper task due within the next ms milliseconds of fake time, so
        // play(1000) lets anything posted with up to a one-second delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static NiceVideoPlayer player(View row, int id) {
        NiceVideoPlayer player = row.findViewById(id);
        // Fails early if the player is not on screen, so the play assertions below always concern
        // a visible player.
        assertTrue(player.isShown());
        return player;
    }

    /** Whether the player's controller shows this text (its data cost, its length). */
    private static boolean shows(NiceVideoPlayer player, String text) {
        View label = textView(player.getController(), text);
        // textView may give null when no view carries the text; a label that exists but is hidden
        // also counts as not shown.
        return label != null && label.isShown();
    }

    private static void fullScreen(NiceVideoPlayer player) {
        ArrayList<View> buttons = new ArrayList<>();
        // The full-screen button is matched by its content description rather than its text, and
        // get(0) throws if the controller has no such view.
        player.getController().findViewsWithText(buttons, "全屏", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
    }

    @Test
    public void aHomeRowsVideoWarnsOfItsDataOnMobilePlaysOnATapAndStopsOnATabSwitch() {
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NiceVideoPlayer player = player(GameDetailTest.homeRow(home, "铁骑三国"), R.id.video_player);
        // On mobile data the idle player shows both the data cost and the video's length before
        // any playback.
        assertTrue(shows(player, "播放将消耗20.0 M流量"));
        assertTrue(shows(player, "01:35"));

        player.getController().performClick();
        assertTrue(player.isPlaying());
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(1).performClick();
        assertFalse(player.isPlaying());
        assertTrue(shows(player, "01:35"));
    }

    @Test
    public void theGameBannerPlaysByItselfOnWifiOnlyWithTheAutoplaySettingOn() {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        NiceVideoPlayer onWifi = player(GameDetailTest.openDetail("g3").getWindow().getDecorView(), R.id.banner_video);
        play(1000);
        assertTrue(onWifi.isPlaying());
        // With the autoplay setting off, the banner waits for a tap, on Wi-Fi too.
        SharedPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("switchPlayVideo", false);
        NiceVideoPlayer settingOff = player(GameDetailTest.openDetail("g3").getWindow().getDecorView(), R.id.banner_video);
        play(1000);
        assertFalse(settingOff.isPlaying());
        SharedPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("switchPlayVideo", true);

        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        NiceVideoPlayer onMobile = player(GameDetailTest.openDetail("g3").getWindow().getDecorView(), R.id.banner_video);
        play(1000);
        // On mobile data the banner does not autoplay even with the setting on, and shows the data
        // warning instead; the Wi-Fi player never showed it.
        assertFalse(onMobile.isPlaying());
        assertTrue(shows(onMobile, "播放将消耗20.0 M流量"));
        assertFalse(shows(onWifi, "播放将消耗20.0 M流量"));
    }

    @Test
    public void anArticleRowsVideoPlaysFullScreenWhichBackLeavesFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameInformationListActivity.class)
                .putExtra("gameName", "星海远征").putExtra("gameId", "g1");
        ActivityController<GameInformationListActivity> controller = Robolectric.buildActivity(GameInformationListActivity.class, intent).setup();
        GameInformationListActivity articles = controller.get();
        View screen = articles.getWindow().getDecorView();
        waitFor(() -> GameDetailTest.find(screen, "星海远征 新赛季宣传片") != null);
        View row = GameDetailTest.find(screen, "星海远征 新赛季宣传片");
        // Climbs from the title text to the view whose parent is the RecyclerView, which is the
        // whole article row holding its player.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        NiceVideoPlayer player = player(row, R.id.video_player);
        player.getController().performClick();
        assertTrue(player.isPlaying());

        fullScreen(player);
        assertTrue(player.isFullScreen());
        // The first back press only leaves full screen: the screen stays open and the video keeps
        // playing.
        articles.onBackPressed();
        assertFalse(player.isFullScreen());
        assertFalse(articles.isFinishing());
        assertTrue(player.isPlaying());

        // Pausing the screen through its controller must stop the video.
        controller.pause();
        assertFalse(player.isPlaying());
    }
}
