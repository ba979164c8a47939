/*
 * Covers the game screen's entry paths, its toolbar, init and login, pay, and pages of the app
 * that share the bridge. callFromPage and answerToPage stand in for the page at both ends. Each
 * call carries an id such as c1, and its answer is found by that id. A login before init is
 * refused, so tests that go further call init with an appKey first, either directly or through
 * logInToH5Game. Login state gates two things: the app account gates the game's login, and the
 * game's login gates pay and the toolbar dialogs.
 */
package live.eyo.app.ui.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.welfare.VipCenterActivity;
import live.game.DataCache;
import live.game.GameChargeDialog;
import live.game.GameFragment;
import live.game.HashUtils;
import live.game.PublicCacheManager;
import live.game.R;

/**
 * H5 games (#60) and the two JS bridges: the game's (#61) and the app's pages' (#62). A page's
 * JavaScript doesn't run here: the page's calls go to the web view's EYOAPI interface, and the
 * answers are read from the script the web view is asked to run.
 */
public class H5GameTest extends AppTestBase {

    /**
     * Path of the game's entry page on the test server; the tests put server.baseUrl() in front of
     * it.
     */
    private static final String GAME_URL_PATH = "/files/h5/g9/index.html";

    @Test
    public void theStartButtonOnHomeOpensTheGameBehindItsSplashAndBackTwiceLeaves() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.id_vp);
        GameFragment games = (GameFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        View[] name = new View[1];
        // Each poll scrolls the list to its end, because the H5 game's row may lie below the
        // laid-out rows and textView finds only attached views.
        waitFor(() -> {
            if (games.recycler.getAdapter() != null && games.recycler.getAdapter().getItemCount() > 0) {
                games.recycler.scrollToPosition(games.recycler.getAdapter().getItemCount() - 1);
            }
            // The one-element array lets the lambda hand back the view it found, since a captured
            // local must be effectively final.
            return (name[0] = textView(games.recycler, "消消乐园")) != null;
        });
        View row = name[0];
        // Climbs from the name to the list's direct child, the row that holds the action button.
        while (row.getParent() != games.recycler) {
            row = (View) row.getParent();
        }
        TextView action = row.findViewById(R.id.action_button);
        assertEquals("开始玩", action.getText().toString());
        action.performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(H5GameActivity.class.getName(), started.getComponent().getClassName());
        H5GameActivity h5 = Robolectric.buildActivity(H5GameActivity.class, started).setup().get();
        WebView web = h5.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + GAME_URL_PATH, shadowOf(web).getLastLoadedUrl());
        // The loaded URL is also kept in DataCache under pre_url.
        assertEquals(server.baseUrl() + GAME_URL_PATH, DataCache.getInstance().get("pre_url"));
        View splash = h5.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Three seconds of looper time let the splash's delayed removal run, and the removal
        // detaches the view rather than hiding it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(splash.getParent());

        // The first Back only shows 再按一次退出 and keeps the activity open; the second Back, with no
        // clock advance in between, finishes it.
        h5.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(h5.isFinishing());
        assertNotNull(textView(h5.getWindow().getDecorView(), "再按一次退出"));
        h5.onBackPressed();
        assertTrue(h5.isFinishing());
    }

    @Test
    public void theToolbarNeedsAnSdkLoginForSubAccountsAndGiftsAndExitCloses() {
        H5GameActivity h5 = openH5Game().get();
        // Without a login in the game, both toolbar buttons show the toast 未登录 and open no dialog.
        h5.findViewById(R.id.btn_sub_account).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        // Reset so the second 未登录 must come from the gift button and not be left over from the
        // first.
        ShadowToast.reset();
        h5.findViewById(R.id.btn_gift_pkg).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        assertNull(h5.getFragmentManager().findFragmentByTag("SubAccountDialog"));
        assertNull(h5.getFragmentManager().findFragmentByTag("GiftPackageDialog"));

        // Exit finishes the activity without asking.
        h5.findViewById(R.id.btn_exit).performClick();
        assertTrue(h5.isFinishing());
    }

    @Test
    public void addToHomeScreenPinsAShortcutThatOpensTheGame() {
        // The launcher's install-shortcut permission is granted up front, so pinning is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        ActivityController<H5GameActivity> controller = openH5Game();
        controller.get().findViewById(R.id.btn_create_shortcut).performClick();
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // Pinning completes asynchronously, so the toast is read only once a shortcut is pinned.
        waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("已添加桌面", ShadowToast.getTextOfLatestToast());
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("消消乐园", pinned.get(0).getShortLabel().toString());
        // The first game screen is torn down so the launch from the shortcut below runs alone.
        controller.pause().stop().destroy();

        // The home screen starts the game from the shortcut's intent.
        Intent intent = pinned.get(0).getIntent();
        assertEquals("eyo.live.app.SHORTCUT", intent.getAction());
        // Built from the shortcut's intent alone, the screen loads the same game URL.
        H5GameActivity fromShortcut = Robolectric.buildActivity(H5GameActivity.class, intent).setup().get();
        assertEquals(server.baseUrl() + GAME_URL_PATH, shadowOf((WebView) fromShortcut.findViewById(R.id.webView)).getLastLoadedUrl());
        // Adding again from a screen that already has its shortcut shows a different toast,
        // 已添加到桌面, and does not pin a second one.
        fromShortcut.findViewById(R.id.btn_create_shortcut).performClick();
        assertEquals("已添加到桌面", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
    }

    @Test
    public void initSetsTheOrientationAndCallsBeforeItAreRefused() throws Exception {
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        // Separate ids c1 to c3 keep the answers apart, since answerToPage looks up the one for
        // its id.
        callFromPage(web, "c1", "login", "{}");
        JSONObject early = answerToPage(web, "c1");
        // code -1 with 未调用初始化方法: a login before init is refused.
        assertEquals(-1, early.getInt("code"));
        assertEquals("未调用初始化方法", early.getString("msg"));

        callFromPage(web, "c2", "init", "{\"orientation\":\"horizontal\"}");
        // An init without appKey is refused as well, with 请传入appKey.
        assertEquals("请传入appKey", answerToPage(web, "c2").getString("msg"));

        callFromPage(web, "c3", "init", "{\"appKey\":\"ak-g9\",\"orientation\":\"horizontal\"}");
        JSONObject done = answerToPage(web, "c3");
        assertEquals(0, done.getInt("code"));
        // The orientation is applied only after a second of looper time; horizontal maps to
        // landscape.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h5.getRequestedOrientation());
    }

    @Test
    public void loginAnswersTheGameWithTheAppAccountsSubAccount() throws Exception {
        // The app account must exist before the game's login, which adds a sub-account to it.
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        JSONObject login = logInToH5Game(h5, "小号一");

        assertEquals(0, login.getInt("code"));
        // Read back from the test server's state: exactly one sub-account named 小号一 now exists
        // under the user's uid.
        List<com.alibaba.fastjson.JSONObject> subAccounts = TestState.subAccounts(server, user.uid);
        assertEquals(1, subAccounts.size());
        assertEquals("小号一", subAccounts.get(0).getString("nickname"));
        JSONObject player = login.getJSONObject("userInfo");
        // The game's uid is the sub-account's id, while the nickname and avatar come from the app
        // account.
        assertEquals(subAccounts.get(0).getString("id"), player.getString("uid"));
        assertEquals(user.nickname, player.getString("nickName"));
        assertEquals(user.usericon, player.getString("avatar"));

        // The SDK's own handler, user/getUserInfo, now knows the player too.
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "u1", "user/getUserInfo", "{}");
        JSONObject info = answerToPage(web, "u1").getJSONObject("userInfo");
        assertEquals(user.uid, info.getString("uid"));
        assertEquals(user.uName, info.getString("userName"));
        // The uuid in the answer is the HeaderUUID held in PublicCacheManager.
        assertEquals(PublicCacheManager.getInstance().get("HeaderUUID"), info.getString("uuid"));
        // A page on another host, reached from the game, gets no answer.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        callFromPage(web, "u2", "user/getUserInfo", "{}");
        // Lets any reply that might come arrive before checking that none names u2.
        awaitRequests();
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("\"u2\""));

        // The toolbar's sub-accounts and gift pack open for the logged-in player.
        h5.findViewById(R.id.btn_sub_account).performClick();
        // Fragment transactions commit asynchronously; running the pending ones makes the dialog
        // findable by its tag.
        h5.getFragmentManager().executePendingTransactions();
        assertNotNull(h5.getFragmentManager().findFragmentByTag("SubAccountDialog"));
        h5.findViewById(R.id.btn_gift_pkg).performClick();
        h5.getFragmentManager().executePendingTransactions();
        assertNotNull(h5.getFragmentManager().findFragmentByTag("GiftPackageDialog"));
    }

    @Test
    public void loginWithoutAnAppAccountAsksForItFirstAndGoesOnAfterwards() {
        // nanoTime gives a fresh account name for each run, out of 100000 possible suffixes.
        String account = "h5player" + System.nanoTime() % 100000;
        // Registered but not logged in, so the game's login finds no app account.
        register(account, HashUtils.hash("secret123"));
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\"}");
        callFromPage(web, "login", "login", "{}");
        // The game's login asks for an app login first with 需要登录才能操作哦, and OK starts the login
        // screen.
        assertNotNull(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "需要登录才能操作哦"));
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();

        Intent loginIntent = shadowOf(h5).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The login screen is built from the intent the game started, as the system would after
        // OK.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.phoneInput)).setText(account);
        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret123");
        login.findViewById(R.id.loginButton).performClick();

        // Back in the game, the login goes on with the new app account: its sub-accounts open.
        waitFor(() -> h5.getFragmentManager().findFragmentByTag("SubAccountDialog") != null);
    }

    @Test
    public void payOpensTheSdkPayAndAnswersItsResult() throws Exception {
        registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "p1", "pay",
                "{\"gameOrderId\":\"o-1\",\"price\":\"600\",\"itemCode\":\"gem60\",\"itemName\":\"60 宝石\",\"extrasParams\":\"\"}");
        // pay opens GameChargeDialog through a fragment transaction, run here so the lookup by tag
        // succeeds.
        h5.getFragmentManager().executePendingTransactions();
        DialogFragment charge = (DialogFragment) h5.getFragmentManager().findFragmentByTag("GameChargeDialog");
        assertTrue(charge instanceof GameChargeDialog);
        // Backing out of the dialog cancels the payment, which the page gets as code -2 with 取消支付.
        charge.getDialog().onBackPressed();
        JSONObject paid = answerToPage(web, "p1");
        assertEquals(-2, paid.getInt("code"));
        assertEquals("取消支付", paid.getString("msg"));
    }

    @Test
    public void payBeforeTheGameLoggedInAsksForTheLogin() throws Exception {
        registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\"}");
        callFromPage(web, "p1", "pay", "{\"gameOrderId\":\"o-1\",\"price\":\"600\",\"itemCode\":\"gem60\",\"itemName\":\"60 宝石\"}");
        // An answer with no keys: a pay before the game's login gets no reply, only a toast and a
        // login dialog.
        assertEquals(0, answerToPage(web, "p1").length());
        assertEquals("请登录游戏", ShadowToast.getTextOfLatestToast());
        // LoginDialog appears only after the looper idles, because it is posted rather than shown
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(h5.getFragmentManager().findFragmentByTag("LoginDialog"));
        assertNull(h5.getFragmentManager().findFragmentByTag("GameChargeDialog"));
    }

    @Test
    public void aCallNoHandlerTakesIsAnsweredEmpty() throws Exception {
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "x1", "shop/open", "{}");
        // A method no handler takes is still answered, with neither code nor msg.
        assertEquals(0, answerToPage(web, "x1").length());
    }

    @Test
    public void theAppsPagesGetTheLoggedInUserThroughTheBridge() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowH5Activity.class)
                .putExtra("url", server.baseUrl() + "/files/page/event.html").putExtra("title", "活动");
        ShowH5Activity page = Robolectric.buildActivity(ShowH5Activity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // Once the page has loaded, the bridge script it calls through is injected.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.baseUrl() + "/files/page/event.html");
        // The injection is a javascript: URL load, so it shows up as the last loaded URL.
        String injected = shadowOf(web).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:") && injected.contains("_nativeCallJs"));

        // Without a login the page's call asks for one; after it the page gets its answer.
        callFromPage(web, "me1", "user/getPersonalInfo", "{}");
        assertNotNull(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "需要登录才能操作哦"));
        // OK on the login prompt starts LoginActivity, checked right after.
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        UserInfo user = registerAndLogIn();
        live.game.CallbackDispatcher.getInstance().registerKeyed("updateLoginState", true); // as the login screen does
        // The pending me1 call is answered once updateLoginState is signalled, with the new user's
        // data and token.
        JSONObject me = answerToPage(web, "me1");
        assertEquals(0, me.getInt("code"));
        JSONObject info = me.getJSONObject("userInfo");
        assertEquals(user.uid, info.getString("uid"));
        assertEquals(user.nickname, info.getString("nickName"));
        assertEquals(user.uName, info.getString("userName"));
        // The token in the answer is the session token held in DataCache.
        assertEquals(DataCache.getInstance().get("token"), info.getString("token"));
    }

    @Test
    public void aPagesOwnHandlerAnswersThroughTheSameBridge() throws Exception {
        registerAndLogIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipCenterActivity.class)
                .putExtra("title", "VIP福利").putExtra("url", server.baseUrl() + "/files/page/vip.html");
        // The page's own handler for getVipWarfare answers under the same call id scheme, with
        // data that includes vipLevel.
        WebView web = Robolectric.buildActivity(VipCenterActivity.class, intent).setup().get().findViewById(R.id.web_view);
        callFromPage(web, "v1", "getVipWarfare", "{}");
        JSONObject rights = answerToPage(web, "v1");
        assertEquals(0, rights.getInt("code"));
        assertEquals("获取成功", rights.getString("msg"));
        assertTrue(rights.getString("data").contains("vipLevel"));
    }
}
