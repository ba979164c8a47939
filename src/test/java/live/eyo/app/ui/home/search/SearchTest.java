/*
 * Robolectric tests drive the game search screen the way a user reaches it from Home's games page,
 * then type, pick suggestions, page results, reuse history words, refresh hot games and tap tags.
 * Every test begins with openSearch, which builds Home, clicks its search bar and builds the
 * search activity from the intent that click started. The search history lives in DataCache under
 * "default_word_key" as a set of words. Tests seed that set before opening search or read it back
 * afterwards. ClickThrottle.resetClickTime comes before each click that follows another one
 * closely, so the throttle does not drop it.
 */
package live.eyo.app.ui.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.game.GameTagListActivity;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.GameFragment;
import live.game.GameTagFragment;
import live.game.R;

/** Search from the home search box: suggestions, results with action buttons, history, hot games, tags. */
public class SearchTest extends AppTestBase {

    /** Opens search as the home search box does, once Home has cached the tags. */
    private GameSearchActivity openSearch() {
        // setup() takes Home through create, start and resume, so its pager and fragments exist
        // before they are looked up.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Search opens only after Home's request has put "GameTagList" into DataCache; the tag
        // test below taps one of those tags on the search screen.
        waitFor(() -> DataCache.getInstance().get("GameTagList") != null);
        ViewPager pager = home.findViewById(R.id.id_vp);
        // Page 0 of Home's pager is the games fragment, whose view helper holds the search bar.
        GameFragment games = (GameFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        games.getViewHelper().searchBar.performClick();
        // The click only records the intent in the shadow. Building search from that same intent
        // passes on whatever extras Home put in it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GameSearchActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GameSearchActivity.class, next).setup().get();
    }

    @Test
    public void typingSuggestsAndAPickedSuggestionSearchesAndIsRemembered() {
        GameSearchActivity search = openSearch();
        // The typed text ends in a symbol, yet the suggestion still comes. The assertion at the
        // end shows the picked suggestion, not the typed text, is what history keeps.
        type(search, "星海!", "星海远征");
        RecyclerView suggest = search.findViewById(R.id.suggestRecycler);
        ((View) textView(suggest, "星海远征").getParent()).performClick();

        RecyclerView results = search.findViewById(R.id.recycler);
        waitFor(() -> results.isShown() && textView(results, "星海远征") != null);
        // Only the matching game is listed; another game's name must be absent.
        assertNull(textView(results, "云端小镇"));
        // Each result row carries its own 下载 action button, shown.
        assertTrue(textView(results, "下载").isShown());
        assertTrue(((Set<?>) DataCache.getInstance().get("default_word_key")).contains("星海远征"));
    }

    @Test
    public void aSearchIsPagedAndATappedHistoryWordSearchesAgain() {
        GameSearchActivity search = openSearch();
        // With a page size of 2 and a tag of three games, the search takes two pages. The first
        // page holds the two newest games, and 星海远征 comes only with the second.
        search.pageSize = 2;
        type(search, "角色扮演", "角色扮演"); // a tag of three released games
        search.getUiHelper().rightButton.performClick();
        RecyclerView results = search.findViewById(R.id.recycler);
        waitFor(() -> results.isShown() && textView(results, "挂机修仙") != null); // newest first
        assertNull(textView(results, "星海远征"));
        // onLoadMore is called directly on the activity's list instead of scrolling it to the end.
        search.onLoadMore(search.recyclerView);
        waitFor(() -> textView(results, "星海远征") != null);
        assertNotNull(textView(results, "幻灵卡牌"));

        // After a search, back returns to the history view, where the searched word now appears.
        search.onBackPressed(); // back to the history
        TextView word = textView(search.findViewById(R.id.historyTags), "角色扮演");
        assertTrue(word.isShown());
        ClickThrottle.resetClickTime();
        word.performClick();
        waitFor(() -> results.isShown() && textView(results, "挂机修仙") != null);
        // A tapped history word both fills the input and searches.
        assertEquals("角色扮演", search.getUiHelper().searchInput.getText().toString());

        // A keyword that finds nothing empties the results, and the next one fills them again.
        TextView state = search.findViewById(R.id.state_text);
        // A keyword with no match shows the state text and clears the earlier rows. A later match
        // hides the state text again and refills the list.
        search(search, "没有这个游戏");
        waitFor(() -> state.isShown() && "没有搜索结果，请更换关键字".contentEquals(state.getText()) && textView(results, "挂机修仙") == null);
        search(search, "铁骑");
        waitFor(() -> !state.isShown() && results.isShown() && textView(results, "铁骑三国") != null);
    }

    /** Types the keyword, lets its suggestions come, and searches it. */
    private static void search(GameSearchActivity search, String keyword) {
        // Setting the text starts suggestion requests. Those requests are finished before the
        // search button is clicked.
        search.getUiHelper().searchInput.setText(keyword);
        awaitRequests();
        ClickThrottle.resetClickTime();
        search.getUiHelper().rightButton.performClick();
    }

    @Test
    public void historyIsClearedOnlyAfterTheConfirm() {
        // Two remembered words make the history layout show as soon as search opens.
        DataCache.getInstance().put("default_word_key", new LinkedHashSet<>(Arrays.asList("云端", "星海")));
        GameSearchActivity search = openSearch();
        View history = search.findViewById(R.id.historyLayout);
        assertTrue(history.isShown());
        search.findViewById(R.id.clearButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(textView(confirm.getWindow().getDecorView(), "确定要清除所有记录吗？"));
        // Cancel leaves both the history and the cached set untouched.
        confirm.findViewById(R.id.longto_confirm_dialog_cancle).performClick();
        assertTrue(history.isShown());

        search.findViewById(R.id.clearButton).performClick();
        // Confirming hides the layout and removes the key from DataCache altogether, not just its
        // words.
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
        assertFalse(history.isShown());
        assertNull(DataCache.getInstance().get("default_word_key"));
    }

    @Test
    public void anEmptyKeywordIsRefusedAndOneOfSymbolsOnlyFindsNothing() {
        DataCache.getInstance().put("default_word_key", new LinkedHashSet<>(Arrays.asList("!?")));
        GameSearchActivity search = openSearch();
        awaitRequests(); // the hot list, which shows the history when it comes, has come
        // The input is empty: the search is refused with a toast, and the history still holds only
        // its one word.
        search.getUiHelper().rightButton.performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Set<?>) DataCache.getInstance().get("default_word_key")).size());

        // Filtered to nothing, the remembered keyword reaches the server empty, which refuses it.
        ClickThrottle.resetClickTime();
        textView(search.findViewById(R.id.historyTags), "!?").performClick();
        TextView state = search.findViewById(R.id.state_text);
        waitFor(() -> state.isShown() && "请输入搜索关键字".contentEquals(state.getText()));
    }

    @Test
    public void hotGamesRefreshWithWhatSearchesFindAndTagsOpenTheirList() {
        GameSearchActivity search = openSearch();
        RecyclerView hot = search.findViewById(R.id.hotRecycler);
        // hotRank is -1 until the game's row is laid out, so this waits for the hot grid to
        // contain it.
        waitFor(() -> hot.isShown() && hotRank(hot, "幻灵卡牌") >= 0);
        // 挂机修仙 and 幻灵卡牌 share a tag, so other searches find both or neither; 挂机修仙 is played more.
        assertTrue(hotRank(hot, "挂机修仙") < hotRank(hot, "幻灵卡牌"));
        // Searching for one game of the shared tag lets the refreshed hot list rank it above the
        // one that is played more.
        type(search, "幻灵", "幻灵卡牌");
        search.getUiHelper().rightButton.performClick();
        waitFor(() -> textView(search.findViewById(R.id.recycler), "幻灵卡牌") != null);
        search.onBackPressed();
        ClickThrottle.resetClickTime();
        search.findViewById(R.id.hotRefreshLayout).performClick(); // 换一批
        waitFor(() -> hotRank(hot, "幻灵卡牌") < hotRank(hot, "挂机修仙"));

        // A tag opens GameTagListActivity. The tag's id and name travel through DataCache under
        // "params", not as intent extras.
        textView(search.findViewById(R.id.tagsLayout), "卡牌").performClick();
        Intent tagList = shadowOf(search).getNextStartedActivity();
        assertEquals(GameTagListActivity.class.getName(), tagList.getComponent().getClassName());
        GameTagFragment.TagParams params = (GameTagFragment.TagParams) DataCache.getInstance().get("params");
        assertEquals("t5", params.tagParams.get("tagId"));
        assertEquals("卡牌", params.tagName);
    }

    /** Types the text as a user does and waits for the suggestions, among them this one. */
    private static void type(GameSearchActivity search, String text, String suggestion) {
        // setText fires the same text watcher a user's typing does.
        search.getUiHelper().searchInput.setText(text);
        RecyclerView suggest = search.findViewById(R.id.suggestRecycler);
        waitFor(() -> suggest.isShown() && textView(suggest, suggestion) != null);
    }

    /** The position of the game in the hot grid. */
    private static int hotRank(RecyclerView hot, String name) {
        // Only children that are laid out are counted, so the rank is a position among the visible
        // rows. For example, 挂机修仙 at child 0 and 幻灵卡牌 at child 3 give 0 < 3, and a game not shown
        // gives -1.
        for (int i = 0; i < hot.getChildCount(); i++) {
            if (textView(hot.getChildAt(i), name) != null) {
                return i;
            }
        }
        return -1;
    }
}
