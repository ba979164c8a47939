/*
 * Builds each game-list screen directly and checks its rows' texts in layout order, which texts
 * collects by a depth-first walk of the view tree for one id. The rankings, tag, new-games and
 * topic screens each hold a BaseListFragment, and its recycler is read after waitFor sees the
 * expected row count. The tag screen reads its TagParams from DataCache under "params", which the
 * test fills first. Clicks on rows, chips and topic cards are checked through the next started
 * intent and, for game detail, through the GameInfo left in DataCache.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.game.GameRankPagerActivity;
import live.eyo.app.ui.home.game.GameTagListActivity;
import live.eyo.app.ui.home.game.NewGameActivity;
import live.eyo.app.ui.home.game.TopicDetailActivity;
import live.eyo.app.ui.home.game.TopicListActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseListFragment;
import live.game.DataCache;
import live.game.GameTagFragment;
import live.game.R;

/** The game lists Home's entries open: the rankings, a tag's games, new games by date, topics and a topic's games. */
public class GameListsTest extends AppTestBase {

    /** The texts of the views with this id under view, in layout order. */
    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        // Only a TextView with the id adds its own text; any other view with that id adds nothing
        // itself, but its children are still searched.
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, so rows come out in the order the list lays them
        // out; two rows each holding a game_name give a list of two names, first row first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }

    private static List<String> games(View list) {
        // One name for each laid-out row that has a game_name view.
        return texts(list, R.id.game_name);
    }

    /** The list's row that shows this text. */
    private static View row(RecyclerView list, String text) {
        View view = textView(list, text);
        // Climbing parents stops at the direct child of the list, which is the row's item view, so
        // later lookups stay inside that one row.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static BaseListFragment listPage(FragmentActivity activity) {
        // Takes the first fragment the support fragment manager holds to be the screen's list
        // page.
        return (BaseListFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String nextScreen(Activity activity) {
        // Reading the next intent also removes it from the shadow's queue, and null means nothing
        // was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    @Config(qualifiers = "h1600dp") // tall enough to show the whole list
    public void theThreeRankingsListTheirGamesInOrderAndRowsOpenDetail() {
        GameRankPagerActivity ranks = Robolectric.buildActivity(GameRankPagerActivity.class).setup().get();
        ViewPager pager = ranks.findViewById(R.id.view_pager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(Arrays.asList("下载榜", "热玩榜", "折扣榜"),
                Arrays.asList(tabs.getPageTitle(0), tabs.getPageTitle(1), tabs.getPageTitle(2)));
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("铁骑三国", "星海远征", "像素跑酷", "云端小镇", "幻灵卡牌", "挂机修仙", "消消乐园"), // by downloads
                Arrays.asList("像素跑酷", "云端小镇", "星海远征", "铁骑三国", "挂机修仙", "幻灵卡牌", "消消乐园"), // by play
                Arrays.asList("星海远征", "铁骑三国", "幻灵卡牌")); // discounted, lowest first
        for (int tab = 0; tab < 3; tab++) {
            // The pager is switched to the tab before that tab's recycler is read.
            pager.setCurrentItem(tab);
            View list = ((BaseListFragment) tabs.getItem(tab)).recycler;
            List<String> ranked = expected.get(tab);
            // Waiting on the count first keeps the ordered comparison from running against a
            // half-filled list.
            waitFor(() -> games(list).size() == ranked.size());
            assertEquals(ranked, games(list));
            // Each tab numbers its own ranks from 1.
            assertEquals("1", texts(list, R.id.rank_text).get(0));
        }

        RecyclerView discounts = ((BaseListFragment) tabs.getItem(2)).recycler;
        // The discount tab's row for this game carries its own action button, so the text and the
        // click both belong to that game.
        View row = row(discounts, "星海远征");
        assertEquals("下载", ((TextView) row.findViewById(R.id.action_button)).getText().toString());
        row.performClick();
        assertEquals(GameDetailActivity.class.getName(), nextScreen(ranks));
        // The row click leaves the chosen game in DataCache for GameDetailActivity; here the row
        // named 星海远征 gives g1.
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aTagListsItsGamesAndAnotherChipRefilters() {
        GameTagFragment.TagParams params = new GameTagFragment.TagParams(); // as Home's classify entry hands it on
        params.tagName = "角色扮演";
        params.apiModule = "gameFour";
        params.apiMethod = "showByTags2";
        params.tagParams = new HashMap<>();
        params.tagParams.put("tagId", "t1");
        // The screen reads these params when it is created, so they must be cached before the
        // screen is built.
        DataCache.getInstance().put("params", params);

        GameTagListActivity tags = Robolectric.buildActivity(GameTagListActivity.class).setup().get();
        BaseListFragment page = listPage(tags);
        waitFor(() -> games(page.recycler).size() == 3);
        assertEquals(Arrays.asList("挂机修仙", "幻灵卡牌", "星海远征"), games(page.recycler)); // newest first
        View chips = page.getView().findViewById(R.id.game_list_tag);
        // The selected tag's chip comes first, followed by the other tags.
        assertEquals(Arrays.asList("角色扮演", "策略", "休闲", "动作", "卡牌", "放置"), texts(chips, R.id.tag));

        // A chip click refilters the same fragment, so page.recycler is reused and waited on for
        // the new two-game result.
        textView(chips, "策略").performClick();
        waitFor(() -> games(page.recycler).equals(Arrays.asList("星海远征", "铁骑三国")));
        assertEquals("策略", texts(chips, R.id.tag).get(0));
    }

    @Test
    public void newGamesAreGroupedByDateAndLoadMore() throws Exception {
        NewGameActivity news = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        BaseListFragment page = listPage(news);
        waitFor(() -> games(page.recycler).size() == 2);
        assertTrue(page.recycler.isShown());
        assertEquals(Arrays.asList("云端小镇", "挂机修仙"), games(page.recycler)); // the newest first
        List<String> dates = texts(page.recycler, R.id.tv_date);
        assertTrue(dates.size() >= 2); // each released on its own day (the next day may show below)
        // The two newest games were released on different days, so their first two date headers
        // must differ.
        assertFalse(dates.get(0).equals(dates.get(1)));

        // With the default page size the whole list arrives in one load, so this count is the full
        // total that load-more must reach again.
        int all = page.recycler.getAdapter().getItemCount(); // every released game, each in its own date group
        // Page size 4 makes the refreshed first page smaller than the total, so loading more
        // becomes necessary.
        page.pageSize = 4;
        pullDown(page.refreshLayout);
        waitFor(() -> page.recycler.getAdapter().getItemCount() < all && !page.refreshLayout.isRefreshing()); // the first four
        assertTrue(page.recycler.isCanLoadMore());
        // Scrolling to the last item triggers load-more, and two seconds of looper time let the
        // scroll and its delayed callbacks run.
        page.recycler.smoothScrollToPosition(page.recycler.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> page.recycler.getAdapter().getItemCount() == all); // and the rest
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void topicsShowTwoARowAndATopicListsItsGames() {
        TopicListActivity topics = Robolectric.buildActivity(TopicListActivity.class).setup().get();
        RecyclerView list = listPage(topics).recycler;
        waitFor(() -> textView(list, "卡牌精选") != null);
        // Topics sit two to a row, so the row holding 周末必玩 also holds 卡牌精选.
        View row = row(list, "周末必玩");
        assertTrue(textView(row, "卡牌精选") != null);

        ((View) textView(row, "周末必玩").getParent().getParent()).performClick();
        Intent intent = shadowOf(topics).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, the detail screen receives the topic the card passed on.
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        assertTrue(textView(detail.findViewById(R.id.title_layout), "周末必玩") != null);
        waitFor(() -> games(detail.findViewById(R.id.recycler)).size() == 3);
        assertEquals(Arrays.asList("星海远征", "云端小镇", "像素跑酷"), games(detail.findViewById(R.id.recycler)));
    }
}
