/*
 * Robolectric tests drive SplashActivity and HomeActivity as built activities and judge each step
 * by the activity it starts next, read from the shadow's queue of started intents. State passes
 * between activities through the DataCache singleton, under the keys "SplashAD", "DetailGameInfo"
 * and "taskTip". Delayed work runs only when the main looper's clock is idled forward. Helpers
 * inherited from AppTestBase poll conditions and create logged-in accounts. A test that needs the
 * splash ad launches once beforehand, because that first launch goes to the guide.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.SplashADModel;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.setting.SettingActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;
import live.game.DataCache;
import live.game.R;

/** The start's loose ends and Home's shell: the splash ad's tap and timeout, the quick jumps, back to exit and the Mine dot. */
public class HomeShellTest extends AppTestBase {

    private static SplashActivity launch() {
        // The intent carries the launcher's action and category, so SplashActivity starts as it
        // would from the home screen; setup() takes it through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Each call consumes intents from the queue, so repeated calls read later starts. Intents with
     * no component are skipped and lost. Null means the queue ran dry.
     */
    private static Intent next(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static String nextScreen(Activity activity) {
        Intent intent = next(activity);
        // Null here means no explicit activity was started since the last read.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Intent jump(int quickJump) {
        // The intent names no activity: it only carries the quickJump extra, whether given to
        // buildActivity or to newIntent.
        return new Intent().putExtra("quickJump", quickJump);
    }

    @Test
    public void tappingTheCachedAdOpensItsGameThroughHome() {
        launch(); // the first launch shows the guide
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // Home caches the ad 5 s after start
        // Caching may finish after the idle, so the test polls until the ad is in DataCache.
        waitFor(() -> DataCache.getInstance().get("SplashAD") != null);

        // The second launch is no longer the first, so the splash can show the cached ad instead
        // of the guide.
        SplashActivity splash = launch();
        View ad = splash.findViewById(R.id.id_ad_image);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        ad.performClick();
        // The tap does not open the game directly: it goes to Home with a quick-jump code, and the
        // game travels in DataCache rather than in the intent.
        Intent home = next(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HomeActivity.QUICK_JUMP_GAME_DETAIL, home.getIntExtra("quickJump", -1));
        assertEquals("g1", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        assertTrue(splash.isFinishing());

        // Handing that same intent to a fresh Home shows that Home performs the jump and starts
        // the game's detail page.
        HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals(GameDetailActivity.class.getName(), nextScreen(shown));
    }

    @Test
    public void anAdThatHasNotLoadedAfterTwoSecondsGivesWayToHome() throws Exception {
        assertEquals(GuideActivity.class.getName(), nextScreen(launch())); // the first launch shows the guide
        // Port 0 picks a free loopback port, and the socket never accepts, so a request for the ad
        // picture gets no answer and the picture never loads. try-with-resources closes the socket
        // after the checks.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SplashADModel ad = new SplashADModel();
            ad.adPicPath = "http://127.0.0.1:" + silent.getLocalPort() + "/ad.png"; // answers nothing
            ad.gameId = "g1";
            ad.timeMillis = System.currentTimeMillis();
            DataCache.getInstance().put("SplashAD", ad);

            SplashActivity splash = launch();
            // Idling 1900 ms and then 200 ms more brackets the two-second limit: nothing has
            // started at 1.9 s, and Home has started by 2.1 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            assertNull(nextScreen(splash));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(HomeActivity.class.getName(), nextScreen(splash));
            assertTrue(splash.isFinishing());
            // The view id_ad_ta stays GONE because the ad never showed.
            assertEquals(View.GONE, splash.findViewById(R.id.id_ad_ta).getVisibility());
        }
    }

    @Test
    public void eachQuickJumpReachesItsScreen() {
        // Logged out, both the wallet and the task-center jumps start LoginActivity instead of
        // their screens.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, jump(HomeActivity.QUICK_JUMP_WALLET)).setup();
        HomeActivity home = controller.get();
        assertEquals(LoginActivity.class.getName(), nextScreen(home)); // the wallet needs a login
        // newIntent hands a further jump to the Home already running, so `home` keeps reading the
        // same activity's started intents.
        controller.newIntent(jump(HomeActivity.QUICK_JUMP_TASK_CENTER));
        assertEquals(LoginActivity.class.getName(), nextScreen(home));

        registerAndLogIn();
        controller.newIntent(jump(HomeActivity.QUICK_JUMP_WALLET));
        Intent wallet = next(home);
        assertEquals(WalletActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet is opened with the extra "jump" set to 1.
        assertEquals(1, wallet.getIntExtra("jump", 0));
        controller.newIntent(jump(HomeActivity.QUICK_JUMP_TASK_CENTER));
        assertEquals(TaskCenterActivity.class.getName(), nextScreen(home));
        controller.newIntent(jump(HomeActivity.QUICK_JUMP_WITHDRAW));
        // The withdraw jump starts no screen; it only shows a toast.
        assertEquals("提现功能即将开放，敬请期待", ShadowToast.getTextOfLatestToast());

        ViewPager pager = home.findViewById(R.id.id_vp);
        controller.newIntent(jump(HomeActivity.QUICK_JUMP_SWITCH_TAB));
        // The tab switch is delayed: right after the intent the pager is still on page 0, and it
        // moves only after 100 ms of looper time.
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, pager.getCurrentItem()); // the trade tab
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // A real 1.6 s sleep, not an idle of the looper's clock, is what passes the 1.5 s window
        // here, so the next press starts a new pair instead of finishing.
        Thread.sleep(1600);
        home.onBackPressed(); // too late: asks again
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** The badge view on the Mine tab of Home's bottom bar. */
    private static View mineDot(HomeActivity home) {
        ViewGroup tabs = home.findViewById(R.id.bottom_navigation_bar_item_container);
        // The Mine tab item is the bar container's child at TAB_INDEX_MINE; the badge is searched
        // for inside that item.
        return badge(tabs.getChildAt(HomeActivity.TAB_INDEX_MINE));
    }

    private static View badge(View view) {
        // Views are matched by the simple name of their runtime class, not by type. The search is
        // depth-first in child order, returns the first match, and returns null when none is
        // found.
        if (view.getClass().getSimpleName().equals("BadgeTextView")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = badge(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMineDotShowsForAWaitingTaskAndSignInAndClearsOnLogout() throws Exception {
        registerByPhoneAndLogIn(); // not signed in today; the bound phone finishes a task
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ViewGroup tabs = home.findViewById(R.id.bottom_navigation_bar_item_container);
        tabs.getChildAt(HomeActivity.TAB_INDEX_MINE).performClick();
        // The dot is checked only after DataCache holds TRUE under "taskTip".
        waitFor(() -> Boolean.TRUE.equals(DataCache.getInstance().get("taskTip")));
        waitFor(() -> mineDot(home).getVisibility() == View.VISIBLE);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Logging out happens on a separate SettingActivity, through its button and the OK of the
        // confirm dialog that follows.
        settings.findViewById(R.id.loginOutButton).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
        // Pausing and resuming Home gives it the chance to see the logout, after which the dot
        // must no longer be visible.
        controller.pause().resume();
        waitFor(() -> mineDot(home).getVisibility() != View.VISIBLE);
    }
}
