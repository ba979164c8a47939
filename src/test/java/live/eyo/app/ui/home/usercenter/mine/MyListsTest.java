/*
 * Tests the Mine lists for my games, played and followed, gifts grouped by game, and collected
 * articles with edit-mode deletion. Data is seeded through post calls to the stub server, and the
 * server state is read back through TestState to check unfollows and deletions. form builds
 * request parameters, tab picks a list fragment out of the games pager, and listRow waits for a
 * text and then returns the RecyclerView row that holds it. ClickThrottle's time is reset before
 * taps that must register after an earlier one.
 */
package live.eyo.app.ui.home.usercenter.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.GiftDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.BaseListFragment;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.R;

/** The Mine tab's lists: my games, played and followed; my gifts by game; my collection. */
public class MyListsTest extends AppTestBase {

    /**
     * Reads arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> form(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Casts the pager's item at the index to a list fragment; index 0 is the played list and index
     * 1 the followed list, as the test uses them.
     */
    private static BaseListFragment tab(MyGamesActivity games, int index) {
        return (BaseListFragment) ((FragmentPagerAdapter) ((ViewPager) games.findViewById(R.id.view_pager)).getAdapter()).getItem(index);
    }

    /** The row of the list that shows this text, once it shows. */
    private static View listRow(View list, String text) {
        // The lambda cannot hand the view back, so the text is looked up again once the wait has
        // passed.
        waitFor(() -> textView(list, text) != null);
        View row = textView(list, text);
        // Climbs parents until the parent is the RecyclerView, which yields the row's item view;
        // the text must lie inside such a row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void myGamesListThePlayedAndTheFollowedWithUnfollowAndShortcutsToTheDetail() throws Exception {
        UserInfo user = registerAndLogIn();
        logInToH5Game(openH5Game().get(), "小号一"); // plays 消消乐园
        post("game3rd", "attentionGames", form("gameId", "g1"));
        post("game3rd", "attentionGames", form("gameId", "g2"));
        MyGamesActivity games = Robolectric.buildActivity(MyGamesActivity.class, openFromMine(R.id.lay_my_game)).setup().get();
        // The played tab lists the game that the H5 login above played.
        listRow(tab(games, 0).recycler, "消消乐园");

        ((ViewPager) games.findViewById(R.id.view_pager)).setCurrentItem(1);
        View followed = tab(games, 1).recycler;
        listRow(followed, "云端小镇");
        // The followed tab marks this row as followed, so its button unfollows.
        TextView unfollow = listRow(followed, "星海远征").findViewById(R.id.follow_button);
        assertEquals("已关注", unfollow.getText().toString());
        unfollow.performClick();
        waitFor(() -> "关注".equals(text(listRow(followed, "星海远征"), R.id.follow_button)));
        // Only g2 is left after the unfollow, so 星海远征 is g1 and 云端小镇 is g2; the detail checks
        // below rely on this.
        assertEquals(new LinkedHashSet<>(Collections.singletonList("g2")), TestState.get(server, user.uid, "followedGames"));

        int[] shortcuts = {R.id.button_service_layout, R.id.button_gift_layout};
        // These are the detail pages each shortcut must open: 3 for the service button and 0 for
        // the gift button.
        int[] pages = {3, 0};
        for (int i = 0; i < shortcuts.length; i++) {
            // Resets the throttle before each shortcut, so the second click within the loop still
            // registers.
            ClickThrottle.resetClickTime();
            listRow(followed, "云端小镇").findViewById(shortcuts[i]).performClick();
            Intent detail = shadowOf(games).getNextStartedActivity();
            assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(pages[i], detail.getIntExtra("defaultPager", -1));
            // The detail screen takes its game from the DetailGameInfo cache entry, which the
            // click fills with g2.
            assertEquals("g2", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        }
    }

    @Test
    public void myGiftsAreGroupedByGameAndOpenTheGiftOrTheGame() {
        registerAndLogIn();
        MyGiftsActivity none = Robolectric.buildActivity(MyGiftsActivity.class, openFromMine(R.id.lay_my_gift)).setup().get();
        // With no gifts received yet, the list shows its empty-state text.
        waitFor(() -> textView(none.getWindow().getDecorView(), "您还未领取过礼包哦~") != null);

        // Three gifts are received: two under ak-g1 and one under ak-g2, in an order that mixes
        // the games.
        post("game", "giftreceive", form("giftId", "gf1", "appKey", "ak-g1"));
        post("game", "giftreceive", form("giftId", "gf3", "appKey", "ak-g2"));
        post("game", "giftreceive", form("giftId", "gf2", "appKey", "ak-g1"));
        MyGiftsActivity gifts = Robolectric.buildActivity(MyGiftsActivity.class, openFromMine(R.id.lay_my_gift)).setup().get();
        View list = gifts.findViewById(R.id.recycler);
        View header = listRow(list, "星海远征");
        // The header groups gf1 and gf2, which both came from ak-g1, so 星海远征 is that game. The
        // GIFT_GAMEINFO check below, with g1, agrees.
        assertEquals("已领 2 款礼包", text(header, R.id.app_info));
        assertEquals("已领 1 款礼包", text(listRow(list, "云端小镇"), R.id.app_info));
        View row = listRow(list, "新手礼包");
        // The row shows the activation-code label followed by a code of at least one non-space
        // character.
        assertTrue(text(row, R.id.gift_code).matches("激活码：\\S+"));

        row.performClick();
        assertEquals(GiftDetailActivity.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());
        // The row's click stores the gift and its game in the cache for the detail screen: gf1
        // under g1.
        assertEquals("gf1", ((GiftModel) DataCache.getInstance().get("GIFT")).giftId);
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("GIFT_GAMEINFO")).gameId);
        // Resets the throttle so that the header click, right after the row click, is not dropped.
        ClickThrottle.resetClickTime();
        header.performClick();
        assertEquals(GameDetailActivity.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
    }

    @Test
    public void myCollectionOpensAnArticleAndInEditModeDeletesTheSelectedOrAll() throws Exception {
        UserInfo user = registerAndLogIn();
        // Three articles are collected; they are named again only through the rows' titles below.
        for (String informId : new String[] {"i12", "i3", "i1"}) {
            post("game3rd", "collectionInformation", form("informId", informId));
        }
        MyCollectActivity collect = Robolectric.buildActivity(MyCollectActivity.class, openFromMine(R.id.lay_my_collect)).setup().get();
        View list = collect.findViewById(R.id.recycler);
        listRow(list, "新赛季舰队搭配推荐").findViewById(R.id.item_information_container).performClick();
        assertEquals(InformationDetailActivity.class.getName(), shadowOf(collect).getNextStartedActivity().getComponent().getClassName());
        // Clicking outside edit mode opens the article, and the cache holds i1 for its detail
        // screen.
        assertEquals("i1", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);

        assertEquals(View.VISIBLE, collect.findViewById(R.id.subtitle_text).getVisibility());
        assertEquals("编辑", text(collect, R.id.subtitle_text));
        ClickThrottle.resetClickTime();
        // The subtitle toggles edit mode; each toggle is preceded by a throttle reset so it takes
        // effect.
        tap(collect, R.id.subtitle_text);
        assertEquals(View.VISIBLE, collect.findViewById(R.id.editBar).getVisibility());
        assertEquals("取消", text(collect, R.id.subtitle_text));
        ClickThrottle.resetClickTime();
        tap(collect, R.id.subtitle_text); // 取消 leaves edit mode
        assertEquals(View.GONE, collect.findViewById(R.id.editBar).getVisibility());
        assertEquals("编辑", text(collect, R.id.subtitle_text));
        ClickThrottle.resetClickTime();
        tap(collect, R.id.subtitle_text);
        TextView delete = collect.findViewById(R.id.deleteButton);
        assertEquals("删除", delete.getText().toString());
        listRow(list, "资源规划：前七天怎么发育").findViewById(R.id.item_information_container).performClick();
        // The delete button's label counts the selected rows: one row gives 删除(1).
        assertEquals("删除(1)", delete.getText().toString());
        delete.performClick();
        waitFor(() -> textView(list, "资源规划：前七天怎么发育") == null);
        // i12 and i1 remain, so the deleted row was i3. Set equality ignores order, so
        // LinkedHashSet against the server's set compares contents only.
        assertEquals(new LinkedHashSet<>(Arrays.asList("i12", "i1")), TestState.get(server, user.uid, "collectedInforms"));
        // A successful delete also leaves edit mode.
        assertEquals(View.GONE, collect.findViewById(R.id.editBar).getVisibility());

        ClickThrottle.resetClickTime();
        tap(collect, R.id.subtitle_text); // 编辑
        // Select-all checks the box and selects both remaining rows, which gives the count of 2.
        tap(collect, R.id.selectAllLayout);
        assertTrue(((CheckBox) collect.findViewById(R.id.selectAllBox)).isChecked());
        assertEquals("删除(2)", delete.getText().toString());
        delete.performClick();
        waitFor(() -> textView(collect.getWindow().getDecorView(), "您还没收藏资讯哦~") != null);
        // Deleting all collected articles leaves the server with an empty set, and the list shows
        // its empty-state text.
        assertEquals(Collections.emptySet(), TestState.get(server, user.uid, "collectedInforms"));
    }
}
