/*
 * Drives a screen's share button and one channel of its menu, then builds ShareToTencent from the
 * Intent that tap started and runs it until it finishes. The share helper clears the recorded
 * toast first, so each toast assertion sees only that share's toast, or none at all. The game test
 * installs a QQ package partway through: its first three shares run without QQ and the loop's two
 * run with it, so the order of those steps matters. Expected addresses are built from
 * server.baseUrl(), so they follow whatever server the base class serves.
 */
package live.eyo.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.customview.CustomWebView;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.game.AppStorage;
import live.game.DataCache;
import live.game.R;
import live.game.ShareChannel;

/** Sharing (#71): the share menu's four channels on game detail, and the same menu on an article, a video post and goods. */
public class ShareTest extends AppTestBase {

    /** Taps the screen's share button and this channel of its menu; what ShareToTencent was handed, once it has finished. */
    private static Intent share(Activity screen, int button, int channel) {
        // Cleared first so that assertNull on the latest toast after a quiet share is not fooled
        // by a toast left by an earlier share in the same test.
        ShadowToast.reset();
        tap(screen, button);
        popup(channel).findViewById(channel).performClick();
        // The Intent the channel click started; returning it lets callers check its extras
        // whatever the activity does with them afterwards.
        Intent handed = started(ShareToTencent.class);
        // Robolectric does not run a started activity by itself, so it is built here from the
        // handed Intent; the wait then lasts until the activity calls finish, which it does after
        // the SDK answers or a missing app is reported.
        ActivityController<ShareToTencent> page = Robolectric.buildActivity(ShareToTencent.class, handed).setup();
        waitFor(page.get()::isFinishing);
        page.pause().stop().destroy(); // as the system does with a finished activity
        return handed;
    }

    @Test
    public void gameDetailSharesItsTitleCutDescriptionAddressAndIconThroughEachChannel() {
        GameInfo game = new GameInfo();
        game.gameId = "g4";
        game.screenshot = "[]";
        // The detail screen reads its game from DataCache under DetailGameInfo, so the game must
        // be put there before the activity is built.
        DataCache.getInstance().put("DetailGameInfo", game);
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class).setup().get();
        // A non-empty name shows that the game fetched from the server has arrived, so the shares
        // below carry the served title and description.
        waitFor(() -> text(detail, R.id.nameText).length() > 0);

        // No WeChat app on the device: the served SDK says so, and the share closes.
        Intent chat = share(detail, R.id.search_layout, R.id.tv_one);
        // The chosen channel travels as the Style extra; tv_one maps to WEIXIN and tv_two to
        // WEIXIN_FRIENDS.
        assertEquals(ShareChannel.WEIXIN, chat.getSerializableExtra("Style"));
        assertEquals("未安装微信客户端！", ShadowToast.getTextOfLatestToast());
        assertEquals(ShareChannel.WEIXIN_FRIENDS, share(detail, R.id.search_layout, R.id.tv_two).getSerializableExtra("Style"));
        assertEquals("未安装微信客户端！", ShadowToast.getTextOfLatestToast());
        // No QQ either, at first.
        share(detail, R.id.search_layout, R.id.tv_three);
        assertEquals("未安装QQ客户端", ShadowToast.getTextOfLatestToast());

        // With QQ: the QQ SDK gets the share with the icon saved, and answers cancelled; the share closes quietly.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A package with QQ's package name in the shadowed package manager is what lets the app
        // see QQ as installed; WeChat stays absent because nothing installs it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        // tv_three maps to QQ and tv_four to QQ_ZONE, and both must hand over the same title,
        // description, address and icon.
        for (int channel : new int[]{R.id.tv_three, R.id.tv_four}) {
            Intent handed = share(detail, R.id.search_layout, channel);
            assertEquals(channel == R.id.tv_three ? ShareChannel.QQ : ShareChannel.QQ_ZONE, handed.getSerializableExtra("Style"));
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals("像素跑酷", handed.getStringExtra("webTitle"));
            // The expected text is the game's description cut short, as the test's name says, so
            // changing either the cut length or the served text changes this string.
            assertEquals("躲避障碍、收集金币，挑战你的反应极限。三十个关卡、六种地形、每周更新的排行榜，还有与好友同屏竞速的双", handed.getStringExtra("Desc"));
            // type=2 marks a game and mainId is its id g4; the other test expects 0 for an
            // article, 3 for a video post and 1 for goods.
            assertEquals(server.baseUrl() + "/share?type=2&mainId=g4", handed.getStringExtra("webUrl"));
            assertEquals(server.baseUrl() + "/files/ph/g4-icon.png", handed.getStringExtra("imageurl"));
        }
        // Once the QQ shares have run, the icon must sit in the app's temp directory under the
        // last segment of its address, g4-icon.png, and must not be empty.
        assertTrue(new File(AppStorage.getTempDir(RuntimeEnvironment.getApplication()), "g4-icon.png").length() > 0);
    }

    @Test
    public void anArticleAVideoPostAndGoodsShareThroughTheSameMenu() {
        InformationModel article = new InformationModel();
        article.informId = "i1";
        // Like the game, the article comes from DataCache, here under InformationDetail, and must
        // be put there before the page is built.
        DataCache.getInstance().put("InformationDetail", article);
        InformationDetailActivity page = Robolectric.buildActivity(InformationDetailActivity.class).setup().get();
        // The page's script asks for its content; the answer fills the article.
        ((CustomWebView.SYInterface) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("EYOAPI"))
                .call("{\"methodName\":\"getContent\",\"parameters\":{},\"callbackId\":\"cb0\"}");
        // The test takes an enabled right button to mean the content has arrived, and waits for it
        // before tapping share.
        waitFor(() -> page.findViewById(R.id.button_right).isEnabled());
        Intent handed = share(page, R.id.search_layout, R.id.tv_one);
        assertEquals("新赛季舰队搭配推荐", handed.getStringExtra("webTitle"));
        // Only the article's address carries remarkId=1.
        assertEquals(server.baseUrl() + "/share?type=0&mainId=i1&remarkId=1", handed.getStringExtra("webUrl"));

        // Unlike the other screens, the video post takes its id from the postId extra of its
        // launching Intent rather than from DataCache.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostVideoDetailActivity.class).putExtra("postId", "p1");
        PostVideoDetailActivity post = Robolectric.buildActivity(PostVideoDetailActivity.class, open).setup().get();
        waitFor(() -> post.findViewById(R.id.iv_share) != null);
        handed = share(post, R.id.iv_share, R.id.tv_one);
        assertEquals("星海远征 舰队实战演示", handed.getStringExtra("webTitle"));
        assertEquals(server.baseUrl() + "/share?type=3&mainId=p1", handed.getStringExtra("webUrl"));

        GoodsInfo goods = new GoodsInfo();
        goods.goodsId = "gd1";
        DataCache.getInstance().put("goodsInfo", goods);
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class).setup().get();
        waitFor(() -> detail.findViewById(R.id.button_right).isEnabled());
        // Goods are shared from button_right, not search_layout, and the test waits for that
        // button to be enabled first.
        handed = share(detail, R.id.button_right, R.id.tv_one);
        assertEquals(server.baseUrl() + "/share?type=1&mainId=gd1", handed.getStringExtra("webUrl"));
    }
}
