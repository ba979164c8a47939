/*
 * Exercises the welfare screens opened from the Mine tab: the task center, the lucky wheel, the
 * VIP page served in a WebView, the goods it sells and the coupon list. Server values are set and
 * read through TestState for the account each test registers. The VIP page is driven as its web
 * page would drive it: calls go in through callFromPage under a fresh callback id, and the app's
 * answer is read back under that id. Payments go through WeChat or Alipay choices whose outcomes
 * reach both the toast and the page's answer. The coupon test changes coupons on the server and
 * checks which tab and mark each one moves to.
 */
package live.eyo.app.ui.home.usercenter.welfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.eyo.app.ui.home.usercenter.wallet.BalanceActivity;
import live.eyo.app.ui.home.usercenter.wallet.LotteryActivity;
import live.eyo.app.ui.home.usercenter.wallet.MyPrizeRecordActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.game.BaseFragment;
import live.game.ClickThrottle;
import live.game.R;

/** Welfare from the Mine tab: the task center, the lucky wheel, the VIP page and its goods, and coupons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelfareTest extends AppTestBase {

    /**
     * Counter for callback ids: each page call gets "cb1", "cb2" and so on, so the answer read
     * back belongs to that call and not an earlier one. JUnit builds a new instance per test, so
     * it restarts at 0 for each.
     */
    private int calls;

    /** Taps the task's button as a tap that is not a double tap (taps within a second are dropped). */
    private static void tapTask(TaskCenterActivity tasks, String name) {
        // The task list loads after the screen opens, so the row must exist before its button is
        // found.
        waitFor(() -> textView(tasks.getWindow().getDecorView(), name) != null);
        // Clearing the last click time keeps the throttle from dropping this tap when it follows
        // another within a second.
        ClickThrottle.resetClickTime();
        row(tasks, name).findViewById(R.id.reward_action).performClick();
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, so the list below the level card shows its rows
    public void taskCenterClaimsAFinishedTaskAndEachGoReachesItsScreen() {
        registerAndLogIn();
        TaskCenterActivity tasks = Robolectric.buildActivity(TaskCenterActivity.class, openFromMine(R.id.user_level)).setup().get();
        waitFor(() -> textView(tasks.getWindow().getDecorView(), "每日签到 (0/1)") != null);
        // No phone: the bind-phone banner, and every task locked.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.unbound_layout).getVisibility());
        assertEquals("未解锁", text(row(tasks, "每日签到 (0/1)"), R.id.reward_action_status));
        tapTask(tasks, "每日签到 (0/1)");
        assertEquals("请先绑定手机解锁任务哦", ShadowToast.getTextOfLatestToast());
        tap(tasks, R.id.bind_phone_view);
        // Checks the bind-phone screen was started with the type extra 21.
        assertEquals(21, started(BindPhoneActivity.class).getIntExtra("type", 0));
        tap(tasks, R.id.level_qs);
        assertEquals("等级介绍", started(ShowH5Activity.class).getStringExtra("title"));

        bindPhone(); // as the bind-phone screen does
        // The bound layout replaces the banner as soon as the phone is bound, before any refresh.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.bound_layout).getVisibility());
        // Calling onRefresh directly does what the pull gesture would, reloading the task counts.
        tasks.onRefresh(); // pull to refresh
        ViewGroup tabs = tasks.findViewById(R.id.tab_container);
        // The second tab's first child holds its label; after the refresh it counts the bound
        // phone as 1 of 3 growth tasks done.
        waitFor(() -> "成长任务(1/3)".equals(((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0)).getText().toString()));
        tabs.getChildAt(1).performClick();
        waitFor(() -> textView(tasks.getWindow().getDecorView(), "绑定手机 (1/1)") != null);
        assertEquals("领取奖励", text(row(tasks, "绑定手机 (1/1)"), R.id.reward_action_status));
        tapTask(tasks, "绑定手机 (1/1)");
        // The claim adds 100 points and 50 experience; points start at 0, so the points view shows
        // 100.
        waitFor(() -> "领取成功，积分+100,经验+50".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已完成", text(row(tasks, "绑定手机 (1/1)"), R.id.reward_action_status));
        assertEquals("100", text(tasks, R.id.points_view));

        // "Go" on a growth task opens the profile; on a daily one, Home.
        tapTask(tasks, "设置头像 (0/1)");
        assertEquals(1, started(PersonalAccountPagerActivity.class).getIntExtra("curPager", -1));
        // Back to the first tab, whose tasks are the daily ones.
        tabs.getChildAt(0).performClick();
        tapTask(tasks, "下载一款游戏 (0/1)");
        started(HomeActivity.class);
    }

    @Test
    public void luckyWheelSpendsAChanceOnAPrizeThatShowsInMyPrizes() throws Exception {
        UserInfo user = registerAndLogIn();
        TestState.set(server, user.uid, "totalRecharge", 10000); // one chance
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, openFromMine(R.id.lay_balance)).setup().get();
        tap(wallet, R.id.ll_balance);
        BalanceActivity balance = open(BalanceActivity.class);
        waitFor(() -> "您有1次抽奖机会".equals(text(balance, R.id.lottery_times_text)));
        tap(balance, R.id.lottery_times_text);
        LotteryActivity lottery = open(LotteryActivity.class);
        // The wheel can only turn once its plate image has loaded.
        waitFor(() -> ((ImageView) lottery.findViewById(R.id.plate_image)).getDrawable() != null);
        assertEquals("您剩余 1 次抽奖机会", text(lottery, R.id.remaining_times_text));

        tap(lottery, R.id.spin_button);
        // The remaining count drops as soon as the server answers, before the wheel has stopped.
        waitFor(() -> "您剩余 0 次抽奖机会".equals(text(lottery, R.id.remaining_times_text)));
        // Advancing the main looper's clock by 7 seconds runs the wheel's timed steps, so the
        // prize dialog shows without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the wheel turns
        View dialog = popup(R.id.tv_desc);
        String prize = ((List<JSONObject>) TestState.get(server, user.uid, "prizes")).get(0).getString("prizeName");
        assertEquals(prize, text(dialog, R.id.tv_desc));
        // The digits of the prize name give its amount, compared with the server balance of the
        // prize's kind.
        int value = Integer.parseInt(prize.replaceAll("\\D", ""));
        if (prize.endsWith("积分")) {
            assertEquals(value, TestState.get(server, user.uid, "pointsValue"));
        } else if (prize.endsWith("游币")) {
            assertEquals(value, TestState.get(server, user.uid, "pMoney"));
        } else {
            // Any other prize is a coupon, so exactly one coupon must now be recorded.
            assertEquals(1, ((List<?>) TestState.get(server, user.uid, "coupons")).size());
        }
        tap(lottery, R.id.spin_button);
        assertEquals("抽奖次数用完了哦", ShadowToast.getTextOfLatestToast());

        tap(lottery, R.id.my_prize_record);
        MyPrizeRecordActivity prizes = open(MyPrizeRecordActivity.class);
        waitFor(() -> textView(prizes.getWindow().getDecorView(), prize) != null);
    }

    /** The page's call of this handler, and the app's answer to it. */
    private JSONObject call(VipCenterActivity vip, String method, String parameters) throws Exception {
        WebView web = vip.findViewById(R.id.web_view);
        String id = "cb" + ++calls;
        callFromPage(web, id, method, parameters);
        // The answer is read back under the same id and parsed into a JSON object.
        return JSON.parseObject(answerToPage(web, id).toString());
    }

    private VipCenterActivity vipPage() {
        VipCenterActivity vip = Robolectric.buildActivity(VipCenterActivity.class, openFromMine(R.id.user_vip_level)).setup().get();
        // The VIP page is reached through the Mine tab's VIP level entry, which passes this title.
        assertEquals("VIP福利", vip.getIntent().getStringExtra("title"));
        return vip;
    }

    @Test
    public void vipPageListsRightsAndClaimsOnePerLevel() throws Exception {
        UserInfo user = registerAndLogIn();
        // 1000 of total recharge makes VIP 1.
        TestState.set(server, user.uid, "totalRecharge", 1000); // VIP 1
        VipCenterActivity vip = vipPage();
        JSONObject rights = call(vip, "getVipWarfare", "{}");
        assertEquals(0, rights.getIntValue("code"));
        JSONObject page = JSON.parseObject(rights.getString("data"));
        assertEquals(1, page.getIntValue("vipLevel"));
        // Status 1 marks the reached level 1 right as claimable and 0 the unreached level 2 right;
        // after the claim the first becomes 2.
        assertEquals(1, page.getJSONArray("rights").getJSONObject(0).getIntValue("status"));
        assertEquals(0, page.getJSONArray("rights").getJSONObject(1).getIntValue("status"));

        JSONObject claimed = call(vip, "receiveVipWarfare", "{\"vipLevel\":\"1\"}");
        assertEquals("领取成功", claimed.getString("msg"));
        // Claiming the level 1 right adds 100 platform currency.
        assertEquals(100, TestState.get(server, user.uid, "pMoney"));
        page = JSON.parseObject(call(vip, "getVipWarfare", "{}").getString("data"));
        assertEquals(2, page.getJSONArray("rights").getJSONObject(0).getIntValue("status"));

        // A level not reached, and a right already claimed, are refused.
        assertEquals("VIP等级不足", call(vip, "receiveVipWarfare", "{\"vipLevel\":\"2\"}").getString("msg"));
        assertEquals("该权益已领取", call(vip, "receiveVipWarfare", "{\"vipLevel\":\"1\"}").getString("msg"));
        // The refusal also reaches the user as a toast.
        assertEquals("该权益已领取", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipGoodsAreBoughtThroughPayControllerAndTheResultGoesBackToThePage() throws Exception {
        UserInfo user = registerAndLogIn();
        VipCenterActivity vip = vipPage();
        JSONObject goods = JSON.parseObject(call(vip, "getVipWarfare", "{}").getString("data"))
                .getJSONArray("goods").getJSONObject(0);
        JSONObject parameters = new JSONObject();
        // Copies these eight fields of the first goods item, each as a string, into the parameters
        // the page would send to buyGoods.
        for (String key : new String[] {"title", "name", "iconUrl", "type", "originalPrice", "price", "vipGoodsId", "discount"}) {
            parameters.put(key, goods.getString(key));
        }
        WebView web = vip.findViewById(R.id.web_view);
        callFromPage(web, "buy", "buyGoods", parameters.toJSONString());
        BuyGoodsActivity buy = open(BuyGoodsActivity.class);
        // The goods sell 1000 currency at ¥9.00, shown as a 9折 discount.
        assertEquals("1000游币", text(buy, R.id.name));
        assertEquals("¥9.00", text(buy, R.id.price));
        assertEquals("9折优惠", text(buy, R.id.discount));
        // The pay choices as they pay: WeChat (1, ticked until another is tapped) and Alipay (2).
        assertEquals("微信支付", text(buy, R.id.mode1_checkbox));
        assertTrue(((CheckBox) buy.findViewById(R.id.mode1_checkbox)).isChecked());
        assertEquals("支付宝支付", text(buy, R.id.mode2_checkbox));

        // Alipay answers that it was not paid; the page hears it.
        tap(buy, R.id.mode2_layout);
        tap(buy, R.id.confirm_btn);
        waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        // Alipay's cancel code 6001 is passed to the page in the answer, and the screen stays open
        // for another choice.
        assertEquals(6001, answerToPage(web, "buy").getInt("code"));
        assertFalse(buy.isFinishing());

        payWithWeChat(user.uid, () -> {
            tap(buy, R.id.mode1_layout);
            tap(buy, R.id.confirm_btn);
        });
        waitFor(buy::isFinishing);
        assertEquals(0, answerToPage(web, "buy").getInt("code"));
        assertEquals("充值成功", answerToPage(web, "buy").getString("msg"));
        // The paid 900 credits the full 1000 currency.
        assertEquals(1000, TestState.get(server, user.uid, "pMoney"));
        // Newest first: 900 by WeChat, paid, then the earlier 900 by Alipay, unpaid.
        assertEquals("[900 by 1, paid, 900 by 2, unpaid]", TestState.payments(server, user.uid).toString());

        // Turned (recreated) after onDestroy dropped the handed item: 确认 refuses instead of crashing.
        callFromPage(web, "again", "buyGoods", parameters.toJSONString());
        // Builds the screen from the intent started by the second buyGoods call, then recreates
        // it.
        ActivityController<BuyGoodsActivity> turned = Robolectric.buildActivity(BuyGoodsActivity.class, started(BuyGoodsActivity.class)).setup();
        turned.recreate();
        // Clears earlier toasts so only one raised by this tap can match.
        ShadowToast.reset();
        tap(turned.get(), R.id.confirm_btn);
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
    }

    private static String tabLabel(MyCouponActivity coupons, int tab) {
        TabLayout tabs = coupons.findViewById(R.id.tab_layout);
        // Each tab's count is the text of the text view in its custom view.
        return text(tabs.getTabAt(tab).getCustomView(), R.id.text_view);
    }

    @Test
    public void myCouponsShowsUnusedUsedAndExpiredWithCounts() throws Exception {
        UserInfo user = registerByPhoneAndLogIn();
        // The gift holds two coupons, c1 and c2.
        post("welfareEyo", "receiveGifts", new HashMap<>()); // the new-user gift of Home's popup
        MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class, openFromMine(R.id.lay_my_discount)).setup().get();
        waitFor(() -> textView(coupons.getWindow().getDecorView(), "新人充值券") != null);
        assertNotNull(textView(coupons.getWindow().getDecorView(), "新人无门槛券"));
        assertEquals("(2)", tabLabel(coupons, 0));
        // A tab with no coupons shows no count at all, not "(0)".
        assertEquals("", tabLabel(coupons, 1));

        // One is used by a game's pay, the other runs out.
        TestState.setCoupon(server, user.uid, "c1", "isUsed", true);
        TestState.setCoupon(server, user.uid, "c1", "usedTime", System.currentTimeMillis());
        // c1 becomes used now and c2's limit one second in the past, so c2 has expired.
        TestState.setCoupon(server, user.uid, "c2", "limitTime", System.currentTimeMillis() - 1000);
        ViewPager pager = coupons.findViewById(R.id.view_pager);
        // The adapter's fragments in tab order: 0 unused, 1 used, 2 expired.
        List<BaseFragment> pages = ((MyCouponActivity.CouponPagerAdapter) pager.getAdapter()).fragments;
        pager.setCurrentItem(1);
        // Moving to the used page loads it, and the counts shown are the new ones.
        waitFor(() -> textView(pages.get(1).getView(), "新人充值券") != null);
        // With both coupons gone from the unused tab, its count is blank.
        assertEquals("", tabLabel(coupons, 0));
        assertEquals("(1)", tabLabel(coupons, 1));
        assertEquals("(1)", tabLabel(coupons, 2));
        assertEquals(R.drawable.bg_coupon_used, couponMark(pages.get(1), "新人充值券"));
        pager.setCurrentItem(2);
        waitFor(() -> textView(pages.get(2).getView(), "新人无门槛券") != null);
        // The expired coupon keeps the plain mark, while the used one got bg_coupon_used.
        assertEquals(R.drawable.bg_coupon, couponMark(pages.get(2), "新人无门槛券"));
    }

    /** The drawable of the mark on the coupon row with that name. */
    private static int couponMark(BaseFragment page, String name) {
        // The coupon row is the grandparent of the view showing its name.
        View row = (View) textView(page.getView(), name).getParent().getParent();
        // Robolectric's drawable shadow reports the resource id the drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.coupon_icon)).getDrawable()).getCreatedFromResId();
    }
}
