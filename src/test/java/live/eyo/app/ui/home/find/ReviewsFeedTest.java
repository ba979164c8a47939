/*
 * Drives the Discover tab's review feed under Robolectric. Reviews are written through
 * ReviewTest.writeReview. Home is then opened on the Discover tab's second inner page, and rows
 * are found by their text. The first test has one user write one review and a second user, the
 * author, write two, then logs in as a third user who views the feed. It checks that the like
 * count, the talent strip and the ranking activity agree with one another, and where each part of
 * a review row leads. The second test clears the login from DataCache and checks that each action
 * asks to log in and leaves its count unchanged.
 */
package live.eyo.app.ui.home.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.find.comment.CommentTalentActivity;
import live.eyo.app.ui.home.game.detail.CommentDetailActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.ReviewTest;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.game.BaseListFragment;
import live.game.DataCache;
import live.game.R;

/** The Discover tab's reviews (#59): the feed and its likes, the strip of talents and their ranking, worship. */
public class ReviewsFeedTest extends AppTestBase {

    /** Writes a review of the game as the writing screen sends it, with a picture when one is named. */
    private static void writeReview(String gameId, String content, String picture) throws Exception {
        // Stays empty when picture is null, so the review is written with no images.
        List<String> pictures = new ArrayList<>();
        if (picture != null) {
            // The file sits under the app's cache directory so the path passed on names a real
            // file; its bytes are not read back here, and only the path's .png ending is checked
            // later.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), picture);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {1, 2, 3});
            }
            pictures.add(file.getPath());
        }
        // The review is credited to whoever is logged in at this call, which the first test's
        // author nickname check depends on.
        ReviewTest.writeReview(gameId, content, pictures);
    }

    /** Home's Discover tab on its 点评 page, once the feed shows the review of this text. */
    private static BaseListFragment feed(HomeActivity home, String content) {
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(1).performClick();
        View discover = ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.id_vp)).getAdapter()).getItem(1).getView();
        ((ViewGroup) ((ViewGroup) discover.findViewById(R.id.tl_tabs)).getChildAt(0)).getChildAt(1).performClick();
        ViewPager pages = discover.findViewById(R.id.vp_content);
        BaseListFragment feed = (BaseListFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(1);
        // recycler is tested for null before textView walks it; the wait ends only once this
        // review has been bound, so callers get a loaded feed.
        waitFor(() -> feed.recycler != null && textView(feed.recycler, content) != null);
        return feed;
    }

    /** The item of the list that shows this text, once it shows, scrolling on to it. */
    private static View item(RecyclerView list, String text) {
        // A one-element array lets the lambda pass its match out, since a local captured by a
        // lambda must be effectively final.
        View[] found = new View[1];
        waitFor(() -> {
            found[0] = textView(list, text);
            if (found[0] == null) {
                list.scrollBy(300, 300); // along the list, either way
            }
            return found[0] != null;
        });
        View view = found[0];
        // textView returns the inner text view; climbing parents until the parent is the
        // RecyclerView yields the whole row, where callers look up the row's other ids.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether the dialog shown last asks this. */
    private static boolean asks(String question) {
        // Testing isShowing first keeps an older, dismissed dialog with the same text from
        // passing.
        return ShadowDialog.getLatestDialog().isShowing()
                && textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), question) != null;
    }

    /**
     * Taps view and returns the next intent recorded on the application's shadow, or null when
     * nothing was started; callers read its component and extras.
     */
    private static Intent tapped(View view) {
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * One run covers three screens that share the same server state: a like made in the feed must
     * appear in the thread, and a worship made in the ranking must reach the strip.
     */
    @Test
    public void theFeedLikesAReviewWorshipsTalentsInTheStripAndTheRankingAndItsRowsLeadOn() throws Exception {
        UserInfo other = registerAndLogIn();
        writeReview("g2", "小镇画风很温馨治愈", null);
        UserInfo author = registerAndLogIn();
        writeReview("g3", "三国题材做得很扎实", null);
        writeReview("g1", "舰队搭配很有深度，推荐", "fleet.png");
        registerAndLogIn();

        // Home is built only after all three users and reviews exist, so its first load already
        // holds them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BaseListFragment feed = feed(home, "舰队搭配很有深度，推荐");
        View review = item(feed.recycler, "舰队搭配很有深度，推荐");
        assertEquals("星海远征", text(review, R.id.tv_game_name));
        assertEquals(author.nickname, text(review, R.id.tv_nickname));
        // The viewer is the third user and has liked nothing, so the count starts at 0 and the tap
        // should turn it into 1.
        assertEquals("0", text(review, R.id.tv_like));
        review.findViewById(R.id.tv_like).performClick();
        // The row is looked up again inside the condition rather than reusing review, so the check
        // reads whatever view the list shows after the like.
        waitFor(() -> "1".equals(text(item(feed.recycler, "舰队搭配很有深度，推荐"), R.id.tv_like)));

        // The strip: the author of two reviews first; worship marks them.
        RecyclerView strip = feed.recycler.findViewById(R.id.rv_talent_list);
        // The author wrote the g3 and g1 reviews, which gives the count of two.
        assertEquals("2条优质点评", text(item(strip, author.nickname), R.id.tv_comment_count));
        item(strip, author.nickname).findViewById(R.id.btn_worship).performClick();
        waitFor(() -> "已膜拜".equals(text(item(strip, author.nickname), R.id.btn_worship)));
        // Worship is per talent: the other user's button keeps its unworshipped text.
        assertEquals("膜拜", text(item(strip, other.nickname), R.id.btn_worship));

        // The ranking reads the worship back, counted; a worship there shows in the strip too.
        feed.recycler.findViewById(R.id.tv_more_talent).performClick();
        CommentTalentActivity ranking = open(CommentTalentActivity.class);
        RecyclerView talents = ranking.recyclerView;
        assertEquals("已膜拜", text(item(talents, author.nickname), R.id.btn_worship));
        // One worship, the viewer's in the strip, reached the server before the ranking loaded, so
        // the count reads 1; the other talent's count stays 0.
        assertEquals("1人膜拜", text(item(talents, author.nickname), R.id.tv_worship_count));
        assertEquals("0人膜拜", text(item(talents, other.nickname), R.id.tv_worship_count));
        item(talents, other.nickname).findViewById(R.id.btn_worship).performClick();
        waitFor(() -> "1人膜拜".equals(text(item(talents, other.nickname), R.id.tv_worship_count)));
        assertEquals("已膜拜", text(item(talents, other.nickname), R.id.btn_worship));
        // The strip is polled rather than read once, because the worship made in the ranking only
        // shows there after the strip updates.
        waitFor(() -> "已膜拜".equals(text(item(strip, other.nickname), R.id.btn_worship)));
        // A tap on the ranking row itself opens that user's page, with uid as a string extra.
        Intent homepage = tapped(item(talents, other.nickname));
        assertEquals(PersonalPageActivity.class.getName(), homepage.getComponent().getClassName());
        assertEquals(other.uid, homepage.getStringExtra("uid"));

        // A review's row leads to its thread (which reads the like back), the game, the author and the picture.
        review = item(feed.recycler, "舰队搭配很有深度，推荐");
        Intent thread = tapped(review);
        assertEquals(CommentDetailActivity.class.getName(), thread.getComponent().getClassName());
        // Building the thread from the captured intent alone checks that the intent carries enough
        // to load the review.
        CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class, thread).setup().get();
        waitFor(() -> textView(detail.getWindow().getDecorView(), "舰队搭配很有深度，推荐") != null);
        // The thread shows the like made at the start of the test.
        assertEquals("1", text(detail, R.id.like));
        assertEquals(GameDetailActivity.class.getName(), tapped(review.findViewById(R.id.ll_header)).getComponent().getClassName());
        // The game page gets its game through DataCache under DetailGameInfo, so the cache entry
        // is what names g1.
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        Intent authorPage = tapped(review.findViewById(R.id.cl_detail));
        assertEquals(PersonalPageActivity.class.getName(), authorPage.getComponent().getClassName());
        assertEquals(author.uid, authorPage.getStringExtra("uid"));
        assertEquals(ScreenShotsActivity.class.getName(), tapped(review.findViewById(R.id.iv_image1)).getComponent().getClassName());
        // The screenshot list in DataCache holds the path that writeReview gave the picture, hence
        // the .png ending.
        assertTrue(((List<?>) DataCache.getInstance().get("screenShotData")).get(0).toString().endsWith(".png"));
    }

    @Test
    public void loggedOutALikeAWorshipAndTheAuthorAskToLogInAndCountNothing() throws Exception {
        UserInfo author = registerAndLogIn();
        writeReview("g5", "卡牌收集很有乐趣", null);
        // Both cache entries are removed, so no user is logged in for the rest of the test.
        DataCache.getInstance().remove("UserInfo");
        DataCache.getInstance().remove("token");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BaseListFragment feed = feed(home, "卡牌收集很有乐趣");
        View review = item(feed.recycler, "卡牌收集很有乐趣");
        review.findViewById(R.id.tv_like).performClick();
        assertTrue(asks("需要登录才能操作哦"));
        // Confirming the login prompt must start LoginActivity, which started checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
        started(LoginActivity.class);
        // The strip is found inside the feed's recycler, by author nickname.
        item(feed.recycler.findViewById(R.id.rv_talent_list), author.nickname).findViewById(R.id.btn_worship).performClick();
        assertTrue(asks("需要登录才能操作哦"));
        review.findViewById(R.id.cl_detail).performClick();
        assertTrue(asks("需要登录账号后才能查看个人主页哦"));
        // The like tapped while logged out left the count at 0.
        assertEquals("0", text(review, R.id.tv_like));

        feed.recycler.findViewById(R.id.tv_more_talent).performClick();
        CommentTalentActivity ranking = open(CommentTalentActivity.class);
        View talent = item(ranking.recyclerView, author.nickname);
        talent.findViewById(R.id.btn_worship).performClick();
        assertTrue(asks("需要登录才能操作哦"));
        // talent was captured before the tap, so this reads that same row view.
        assertEquals("0人膜拜", text(talent, R.id.tv_worship_count));
    }
}
