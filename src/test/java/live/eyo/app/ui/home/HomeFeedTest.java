/*
 * Builds HomeActivity and works with the first page of its ViewPager, the GameFragment, whose
 * recycler holds the banners, the notice flipper, the entry icons and the game sections.
 * openGameTab waits until the 最新游戏 header shows, and taps are then checked through next(), which
 * skips started intents that have no component. State shared between steps is the home field and
 * DataCache, where each tap leaves the item that the next screen reads. One test loads the feed
 * once, points api.baseUrl at an unreachable address to check the cached feed, and restores the
 * property in finally.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jude.rollviewpager.RollPagerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.customview.CustomWebView;
import live.eyo.app.ui.home.game.GameRankPagerActivity;
import live.eyo.app.ui.home.game.GameTagListActivity;
import live.eyo.app.ui.home.game.NewGameActivity;
import live.eyo.app.ui.home.game.TopicListActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.RegisterActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;
import live.game.BaseRollPagerAdapter;
import live.game.DataCache;
import live.game.GameFragment;
import live.game.GameTagFragment;
import live.game.R;

/** The Game tab's feed: paging, banners and notices and where they lead, the entries, the cached last feed; and the H5 pages. */
public class HomeFeedTest extends AppTestBase {

    /**
     * Set by openGameTab, or directly in a test, before page, next or nextScreen read it.
     */
    private HomeActivity home;

    private Fragment page(int index) {
        ViewPager pager = home.findViewById(R.id.id_vp);
        // The adapter is asked for the fragment at this position: 0 is the Game tab and 2 the tab
        // used for the trade notice.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private GameFragment openGameTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GameFragment game = (GameFragment) page(0);
        // The section header showing means the first page of the feed has loaded into the
        // recycler.
        waitFor(() -> textView(game.recycler, "最新游戏") != null);
        return game;
    }

    private Intent next() {
        Intent intent;
        // Intents with no component, such as implicit ones, are dropped; the loop returns null
        // once the queue is empty.
        do {
            intent = shadowOf(home).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private String nextScreen() {
        Intent intent = next();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void pullingRefreshesAndScrollingLoadsTheNextPage() throws Exception {
        GameFragment game = openGameTab();
        waitFor(() -> !game.refreshLayout.isRefreshing());
        // With the default page size the whole feed is one page, so this count is the total that
        // paging must rebuild.
        int all = game.recycler.getAdapter().getItemCount(); // all the recommended games on one page
        // Page size 4 splits that total so a refresh shows only the first part.
        game.pageSize = 4;

        pullDown(game.refreshLayout);
        waitFor(() -> game.recycler.getAdapter().getItemCount() < all && !game.refreshLayout.isRefreshing());
        assertTrue(game.recycler.isCanLoadMore());

        // Scrolling to the last row triggers load-more, and two seconds of looper time let it run.
        game.recycler.smoothScrollToPosition(game.recycler.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> game.recycler.getAdapter().getItemCount() == all);
        assertFalse(game.recycler.isCanLoadMore()); // the stand-in had no third page
    }

    @Test
    public void bannersTurnAndTheyAndTheNoticesLeadToTheirScreens() throws Exception {
        UserInfo user = registerAndLogIn();
        GameFragment game = openGameTab();
        RollPagerView banners = game.recycler.findViewById(R.id.rollpagerview);
        ViewPager bannerPager = banners.getViewPager();
        assertEquals(0, bannerPager.getCurrentItem());
        // Three seconds of idle main-looper time let the banner's auto-play turn exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, bannerPager.getCurrentItem());

        BaseRollPagerAdapter bannerPages = (BaseRollPagerAdapter) bannerPager.getAdapter();
        // Clicking page 0's view through the adapter avoids depending on which page auto-play is
        // currently showing.
        bannerPages.getViewAt(0).performClick(); // a game banner
        assertEquals(GameDetailActivity.class.getName(), nextScreen());
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        // Sleeping 1100 ms clears the one-second window with 100 ms to spare.
        Thread.sleep(1100); // banner taps within a second are ignored
        bannerPages.getViewAt(1).performClick(); // a web page banner
        Intent page = next();
        assertEquals(ShowH5Activity.class.getName(), page.getComponent().getClassName());
        // The logged-in user's uid is appended as userId, so the expected url depends on
        // registerAndLogIn above.
        String url = server.baseUrl() + "/files/page/event.html?userId=" + user.uid;
        assertEquals(url, page.getStringExtra("url"));
        ShowH5Activity h5 = Robolectric.buildActivity(ShowH5Activity.class, page).setup().get();
        assertNotNull(textView(h5.findViewById(R.id.title_layout), "周末福利活动"));
        // The web view must load the very url the intent carried.
        assertEquals(url, shadowOf((CustomWebView) h5.findViewById(R.id.web_view)).getLastLoadedUrl());

        View flipper = game.recycler.findViewById(R.id.notice_flipper);
        // Each notice type leads to its own screen, or leaves its item in DataCache, as the
        // assertions after each tap check.
        clickNotice(flipper, "铁骑三国 3.0 版本更新上线"); // a game
        assertEquals(GameDetailActivity.class.getName(), nextScreen());
        assertEquals("g3", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        clickNotice(flipper, "平台服务条款更新说明"); // a web page
        page = next();
        assertEquals(ShowH5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/files/page/notice.html?userId=" + user.uid, page.getStringExtra("url"));
        assertEquals("平台服务条款更新说明", page.getStringExtra("title"));
        clickNotice(flipper, "新赛季舰队搭配推荐"); // an article
        assertEquals(InformationDetailActivity.class.getName(), nextScreen());
        assertEquals("i1", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);
        clickNotice(flipper, "星海远征 新赛季宣传片"); // a video article
        assertEquals(InformationVideoDetailActivity.class.getName(), nextScreen());
        assertEquals("i2", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);
        clickNotice(flipper, "星海远征 高级账号正在出售"); // goods
        assertEquals(GoodsDetailActivity.class.getName(), nextScreen());
        assertEquals("gd1", ((GoodsInfo) DataCache.getInstance().get("goodsInfo")).goodsId);
    }

    /** Taps the notice with this text on the flipping board. */
    private static void clickNotice(View flipper, String content) {
        android.view.ViewGroup board = (android.view.ViewGroup) flipper;
        // Each direct child of the flipper is searched, so a notice that has not flipped into view
        // yet can still be found and clicked.
        for (int i = 0; i < board.getChildCount(); i++) {
            if (textView(board.getChildAt(i), content) != null) {
                board.getChildAt(i).performClick();
                return;
            }
        }
        // Throwing, rather than returning quietly, makes a missing notice fail the test with its
        // text.
        throw new AssertionError("no notice " + content);
    }

    @Test
    public void theEntriesTheSectionsMoreAndTheSearchBoxOpenTheirLists() {
        GameFragment game = openGameTab();
        // The classify entry passes on the first cached tag, so the test waits for that load
        // before tapping it.
        waitFor(() -> DataCache.getInstance().get("GameTagList") != null); // Home caches the tags at start
        game.recycler.findViewById(R.id.ranking_img).performClick();
        assertEquals(GameRankPagerActivity.class.getName(), nextScreen());
        game.recycler.findViewById(R.id.classify_img).performClick();
        assertEquals(GameTagListActivity.class.getName(), nextScreen());
        // The classify tap leaves its TagParams in DataCache under "params" for
        // GameTagListActivity.
        GameTagFragment.TagParams tag = (GameTagFragment.TagParams) DataCache.getInstance().get("params");
        assertEquals("角色扮演", tag.tagName);
        assertEquals("t1", tag.tagParams.get("tagId"));
        game.recycler.findViewById(R.id.activity_img).performClick();
        assertEquals(TopicListActivity.class.getName(), nextScreen());

        more(game, "最新游戏").performClick();
        assertEquals(NewGameActivity.class.getName(), nextScreen());
        // Scrolls at most ten times, 200 px at a time, until the later section's header is laid
        // out, because more() needs that header view.
        for (int i = 0; i < 10 && textView(game.recycler, "推荐活动") == null; i++) {
            game.recycler.scrollBy(0, 200);
        }
        more(game, "推荐活动").performClick();
        assertEquals(TopicListActivity.class.getName(), nextScreen());

        game.getView().findViewById(R.id.search_bar).performClick();
        assertEquals(GameSearchActivity.class.getName(), nextScreen());
    }

    /** The "more" link on the header of the section of this title. */
    private static View more(GameFragment game, String title) {
        TextView header = textView(game.recycler, title);
        // The more link is looked up under the header's parent, so each section's link belongs to
        // its own header.
        return ((View) header.getParent()).findViewById(R.id.more_text);
    }

    @Test
    public void theLastFeedShowsFromTheCacheWhenTheServerCannotBeReached() throws Exception {
        // This first open loads the feed from the server while it is still reachable.
        openGameTab();
        // The saved value lets finally restore the address, so later tests reach the server again.
        String served = System.getProperty("api.baseUrl");
        try {
            System.setProperty("api.baseUrl", "http://127.0.0.1:9/"); // nothing listens there
            freshProcess();
            GameFragment game = openGameTab();
            // With the server unreachable, the notice and the banner can only come from the cached
            // last feed.
            waitFor(() -> textView(game.recycler, "铁骑三国 3.0 版本更新上线") != null);
            assertNotNull(game.recycler.findViewById(R.id.rollpagerview));
        } finally {
            System.setProperty("api.baseUrl", served);
        }
    }

    @Test
    public void theTradeNoticeTheTermsAndTheLevelIntroOpenTitledPages() {
        registerAndLogIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.view.ViewGroup tabs = home.findViewById(R.id.bottom_navigation_bar_item_container);
        // Child 2 of the bottom bar's container is the third tab, which the assertions read as
        // page(2).
        tabs.getChildAt(2).performClick();
        page(2).getView().findViewById(R.id.notice).performClick();
        Intent notice = next();
        assertEquals(ShowH5Activity.class.getName(), notice.getComponent().getClassName());
        assertEquals("交易须知", notice.getStringExtra("title"));
        ShowH5Activity h5 = Robolectric.buildActivity(ShowH5Activity.class, notice).setup().get();
        assertNotNull(textView(h5.findViewById(R.id.title_layout), "交易须知"));
        // The web view must load the url that the notice intent carried.
        assertEquals(notice.getStringExtra("url"), shadowOf((CustomWebView) h5.findViewById(R.id.web_view)).getLastLoadedUrl());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.pro_text).performClick();
        // RegisterActivity and TaskCenterActivity start these pages themselves, so their own
        // shadows are read, not Home's.
        Intent terms = shadowOf(register).getNextStartedActivity();
        assertEquals(ShowH5Activity.class.getName(), terms.getComponent().getClassName());
        assertEquals("服务条款", terms.getStringExtra("title"));

        TaskCenterActivity tasks = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        // The level question icon opens the level intro as a titled H5 page.
        tasks.findViewById(R.id.level_qs).performClick();
        Intent levels = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ShowH5Activity.class.getName(), levels.getComponent().getClassName());
        assertEquals("等级介绍", levels.getStringExtra("title"));
    }
}
