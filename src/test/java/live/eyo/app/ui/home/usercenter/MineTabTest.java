/*
 * Drives the Mine tab of Home under Robolectric against a stub server whose per-user state
 * TestState seeds and reads back. mineTab builds Home and keeps its controller in the home field,
 * so backOnHome and mineDot can later pause and resume it and inspect its bottom bar. tapped
 * clears earlier activity starts before a click, so the intent it returns belongs to that click
 * alone. The tests cover the user card's level, experience and VIP figures, where each shortcut
 * leads, the prompts shown when logged out, the sign-in that needs a bound phone, the message dot,
 * and the customer-service actions for dialling and chat, including those on the Trade tab.
 */
package live.eyo.app.ui.home.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.eyo.app.ui.home.message.MessageActivity;
import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.mine.MyCollectActivity;
import live.eyo.app.ui.home.usercenter.mine.MyGamesActivity;
import live.eyo.app.ui.home.usercenter.mine.MyGiftsActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.eyo.app.ui.home.usercenter.setting.SettingActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;
import live.eyo.app.ui.home.usercenter.welfare.VipCenterActivity;
import live.game.DataCache;
import live.game.R;

/** The Mine tab: the user card, tips and shortcuts, the daily sign-in, messages and customer service. */
public class MineTabTest extends AppTestBase {

    /**
     * Set by mineTab and by the Trade-tab test; backOnHome and mineDot read it, so they work only
     * after one of those has built Home.
     */
    private ActivityController<HomeActivity> home;

    /** Home with its Mine tab shown; the tab's page. */
    private View mineTab() {
        // setup() takes the activity through create, start and resume, so the bottom bar and the
        // pager exist before the click.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewGroup) home.get().findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(HomeActivity.TAB_INDEX_MINE).performClick();
        // The bottom-bar click selects the Mine page; the same index then picks that page's
        // fragment from the pager's adapter, and its view is returned.
        ViewPager pager = home.get().findViewById(R.id.id_vp);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(HomeActivity.TAB_INDEX_MINE).getView();
    }

    /** Taps the view; the screen it started (the class name) after what Home started itself. */
    private static String tapped(View root, int id) {
        // The call in the condition consumes one recorded start on each pass, so the empty body is
        // all the loop needs; afterwards, getNextStartedActivity reports only what the click
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier screens
        }
        root.findViewById(id).performClick();
        // This gives null when the click started nothing, for example when it showed a dialog
        // instead. It gives the action when the intent names no component, as an implicit intent
        // does, and otherwise the target's class name, such as WalletActivity's for lay_balance.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /**
     * Leaves Home and comes back to it, which reads the tips again. The bottom bar hides the dot with
     * an animation as it is built; the clock runs past its end first, as on a device the answers come later.
     */
    private void backOnHome() {
        // Advancing the main looper by one second runs the bar's queued animation steps. Without
        // this, a hide still pending could act after the resume shows the dot again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // pause() then resume() runs onPause and onResume on the same instance; the activity is
        // not recreated.
        home.pause().resume();
    }

    /** The dot on the Mine tab of Home's bottom bar. */
    private View mineDot() {
        // Searches the Mine item of the bottom bar for the badge view; if none is found, the
        // caller's getVisibility() throws.
        return badge(((ViewGroup) home.get().findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(HomeActivity.TAB_INDEX_MINE));
    }

    /**
     * Depth-first, pre-order search that returns the first view whose simple class name is
     * BadgeTextView, or null. Any class with that simple name in any package matches.
     */
    private static View badge(View view) {
        if (view.getClass().getSimpleName().equals("BadgeTextView")) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view never enters the loop and
        // falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = badge(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theMineTabShowsTheUserWithLevelVipAndTipsAndEachShortcutReachesItsScreen() throws Exception {
        // Binding the phone completes a task whose reward stays unclaimed; the task tip below
        // relies on this.
        UserInfo user = registerAndLogIn();
        bindPhone(); // finishes the bind-phone task: its reward waits
        // Experience and recharge are written straight into the server state, so the card's
        // figures come from these values alone.
        TestState.set(server, user.uid, "expValue", 150);
        TestState.set(server, user.uid, "totalRecharge", 1000); // VIP1, its right not claimed
        View mine = mineTab();
        // The card fills in asynchronously; waiting on the level label makes sure the profile has
        // arrived before the other fields are read.
        waitFor(() -> "LV.2".equals(text(mine, R.id.user_level)));
        assertEquals(user.nickname, text(mine, R.id.textViewUserName));
        assertEquals("ID：" + user.outUserId, text(mine, R.id.textViewUserId));
        assertEquals("LV.2", text(mine, R.id.exp_level_text));
        assertEquals("LV.3", text(mine, R.id.next_level_text));
        assertEquals("150", text(mine, R.id.exp_diff_text)); // 300 for LV.3
        // 25 matches the share of the way from LV.2's 100 to LV.3's 300: (150−100) out of
        // (300−100) is 50 out of 200.
        assertEquals(25, ((ProgressBar) mine.findViewById(R.id.progress_exp)).getProgress());
        // The VIP and task tips come from separate answers, so each is waited for on its own.
        waitFor(() -> mine.findViewById(R.id.tip_vip).getVisibility() == View.VISIBLE);
        waitFor(() -> mine.findViewById(R.id.tip_task).getVisibility() == View.VISIBLE);
        // Nothing sets a sign day here, so the card offers the sign-in label, with its icon shown.
        assertEquals("签到", text(mine, R.id.text_sign));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.icon_sign).getVisibility());
        backOnHome(); // the card shows the level the server sent
        waitFor(() -> mineDot().getVisibility() == View.VISIBLE);
        // VIP1 follows from the totalRecharge of 1000 set above, and shows only after the resume
        // reloads the card.
        assertEquals("VIP1", text(mine, R.id.user_vip_level));

        // Each assertion stands alone, because tapped clears earlier starts. Some targets are
        // reached from two entries: the avatar and the homepage row both lead to
        // PersonalPageActivity, and the level and VIP labels lead to the task and VIP centres.
        assertEquals(WalletActivity.class.getName(), tapped(mine, R.id.lay_balance));
        assertEquals(MyCouponActivity.class.getName(), tapped(mine, R.id.lay_my_discount));
        assertEquals(MessageActivity.class.getName(), tapped(mine, R.id.lay_article));
        assertEquals(MyGiftsActivity.class.getName(), tapped(mine, R.id.lay_my_gift));
        assertEquals(MyGamesActivity.class.getName(), tapped(mine, R.id.lay_my_game));
        assertEquals(MyCollectActivity.class.getName(), tapped(mine, R.id.lay_my_collect));
        assertEquals(PersonalPageActivity.class.getName(), tapped(mine, R.id.lay_my_homepage));
        assertEquals(PersonalPageActivity.class.getName(), tapped(mine, R.id.icon_user));
        assertEquals(DownloadManagerActivity.class.getName(), tapped(mine, R.id.btn_game_home));
        assertEquals(SettingActivity.class.getName(), tapped(mine, R.id.more));
        assertEquals(VipCenterActivity.class.getName(), tapped(mine, R.id.lay_vip_welfare));
        assertEquals(VipCenterActivity.class.getName(), tapped(mine, R.id.user_vip_level));
        assertEquals(TaskCenterActivity.class.getName(), tapped(mine, R.id.lay_task_center));
        assertEquals(TaskCenterActivity.class.getName(), tapped(mine, R.id.user_level));
    }

    @Test
    public void loggedOutTheEntriesAskToLogIn() {
        // No user is logged in here, so the card is built for a guest.
        View mine = mineTab();
        assertEquals("注册/登录", text(mine, R.id.textViewUserName));
        // The avatar goes straight to LoginActivity, with no dialog first.
        assertEquals(LoginActivity.class.getName(), tapped(mine, R.id.icon_user));
        // My Games starts nothing at once; it shows the confirm dialog read below, and only its OK
        // button starts login.
        assertNull(tapped(mine, R.id.lay_my_game));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您还没有登录，是否立即去登录？", ((TextView) dialog.findViewById(R.id.longto_confirm_dialog_title)).getText().toString());
        dialog.findViewById(R.id.longto_confirm_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInNeedsAPhoneGivesTheRewardOnceADay() throws Exception {
        UserInfo user = registerAndLogIn();
        // At 90 experience, the sign-in's +20 makes 110, which crosses the 100 that LV.2 needs;
        // the toast asserted below depends on this.
        TestState.set(server, user.uid, "expValue", 90);
        View mine = mineTab();
        waitFor(() -> "签到".equals(text(mine, R.id.text_sign)));

        // No phone: the app asks to bind one.
        assertNull(tapped(mine, R.id.text_sign));
        // The latest dialog is the bind-phone prompt that the tap above opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要绑定手机号才能签到哦", ((TextView) dialog.findViewById(R.id.longto_confirm_dialog_title)).getText().toString());
        dialog.findViewById(R.id.longto_confirm_dialog_ok).performClick();
        Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bind.getComponent().getClassName());
        // Reading with a default of 0 means a missing extra fails the check, because the bind
        // screen must receive exactly 21.
        assertEquals(21, bind.getIntExtra("type", 0));

        // Binding the phone lifts the requirement, so the same tap now reaches the server.
        bindPhone();
        tapped(mine, R.id.text_sign);
        // popup waits for the reward popup that holds tv_points and returns its content view.
        View reward = popup(R.id.tv_points);
        assertEquals("积分+10", text(reward, R.id.tv_points));
        assertEquals("经验+20", text(reward, R.id.tv_growth));
        assertTrue(ShadowToast.showedToast("恭喜您升级到 LV.2")); // 110 of the 100 LV.2 needs
        assertEquals("已签到", text(mine, R.id.text_sign));
        assertEquals("LV.2", text(mine, R.id.user_level));
        // The server now holds 0 + 10 points and 90 + 20 = 110 experience, matching the popup's
        // figures.
        assertEquals(10, TestState.get(server, user.uid, "pointsValue"));
        assertEquals(110, TestState.get(server, user.uid, "expValue"));
        // The popup's confirm button leads on to the task centre.
        reward.findViewById(R.id.rl_confirm).performClick();
        assertEquals(TaskCenterActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Signed: a tap does nothing; a sign-in the server already has (from another device) is refused.
        assertNull(tapped(mine, R.id.text_sign));
        // Clearing the cached flag makes the client treat the user as not signed, so the tap goes
        // to the server. The server still has today's sign-in and refuses it, and the points stay
        // at 10.
        DataCache.getInstance().put("isSign", false);
        tapped(mine, R.id.text_sign);
        waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, TestState.get(server, user.uid, "pointsValue"));
    }

    @Test
    public void theMessageCenterClearsTheMessageDot() throws Exception {
        UserInfo user = registerAndLogIn();
        // Storing today's date as the server's sign day marks the user as signed before Home
        // loads. The format uses the device's default time zone.
        TestState.set(server, user.uid, "signDay", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // A leftover unread count is cached before Home starts, so the dot should show it once the
        // tips are read.
        DataCache.getInstance().put("msgCount", 3); // unread messages from the last run
        View mine = mineTab();
        waitFor(() -> "已签到".equals(text(mine, R.id.text_sign)));
        backOnHome();
        waitFor(() -> mineDot().getVisibility() == View.VISIBLE);

        assertEquals(MessageActivity.class.getName(), tapped(mine, R.id.lay_article));
        // tapped only records the start, so MessageActivity is built here to run it; opening it
        // resets the cached count to 0.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals(0, DataCache.getInstance().get("msgCount"));
        assertTrue(textView(messages.getWindow().getDecorView(), "暂无消息").isShown());
        // The resume reads the tips again, and with no unread messages left, the dot hides.
        home.pause().resume();
        waitFor(() -> mineDot().getVisibility() != View.VISIBLE);
    }

    @Test
    public void customerServiceDialsTheServedNumberOrOpensQqChat() {
        View mine = mineTab();
        // The chat icon is tapped only once the service data is in the cache.
        waitFor(() -> DataCache.getInstance().get("serviceModel") != null);
        // With activity checking on, starting an intent that no registered activity resolves
        // throws ActivityNotFoundException. This is why a dialer is registered before dialling,
        // and why QQ is missing until installQq runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The dialer component gets a DIAL filter for tel: URIs, so the dial intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.dialer", "Dialer"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.dialer", "Dialer"), filter(Intent.ACTION_DIAL, "tel"));

        // The chat icon opens a popup sheet, not an activity.
        tapped(mine, R.id.icon_chat);
        View sheet = popup(R.id.tv_first);
        assertEquals("客服电话", text(sheet, R.id.tv_first));
        sheet.findViewById(R.id.tv_first).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number in the tel: URI is whatever the stub server serves.
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());

        // No QQ on the device, then with QQ.
        tapped(mine, R.id.icon_chat);
        // With no activity for the chat scheme, the second choice shows a toast instead of
        // starting anything.
        popup(R.id.tv_second).findViewById(R.id.tv_second).performClick();
        assertEquals("没有安装QQ", ShadowToast.getTextOfLatestToast());
        installQq();
        tapped(mine, R.id.icon_chat);
        popup(R.id.tv_second).findViewById(R.id.tv_second).performClick();
        // After installQq, the same choice starts a VIEW intent whose URI carries the served chat
        // number.
        assertEquals(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800012345"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        tapped(mine, R.id.icon_chat);
        View cancel = popup(R.id.tv_cancel);
        // Cancel only closes the popup, so no start is recorded after it.
        cancel.findViewById(R.id.tv_cancel).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Builds a filter for the given action and URI scheme, with CATEGORY_DEFAULT added; implicit
     * startActivity intents resolve only to activities that list that category.
     */
    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Registers a QQ activity that takes VIEW intents for the mqqwpa scheme, so chat intents
     * resolve while activity checking is on.
     */
    private static void installQq() {
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "JumpActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(qq, filter(Intent.ACTION_VIEW, "mqqwpa"));
    }

    @Test
    public void theTradeTabAndTheSellerCentreOpenQqChatAfterAConfirm() {
        registerAndLogIn();
        // Here Home's bottom-bar item 2 is clicked instead of the Mine tab; the home field is
        // still set, as mineTab would set it.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewGroup) home.get().findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(2).performClick();
        ViewPager pager = home.get().findViewById(R.id.id_vp);
        View trade = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
        // The wait covers both the cached service data and the inflated header button of the Trade
        // page.
        waitFor(() -> DataCache.getInstance().get("serviceModel") != null && trade.findViewById(R.id.header_service_btn) != null);
        installQq();
        // Checking is turned on after QQ is registered, so the chat intent resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The service button sits on the inner pager's page 0 and the apply-header image on page
        // 1; each is tapped on its own page.
        for (int id : new int[] {R.id.header_service_btn, R.id.apply_header_image_view}) {
            ViewPager pages = trade.findViewById(R.id.viewPager);
            pages.setCurrentItem(id == R.id.header_service_btn ? 0 : 1);
            View page = ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
            // The page's view may inflate after setCurrentItem, so the tap waits for the target
            // view to exist.
            waitFor(() -> page.findViewById(id) != null);
            // Here too, the tap first asks for confirmation and starts nothing until OK is
            // pressed.
            assertNull(tapped(page, id));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("确认发起QQ聊天联系客服？", ((TextView) dialog.findViewById(R.id.longto_confirm_dialog_title)).getText().toString());
            dialog.findViewById(R.id.longto_confirm_dialog_ok).performClick();
            // Both entries end in the same chat URI that the Mine tab's sheet uses.
            assertEquals(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800012345"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        }
    }
}
