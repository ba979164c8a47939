package live.eyo.app.ui.home.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.find.video.PostVideoPagerActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseListFragment;
import live.game.CallbackDispatcher;
import live.game.DanmakuManager;
import live.game.DataCache;
import live.game.PostRepository;
import live.game.R;

/**
 * The Discover tab's videos: the list of cards, the vertical feed, a post's page with its likes,
 * comments and replies, and its bullet comments.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostVideoTest extends AppTestBase {

    @After
    public void stopBulletComments() {
        DanmakuManager.getInstance(null).stop();
    }

    /** Runs the main looper's clock on, so delayed work (the players' 50 ms start) runs. */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scrolls the pager to its current page as frames would: Robolectric draws no frames, and a
     * pager scrolls (and settles, which starts the page's video) as it is drawn.
     */
    private static void swipeTo(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        View root = pager.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            root.draw(canvas);
            play(16);
        }
        play(100);
    }

    /** Home's Discover tab, on its video list once the first page shows. */
    private static BaseListFragment videoList(HomeActivity home) {
        ViewPager tabs = home.findViewById(R.id.id_vp);
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(1).performClick();
        ViewPager pages = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView().findViewById(R.id.vp_content);
        BaseListFragment videos = (BaseListFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0);
        waitFor(() -> videos.recycler != null && videos.recycler.getChildCount() > 2);
        return videos;
    }

    /** The row of the list that shows this text, once the list has laid it out. */
    private static View row(ViewGroup list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            play(16);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textView(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Fragment page(PostVideoPagerActivity feed, int index) {
        ViewPager pager = feed.findViewById(R.id.video_pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    @Test
    public void aCardOpensTheVerticalFeedAtItsPostWhichLoadsMoreNearTheEndAndPlaysOnAfterAPause() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BaseListFragment videos = videoList(home);
        row(videos.recycler, "像素跑酷 极限一命通关").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PostVideoPagerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PostVideoPagerActivity> controller = Robolectric.buildActivity(PostVideoPagerActivity.class, intent).setup();
        PostVideoPagerActivity feed = controller.get();
        play(100);
        ViewPager pager = feed.findViewById(R.id.video_pager);
        assertEquals(1, pager.getCurrentItem());
        View shown = page(feed, 1).getView();
        assertTrue(textView(shown, "像素跑酷 极限一命通关") != null);
        NiceVideoPlayer player = shown.findViewById(R.id.player);
        assertTrue(player.isPlaying());
        // The swipe hint shows on the first open only.
        assertTrue(feed.findViewById(R.id.hint_layout).isShown());

        // Five posts from the end of the first page of 15, the next page is fetched.
        assertEquals(15, pager.getAdapter().getCount());
        swipeTo(pager, 10);
        waitFor(() -> pager.getAdapter().getCount() == 16);
        assertEquals(10, pager.getCurrentItem());
        pager.setCurrentItem(15, false);
        play(100);
        assertTrue(textView(page(feed, 15).getView(), "像素跑酷 双人模式") != null);

        // Back on a page, it plays again; a pause keeps its place.
        swipeTo(pager, 1);
        player = page(feed, 1).getView().findViewById(R.id.player);
        assertTrue(player.isPlaying());
        play(3000);
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        play(100);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 3000);

        PostVideoPagerActivity again = Robolectric.buildActivity(PostVideoPagerActivity.class, intent).setup().get();
        assertFalse(again.findViewById(R.id.hint_layout).isShown());

        // Opened with no list handed over, it says so and closes.
        DataCache.getInstance().remove("VideoList");
        assertTrue(Robolectric.buildActivity(PostVideoPagerActivity.class, intent).create().get().isFinishing());
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
    }

    /** A post's page as a deep link or the game page's video row opens it, once it plays. */
    private static PostVideoDetailActivity openPost(String postId) {
        ShadowToast.reset(); // an earlier toast is not the page's answer
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostVideoDetailActivity.class).putExtra("postId", postId);
        PostVideoDetailActivity activity = Robolectric.buildActivity(PostVideoDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.player) != null || ShadowToast.getTextOfLatestToast() != null);
        play(100);
        awaitRequests(); // the page's loads answered, so a later answer does not redraw over a tap's result
        return activity;
    }

    private static View screen(PostVideoDetailActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Types text into the reply box the page opened and sends it. */
    private static void send(String text) {
        View box = popup(R.id.editText);
        ((EditText) box.findViewById(R.id.editText)).setText(text);
        box.findViewById(R.id.reply_button).performClick();
    }

    /** Taps the video: once, or twice within the double-tap time. */
    private static void tapVideo(View page, int taps) {
        View controller = ((NiceVideoPlayer) page.findViewById(R.id.player)).getController();
        for (int i = 0; i < taps; i++) {
            controller.performClick();
        }
        play(400);
    }

    @Test
    public void watchingAPostTapsLikesAndCommentsRepliesAndDeletesOwnReply() {
        registerAndLogIn();
        View page = screen(openPost("p3"));
        assertEquals("铁骑三国 攻城战集锦", text(page, R.id.tv_title));
        assertTrue(((NiceVideoPlayer) page.findViewById(R.id.player)).isPlaying());

        // A tap hides the info panel, another shows it; a double tap likes the post.
        tapVideo(page, 1);
        assertFalse(page.findViewById(R.id.item_info).isShown());
        tapVideo(page, 1);
        assertTrue(page.findViewById(R.id.item_info).isShown());
        tapVideo(page, 2);
        waitFor(() -> text(page, R.id.tv_like).equals(" 1"));

        // A comment, a reply to it and a reply to that reply.
        page.findViewById(R.id.tv_comment_count).performClick();
        page.findViewById(R.id.tv_write_comment).performClick();
        send("攻城好精彩");
        waitFor(() -> text(page, R.id.tv_comment).equals("1条评论"));
        ViewGroup comments = page.findViewById(R.id.recycler_comment);
        row(comments, "攻城好精彩").performClick();
        assertTrue(page.findViewById(R.id.layout_reply).isShown());
        page.findViewById(R.id.tv_write_reply).performClick();
        send("同意");
        ViewGroup replies = page.findViewById(R.id.recycler_reply);
        waitFor(() -> text(page, R.id.tv_reply_count).equals("1条回复"));
        String me = ((TextView) row(replies, "同意").findViewById(R.id.txt_nickname)).getText().toString();
        row(replies, "同意").performClick();
        send("+1");
        waitFor(() -> textView(replies, "+1 //@" + me + ": 同意") != null);
        assertEquals("3条评论", text(page, R.id.tv_comment));

        // Like the comment, then delete the first reply: the page and the server agree.
        row(comments, "攻城好精彩").findViewById(R.id.txt_like).performClick();
        waitFor(() -> textView(row(comments, "攻城好精彩"), " 1") != null);
        row(replies, "同意").findViewById(R.id.txt_mine).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2条评论", text(page, R.id.tv_comment));

        View again = screen(openPost("p3"));
        waitFor(() -> text(again, R.id.tv_comment).equals("2条评论") && text(again, R.id.tv_like).equals(" 1"));
        View comment = row(again.findViewById(R.id.recycler_comment), "攻城好精彩");
        assertTrue(textView(comment, " 1") != null && comment.findViewById(R.id.txt_mine).isShown());
    }

    @Test
    public void anEmptyCommentIsRefusedAndLoggedOutLikesAskForLogin() {
        View page = screen(openPost("p4"));
        tapVideo(page, 2);
        assertEquals("需要登录才能操作哦", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.longto_confirm_dialog_title));
        assertEquals(" 赞", text(page, R.id.tv_like));

        registerAndLogIn();
        page.findViewById(R.id.tv_write_comment_bottom).performClick();
        send("   ");
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
        play(500);
        assertEquals("暂无评论", text(page, R.id.tv_comment));
    }

    @Test
    public void onMobileDataAPostSaysSoOnce() {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        openPost("p5");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        openPost("p5");
        assertEquals("正在使用流量播放", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        openPost("p6");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingPostSaysSo() {
        PostVideoDetailActivity page = openPost("gone");
        assertEquals("帖子不存在或已被删除", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theGameCardOpensTheGameItsButtonDownloadsAndTheDownloadIconTheDownloads() {
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        PostVideoDetailActivity page = openPost("p1");
        waitFor(() -> text(screen(page), R.id.tv_game_name).equals("星海远征"));
        // On mobile data a download asks first.
        page.findViewById(R.id.btn_game).performClick();
        assertEquals("当前为移动数据流量，继续下载将消耗流量,是否要继续下载?",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.longto_confirm_dialog_title));
        page.findViewById(R.id.layout_game).performClick();
        assertEquals(GameDetailActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        page.findViewById(R.id.iv_download_task).performClick();
        assertEquals(DownloadManagerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stands for a user commenting on a post elsewhere. */
    static class Commenter {
        int published;

        @CallbackMethod(id = "published")
        void onPublished(Object comment) {
            published++;
        }
    }

    @Test
    public void bulletCommentsScrollTheCommentsLoadingMoreAsTheyPlayAndTheToggleHidesThem() {
        registerAndLogIn();
        Commenter commenter = new Commenter();
        CallbackDispatcher.getInstance().register(commenter);
        for (int i = 0; i < 20; i++) {
            PostRepository.getInstance(RuntimeEnvironment.getApplication()).publishComment(commenter, "g6", "p6", "", "",
                    String.valueOf((char) ('a' + i)), "", "", 0, "published", "error");
        }
        waitFor(() -> commenter.published == 20);

        PostVideoDetailActivity activity = openPost("p6");
        PostModel post = activity.getPost();
        View page = screen(activity);
        // The first page of 15 feeds the stream; the next is fetched before it runs dry.
        waitFor(() -> post.danmakuCommentList.size() == 20);
        assertEquals("20条评论", text(page, R.id.tv_comment));
        View danmaku = page.findViewById(R.id.danmaku_view);
        play(1000);
        assertTrue(drawnPixels(danmaku) > 0);

        page.findViewById(R.id.iv_danmaku).performClick();
        assertFalse(danmaku.isShown());
        page.findViewById(R.id.iv_danmaku).performClick();
        assertTrue(danmaku.isShown());

        // A new comment joins the stream.
        page.findViewById(R.id.tv_write_comment_bottom).performClick();
        send("新弹幕");
        waitFor(() -> post.danmakuCommentList.size() == 21);
        assertEquals("新弹幕", post.danmakuCommentList.get(20).content);
    }

    /** How many pixels the view draws. */
    private static int drawnPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
