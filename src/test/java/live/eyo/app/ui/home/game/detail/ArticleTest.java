/*
 * Checks a game's article lists and the two article pages, plain and video. The list test opens
 * the detail page's strategy tab and then the full-list activity, counting rows through
 * SectionedRecyclerAdapter. Article pages are opened the way a list row opens them: an
 * InformationModel goes into DataCache under InformationDetail, and then the activity is built.
 * The plain page's content comes through the EYOAPI JavaScript interface. callBridge plays the
 * script's side of that call and reads the app's answer from the last JavaScript evaluated on the
 * WebView. Likes, collects and follows are checked on screen and then again through a second
 * getContent call.
 */
package live.eyo.app.ui.home.game.detail;

import static live.eyo.app.ui.home.game.detail.GameDetailTest.find;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.openDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.customview.CustomWebView;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.game.BaseListFragment;
import live.game.DataCache;
import live.game.InformationFragment;
import live.game.R;
import live.game.SectionedRecyclerAdapter;

/** A game's articles (#13) and reading one, plain or video (#14). */
public class ArticleTest extends AppTestBase {

    /**
     * Counts the children of section 0 in the recycler's SectionedRecyclerAdapter; the list test
     * expects 7 guides and 11 articles there.
     */
    private static int rows(BaseListFragment list) {
        return ((SectionedRecyclerAdapter) list.recycler.getAdapter()).getChildCount(0);
    }

    /** The activity the app started last, built and shown. */
    private static <T extends android.app.Activity> T next(Class<T> activity) {
        // Consumes the next started intent, so successive calls must name activities in the order
        // the app started them.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), opened.getComponent().getClassName());
        // The activity is built from that same intent, so any extras it carries reach the new
        // screen.
        return Robolectric.buildActivity(activity, opened).setup().get();
    }

    @Test
    public void theStrategyTabAndTheMoreListShowTheGamesArticles() {
        GameDetailActivity detail = openDetail("g1");
        ViewPager pages = detail.findViewById(R.id.viewPager);
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabLayout)).getChildAt(0);
        // Child 2 of the tab strip is the strategy tab, matching pager item 2 read below.
        tabStrip.getChildAt(2).performClick();
        BaseListFragment guides = (BaseListFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(2);
        // The strategy guides only, newest first.
        waitFor(() -> find(guides.getView(), "新赛季舰队搭配推荐") != null);
        // Seven guides appear both as rows and on the tab's badge, while the update notice, which
        // is not a guide, is absent.
        assertEquals(7, rows(guides));
        assertEquals("7", ((TextView) tabStrip.getChildAt(2).findViewById(R.id.countText)).getText().toString());
        assertEquals(null, find(guides.getView(), "版本 1.2.0 更新公告"));
        View row = find(guides.getView(), "新赛季舰队搭配推荐");
        // The tap goes to the row container, found by its id, rather than to the title text view.
        while (row.getId() != R.id.item_information_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The row passes the article on through DataCache under InformationDetail before it starts
        // the page.
        assertEquals("i1", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);
        next(InformationDetailActivity.class);

        // The 详情 tab shows ten of the eleven; "more" lists them all.
        View more = detail.findViewById(R.id.inform_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The full list lives in the first fragment of this activity's fragment manager.
        GameInformationListActivity all = next(GameInformationListActivity.class);
        InformationFragment list = (InformationFragment) all.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> find(list.getView(), "新赛季舰队搭配推荐") != null);
        assertEquals(11, rows(list));
        // isCanLoadMore is false, so all eleven arrived at once and no further page is pending.
        assertFalse(list.recycler.isCanLoadMore());
        assertEquals("星海远征 - 资讯", ((TextView) all.findViewById(R.id.title_text)).getText().toString());
    }

    /** Opens the article as a list row does, through DataCache. */
    private static <T extends android.app.Activity> T openArticle(Class<T> page, String informId) {
        // Only informId is set; the page loads everything else by that id.
        InformationModel article = new InformationModel();
        article.informId = informId;
        DataCache.getInstance().put("InformationDetail", article);
        return Robolectric.buildActivity(page).setup().get();
    }

    /** Calls the bridge as the page's script does; the data the app answers with. */
    private static JSONObject callBridge(WebView web, String method) {
        // The last evaluated script is kept so the wait can tell when a new one arrives.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        ((CustomWebView.SYInterface) shadowOf(web).getJavascriptInterface("EYOAPI"))
                .call("{\"methodName\":\"" + method + "\",\"parameters\":{},\"callbackId\":\"cb0\"}");
        // The comparison is by reference, not equals, so a new answer counts even if its text
        // matches the previous one.
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != before);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("javascript:_nativeCallJs("));
        // The answer is the JSON between the first open parenthesis and the final character, so
        // javascript:_nativeCallJs({...}) yields {...}; it must echo the callbackId cb0 that was
        // sent.
        JSONObject answer = JSON.parseObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        assertEquals("cb0", answer.getString("callbackId"));
        // Returns the answer's data member; the getContent callers then take that object's own
        // data member as the article.
        return answer.getJSONObject("data");
    }

    private static String asset(String name) throws Exception {
        // Reads the whole asset as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anArticlePageGetsItsContentThroughTheBridgeAndTakesLikesCollectsAndFollows() throws Exception {
        // Logged in, so the like, collect and follow below go through instead of asking to log in.
        registerAndLogIn();
        InformationDetailActivity page = openArticle(InformationDetailActivity.class, "i4");
        WebView web = page.findViewById(R.id.webView);
        // The template the page loads ships with the bridge script it names.
        assertEquals("file:///android_asset/newsTpl.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(asset("newsTpl.html").contains("<script src=\"WebViewJSBridge.js\"></script>"));
        assertTrue(asset("newsTpl.html").contains("WebViewJsBridge.call('getContent'"));
        assertTrue(asset("WebViewJSBridge.js").contains("window._nativeCallJs = function (response)"));

        JSONObject article = callBridge(web, "getContent").getJSONObject("data");
        assertEquals("版本 1.2.0 更新公告", article.getString("title"));
        assertEquals("官方小编", article.getJSONObject("user").getString("nickname"));
        // attentionState is 0 here and must read 1 after the follow below.
        assertEquals(0, article.getIntValue("attentionState"));
        TextView likes = page.findViewById(R.id.tv_like);
        // With no likes the counter shows its label; after the tap it shows the number 1.
        assertEquals("点赞", likes.getText().toString());

        page.findViewById(R.id.like_layout).performClick();
        waitFor(() -> "1".contentEquals(likes.getText()));
        page.findViewById(R.id.collect_layout).performClick();
        waitFor(() -> "已收藏".contentEquals(((TextView) page.findViewById(R.id.tv_collect)).getText()));
        // The page's links: follow the author, the author's page, a picture.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eyo://focus");
        // The follow result is pushed into the page by loading a javascript: URL, so
        // getLastLoadedUrl is what shows it.
        waitFor(() -> "javascript:renderFocus(1)".equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eyo://personal");
        assertEquals("90001", next(PersonalPageActivity.class).getIntent().getStringExtra("uid"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eyo://img?position=1");
        next(ScreenShotsActivity.class);
        // The position from the img link's query lands in DataCache as the viewer's starting
        // picture.
        assertEquals(1, DataCache.getInstance().get("screenShotPosition"));

        // What the server now holds, read again by the page.
        JSONObject again = callBridge(web, "getContent").getJSONObject("data");
        // likeNums, likedState, collectState and attentionState all reflect the taps made above.
        assertEquals(1, again.getIntValue("likeNums"));
        assertTrue(again.getBooleanValue("likedState"));
        assertTrue(again.getBooleanValue("collectState"));
        assertEquals(1, again.getIntValue("attentionState"));
        // A page on another host, reached from the article, gets no answer.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        String answered = shadowOf(web).getLastEvaluatedJavascript();
        // awaitRequests lets pending work finish before the check, so an unchanged last script
        // means no answer was sent.
        callBridgeWithoutAnswer(web);
        awaitRequests();
        assertEquals(answered, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void anArticleAboutNoGameOpens() {
        // i14 belongs to no game, and the page must still load its title.
        InformationDetailActivity page = openArticle(InformationDetailActivity.class, "i14");
        assertEquals("平台周年庆活动公告", callBridge(page.findViewById(R.id.webView), "getContent").getJSONObject("data").getString("title"));
    }

    @Test
    public void aVideoArticleShowsItsAuthorAndTakesLikesCollectsAndFollows() {
        registerAndLogIn();
        InformationVideoDetailActivity page = openArticle(InformationVideoDetailActivity.class, "i2");
        TextView title = page.findViewById(R.id.fragment_information_video_detail_title);
        // The title fills in after the page's request returns; waiting on its length avoids
        // reading it while empty.
        waitFor(() -> title.length() > 0);
        assertEquals("星海远征 新赛季宣传片", title.getText().toString());
        assertEquals("官方小编", ((TextView) page.findViewById(R.id.fragment_information_video_detail_nickname)).getText().toString());

        TextView follow = page.findViewById(R.id.fragment_information_video_detail_attention_btn);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        waitFor(() -> "已关注".contentEquals(follow.getText()));
        page.findViewById(R.id.like_layout).performClick();
        waitFor(() -> "1".contentEquals(((TextView) page.findViewById(R.id.fragment_information_video_detail_like_count)).getText()));
        page.findViewById(R.id.collect_layout).performClick();
        waitFor(() -> "已收藏".contentEquals(((TextView) page.findViewById(R.id.fragment_information_video_detail_collect_count)).getText()));
        page.findViewById(R.id.fragment_information_video_detail_nickname).performClick();
        assertEquals("90001", next(PersonalPageActivity.class).getIntent().getStringExtra("uid"));

        // Unfollowing asks first.
        follow.performClick();
        // confirm taps the OK button of the dialog shown last; it comes from GameDetailTest.
        GameDetailTest.confirm();
        waitFor(() -> "关注".contentEquals(follow.getText()));
    }

    @Test
    public void aDeletedArticleSaysSoAndLikingNeedsALogin() {
        InformationDetailActivity page = openArticle(InformationDetailActivity.class, "i404");
        // No answer is awaited here; the result shows as a toast and as text in the window.
        callBridgeWithoutAnswer(page.findViewById(R.id.webView));
        waitFor(() -> "该资讯已被删除".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find(page.getWindow().getDecorView(), "该资讯已被删除") != null);

        // The video page is opened without logging in, so the like asks to log in, and confirming
        // starts LoginActivity.
        InformationVideoDetailActivity video = openArticle(InformationVideoDetailActivity.class, "i2");
        video.findViewById(R.id.like_layout).performClick();
        GameDetailTest.confirm();
        assertEquals(live.eyo.app.ui.home.usercenter.LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends the same getContent call as callBridge but waits for nothing, for cases where no
     * answer is expected.
     */
    private static void callBridgeWithoutAnswer(WebView web) {
        ((CustomWebView.SYInterface) shadowOf(web).getJavascriptInterface("EYOAPI"))
                .call("{\"methodName\":\"getContent\",\"parameters\":{},\"callbackId\":\"cb0\"}");
    }
}
