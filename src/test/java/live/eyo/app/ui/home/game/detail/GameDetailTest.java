/*
 * Checks the game detail page, the preview page and the screenshot viewer under Robolectric, and
 * provides helpers that the other detail tests import. openDetail builds the detail page from a
 * GameInfo put in DataCache, the way game rows pass it, and waits until the game's name shows.
 * homeRow reaches a game through a row of Home's Game tab instead. Screens started by taps are
 * read from the shadows' records of started activities. Between repeated taps the tests reset
 * ClickThrottle or sleep, since a tap within a second of the last is dropped.
 */
package live.eyo.app.ui.home.game.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.jude.rollviewpager.RollPagerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.game.GameRankPagerActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.mine.MyGamesActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.GameFragment;
import live.game.R;

/** The game detail page (#9), the preview page (#10), the image viewer (#11), follows and the QQ group (#12). */
public class GameDetailTest extends AppTestBase {

    /** Opens the detail page as a game row does: the game through DataCache, then the intent. */
    static GameDetailActivity openDetail(String gameId) {
        // Only the id and an empty screenshot JSON array are set; the page loads the rest by the
        // id.
        GameInfo game = new GameInfo();
        game.gameId = gameId;
        game.screenshot = "[]";
        DataCache.getInstance().put("DetailGameInfo", game);
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class).setup().get();
        // Waiting for nameText to fill means the detail request has been answered before callers
        // inspect the page.
        waitFor(() -> ((TextView) detail.findViewById(R.id.nameText)).length() > 0);
        return detail;
    }

    /** The text view under view that shows this text, while it is shown; or null. */
    static TextView find(View view, String text) {
        TextView found = textView(view, text);
        // isShown is required so that text inside hidden tabs or views does not count as a match.
        return found != null && found.isShown() ? found : null;
    }

    /** The list row that holds view. */
    static View rowOf(View view) {
        // Climbs parents until the parent is the RecyclerView, giving the row that holds view.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The row of the Game tab's feed showing this text, scrolling the feed down to it. */
    static View homeRow(HomeActivity home, String text) {
        // Item 0 of Home's pager is the Game tab's fragment.
        GameFragment feed = (GameFragment) ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.id_vp)).getAdapter()).getItem(0);
        waitFor(() -> feed.recycler.getChildCount() > 1);
        View[] row = new View[1];
        waitFor(() -> {
            row[0] = find(feed.recycler, text);
            if (row[0] == null) {
                // Each miss scrolls the feed down 300 pixels so later rows get bound.
                feed.recycler.scrollBy(0, 300);
            }
            return row[0] != null;
        });
        return rowOf(row[0]);
    }

    /** The activity a tap on view started, by class name. */
    private static String tapped(android.app.Activity activity, View view) {
        ClickThrottle.resetClickTime(); // a tap within a second of the last one is ignored
        view.performClick();
        // Idling the main looper runs whatever the click posted before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // This reads the activity's own shadow, unlike the application-level reads elsewhere.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static View firstRow(View root, int recyclerId) {
        RecyclerView list = root.findViewById(recyclerId);
        // Returns the first bound row once the list holds one.
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void aHomeRowOpensTheDetailWithItsHeaderTabsAndRows() {
        registerAndLogIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        homeRow(home, "云端小镇").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), opened.getComponent().getClassName());

        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, opened).setup().get();
        View root = detail.getWindow().getDecorView();
        // The 详情 tab, filled from the stand-in's /app/gameEyo/game.
        waitFor(() -> find(root, "种田、经营、交友，打造独一无二的云端小镇。") != null);
        assertEquals("云端小镇", text(root, R.id.nameText));
        assertTrue(text(root, R.id.sizeText).endsWith(" | 在云上建造你的小镇"));
        // A game with no discount keeps discountText gone, and its discount rank shows a
        // placeholder instead of a number.
        assertEquals(View.GONE, root.findViewById(R.id.discountText).getVisibility());
        ViewGroup tags = root.findViewById(R.id.tagContainer);
        assertEquals("休闲", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("放置", ((TextView) tags.getChildAt(1)).getText().toString());
        assertEquals("#4", text(root, R.id.downloadRankText));
        assertEquals("#2", text(root, R.id.playRankText));
        assertEquals("无", text(root, R.id.discountRankText));
        assertEquals("下载", text(root, R.id.action_button));

        // Tab badges: no reviews yet, one strategy guide, one gift pack.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tabLayout)).getChildAt(0);
        // Once child 3's badge shows, the counts have loaded; a count of zero hides the badge
        // rather than showing 0.
        waitFor(() -> tabStrip.getChildAt(3).findViewById(R.id.countText).isShown());
        assertEquals(View.GONE, tabStrip.getChildAt(1).findViewById(R.id.countText).getVisibility());
        assertEquals("1", text(tabStrip.getChildAt(2), R.id.countText));
        assertEquals("1", text(tabStrip.getChildAt(3), R.id.countText));

        // The rows of the 详情 tab, each reaching its screen.
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.screenshot_layout)).getChildCount());
        assertEquals("晴空", text(root, R.id.service1_name));
        // Tapping the second screenshot stores its index, 1, in DataCache for the viewer.
        assertEquals(ScreenShotsActivity.class.getName(), tapped(detail, ((ViewGroup) root.findViewById(R.id.screenshot_layout)).getChildAt(1)));
        assertEquals(1, DataCache.getInstance().get("screenShotPosition"));
        // Each tapped call consumes one started intent, so the rows are checked one at a time.
        assertEquals(InformationDetailActivity.class.getName(), tapped(detail, firstRow(root, R.id.inform_recycler)));
        assertEquals(PostVideoDetailActivity.class.getName(), tapped(detail, firstRow(root, R.id.video_recycler)));
        assertEquals(GoodsDetailActivity.class.getName(), tapped(detail, firstRow(root, R.id.goods_recycler)));
        assertEquals(PersonalPageActivity.class.getName(), tapped(detail, firstRow(root, R.id.play_recycler)));
        assertEquals(GameDetailActivity.class.getName(), tapped(detail, firstRow(root, R.id.related_recycler)));
        assertEquals(GameRankPagerActivity.class.getName(), tapped(detail, root.findViewById(R.id.playRankLayout)));
    }

    /** Taps the confirm button of the dialog shown last. */
    static void confirm() {
        // Both the login prompt and the unfollow prompt use this OK button id.
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
    }

    @Test
    public void moreThanTwoServersShowTheFirstTwoAndAListOfAll() {
        GameDetailActivity detail = openDetail("g1");
        View more = detail.findViewById(R.id.service_more);
        // service_more shows only when there are more than two servers; g1 has three, as the
        // popup's count confirms.
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals("十一区 深空", text(detail.getWindow().getDecorView(), R.id.service1_name));
        assertEquals("十二区 回响", text(detail.getWindow().getDecorView(), R.id.service2_name));
        more.performClick();
        // The full server list opens in a PopupWindow, read from the application's shadow.
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(list.isShowing());
        assertEquals(3, ((RecyclerView) list.getContentView().findViewById(R.id.rv_content)).getAdapter().getItemCount());
    }

    @Test
    public void followingAGameTogglesItsIconAndReloadsTheFollowList() {
        registerAndLogIn();
        // My Games is built first and kept, so its list can be watched reloading after the follow.
        MyGamesActivity myGames = Robolectric.buildActivity(MyGamesActivity.class).setup().get();
        View followList = myGames.getWindow().getDecorView();
        waitFor(() -> find(followList, "您还没有关注任何游戏哦~") != null);

        GameDetailActivity detail = openDetail("g1");
        ImageView icon = detail.findViewById(R.id.followIcon);
        // The follow state is read from the resource the icon's drawable was created from.
        assertEquals(R.mipmap.down_head_btn, shadowOf(icon.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.followButton).performClick();
        // Waiting for the toast means the follow answer has arrived before the icon is checked.
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.down_head_btn_cz, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // "refreshData" reloads the follow list, which now shows the game.
        waitFor(() -> find(followList, "星海远征") != null);

        // Unfollowing asks first; the server then drops the follow, as the list shows.
        detail.findViewById(R.id.followButton).performClick();
        confirm();
        waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.down_head_btn, shadowOf(icon.getDrawable()).getCreatedFromResId());
        waitFor(() -> find(followList, "您还没有关注任何游戏哦~") != null);
    }

    @Test
    public void followingLoggedOutAsksToLogIn() {
        GameDetailActivity detail = openDetail("g1");
        detail.findViewById(R.id.followButton).performClick();
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theQqIconOpensTheGroupOrSaysQqIsMissing() throws InterruptedException {
        GameDetailActivity detail = openDetail("g1");
        View qq = detail.findViewById(R.id.qqIcon);
        assertTrue(qq.isShown());
        qq.performClick();
        Intent join = shadowOf(detail).getNextStartedActivity();
        // The join intent carries a URI whose query ends with the group key URL-encoded, so its
        // equals sign appears as %3D.
        assertTrue(join.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        assertTrue(join.getDataString().endsWith("k%3Dk-starsea-1"));

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents no
        // registered activity handles, so the second tap takes the not-installed branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Thread.sleep(1100); // taps within a second are dropped
        qq.performClick();
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        // A game without a group shows no QQ icon.
        assertFalse(openDetail("g2").findViewById(R.id.qqIcon).isShown());
    }

    @Test
    public void aScreenshotOpensTheViewerAtItThatSwipesAndGoesBack() {
        GameDetailActivity detail = openDetail("g1");
        ViewGroup strip = detail.findViewById(R.id.screenshot_layout);
        // g1 has three screenshots, and the strip waits until all three views exist.
        waitFor(() -> strip.getChildCount() == 3);
        strip.getChildAt(1).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ScreenShotsActivity.class.getName(), opened.getComponent().getClassName());

        ScreenShotsActivity viewer = Robolectric.buildActivity(ScreenShotsActivity.class, opened).setup().get();
        // RollPagerView wraps a ViewPager; the viewer opens at index 1, the screenshot that was
        // tapped.
        ViewPager pages = ((RollPagerView) viewer.findViewById(R.id.activity_screen_shots_pager)).getViewPager();
        assertEquals(1, pages.getCurrentItem());
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        assertEquals(2, pages.getCurrentItem());
        // A tap on the picture goes back.
        PhotoView shown = (PhotoView) ((ViewGroup) viewer.getShareElementInfos()[0].getView()).getChildAt(0);
        shown.performClick();
        // isFinishing shows that the tap finished the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPreviewRowOpensTheComingGameWithItsLaunchDate() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        homeRow(home, "深海迷航").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewGameDetailActivity.class.getName(), opened.getComponent().getClassName());

        PreviewGameDetailActivity preview = Robolectric.buildActivity(PreviewGameDetailActivity.class, opened).setup().get();
        View root = preview.getWindow().getDecorView();
        // The detail list binds through BaseGameDetailHolder as the detail page's does.
        waitFor(() -> find(root, "即将上线的深海探索冒险。") != null);
        // 14 * 24 * 3600 * 1000L is fourteen days in milliseconds; the expected text is that day
        // formatted as month and day, prefixed by the page's estimate word.
        String launch = new SimpleDateFormat("MM月dd日").format(new Date(System.currentTimeMillis() + 14 * 24 * 3600 * 1000L));
        assertTrue(text(root, R.id.game_detail_upload_time).startsWith("预计" + launch));
        assertEquals("动作", ((TextView) ((ViewGroup) root.findViewById(R.id.game_detail_tag_container)).getChildAt(0)).getText().toString());
        assertTrue(root.findViewById(R.id.game_detail_qq).isShown());
        TextView action = root.findViewById(R.id.action_button);
        assertEquals("敬请期待", action.getText().toString());
        // A coming game's action button is disabled and shows its waiting text.
        assertFalse(action.isEnabled());
    }
}
