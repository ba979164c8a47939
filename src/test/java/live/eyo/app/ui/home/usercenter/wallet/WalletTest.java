/*
 * Walks the wallet reached from the Mine tab's balance entry, using the server state set through
 * TestState for the logged-in account. It covers the balances shown and the jump from a
 * notification. It also covers recharge, where the order list shows which orders were placed and
 * paid, and the exchange of points for platform currency. A last test builds one bill entry of
 * each kind through real flows and posts, then reads them back through each screen's bill link and
 * a game purchase's detail. Amounts are kept in hundredths on the server and shown in yuan, as the
 * numbers below trace.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import cn.zalvatra.gamesdk.WebviewActivity;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.DataCache;
import live.game.R;

/** The wallet from the Mine tab: balances, recharge through PayController, exchange and bills. */
public class WalletTest extends AppTestBase {

    /**
     * The account logged in before each test; its uid keys every server value the tests set or
     * read.
     */
    private UserInfo user;

    @Before
    public void logIn() {
        user = registerAndLogIn();
        // Tests start only once the app has cached the lucky-draw base data under "luckDrawBase"
        // after login.
        waitFor(() -> DataCache.getInstance().get("luckDrawBase") != null);
    }

    private WalletActivity wallet() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, openFromMine(R.id.lay_balance)).setup().get();
        // The money text stays empty until the wallet has been read, so a non-empty value means
        // the screen is loaded.
        waitFor(() -> !text(wallet, R.id.tv_v_money).isEmpty());
        return wallet;
    }

    @Test
    public void walletShowsThePurseAndQuickJumpOpensTheBalance() throws Exception {
        TestState.set(server, user.uid, "vMoney", 12345);
        TestState.set(server, user.uid, "pMoney", 60);
        TestState.set(server, user.uid, "pointsValue", 320);
        TestState.set(server, user.uid, "totalRecharge", 20000);
        WalletActivity wallet = wallet();
        // vMoney 12345 is hundredths, so it shows as ¥123.45 here and 123.45 on the balance page.
        assertEquals("¥123.45", text(wallet, R.id.tv_v_money));
        assertEquals("60", text(wallet, R.id.tv_p_money));
        assertEquals("320", text(wallet, R.id.tv_points_value));

        tap(wallet, R.id.ll_balance);
        BalanceActivity balance = open(BalanceActivity.class);
        assertEquals("123.45", text(balance, R.id.balance_text));
        // A totalRecharge of 20000 gives two draws; WelfareTest shows 10000 giving one.
        assertEquals("您有2次抽奖机会", text(balance, R.id.lottery_times_text));
        tap(balance, R.id.withdraw_button);
        assertEquals("提现功能即将开放，敬请期待", ShadowToast.getTextOfLatestToast());

        // quickJump 30 (a notification's jump): Home opens the wallet, which opens the balance page.
        Robolectric.buildActivity(HomeActivity.class, new Intent(wallet, HomeActivity.class).putExtra("quickJump", 30)).setup();
        WalletActivity jumped = open(WalletActivity.class);
        // jump 1 is the extra through which the wallet, opened by Home for quickJump 30, goes on
        // to the balance page.
        assertEquals(1, jumped.getIntent().getIntExtra("jump", 0));
        started(BalanceActivity.class);
    }

    @Test
    public void rechargeIsPlacedThroughPayControllerAndPaidOnlyWhenTheProviderSaysSo() throws Exception {
        WalletActivity wallet = wallet();
        tap(wallet, R.id.ll_balance);
        BalanceActivity balance = open(BalanceActivity.class);
        tap(balance, R.id.recharge_button);
        RechargeActivity recharge = open(RechargeActivity.class);
        EditText amount = recharge.findViewById(R.id.et_amount);
        // WeChat, the choice it pays by until another is tapped, shows ticked.
        assertTrue(((CheckBox) recharge.findViewById(R.id.cb_wechat_pay)).isChecked());
        assertFalse(((CheckBox) recharge.findViewById(R.id.cb_alipay_pay)).isChecked());

        // 0 is below the 1-yuan minimum, so the submit is refused before any order is placed.
        amount.setText("0");
        tap(recharge, R.id.tv_pay_submit);
        assertEquals("充值金额最低为1元", ShadowToast.getTextOfLatestToast());

        // Alipay: the order is placed and Alipay answers that it was not paid.
        tap(recharge, R.id.rb_amount_fifty);
        assertEquals("50", amount.getText().toString());
        tap(recharge, R.id.ll_alipay_pay);
        tap(recharge, R.id.tv_pay_submit);
        waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        // Payments are listed newest first as amount in hundredths, pay type and state: 50 yuan by
        // Alipay (type 2) is "5000 by 2", unpaid because Alipay reported a cancel.
        assertEquals("[5000 by 2, unpaid]", TestState.payments(server, user.uid).toString());

        // WeChat is not on the device: no order.
        tap(recharge, R.id.ll_wechat_pay);
        tap(recharge, R.id.tv_pay_submit);
        // The later payment list holds only two entries, which shows this attempt placed no order.
        waitFor(() -> "没有安装微信".equals(ShadowToast.getTextOfLatestToast()));

        // A pasted "007" loses its leading zeros.
        amount.setText("007");
        assertEquals("7", amount.getText().toString());
        payWithWeChat(user.uid, () -> tap(recharge, R.id.tv_pay_submit));
        View result = popup(R.id.tv_pay_type);
        assertEquals("微信支付", text(result, R.id.tv_pay_type));
        assertEquals("¥7.00", text(result, R.id.tv_amount));
        // 7 yuan by WeChat (type 1) is 700, paid, and is listed ahead of the earlier Alipay order.
        assertEquals("[700 by 1, paid, 5000 by 2, unpaid]", TestState.payments(server, user.uid).toString());

        result.findViewById(R.id.tv_ok).performClick();
        assertTrue(recharge.isFinishing());
        // The wallet is read again, and the balance page shows it.
        waitFor(() -> "7.00".equals(text(balance, R.id.balance_text)));
        assertEquals("¥7.00", text(wallet, R.id.tv_v_money));
    }

    @Test
    public void pointsAreExchangedForPlatformCurrency() throws Exception {
        TestState.set(server, user.uid, "pointsValue", 320);
        WalletActivity wallet = wallet();
        tap(wallet, R.id.ll_p_money);
        PlatformCurrencyActivity currency = open(PlatformCurrencyActivity.class);
        // A new account holds no platform currency.
        assertEquals("0", text(currency, R.id.currency_text));
        tap(currency, R.id.currency_exchange_button);
        View dialog = popup(R.id.tv_value);
        // 320 points are offered as 200 currency.
        assertEquals("200", text(dialog, R.id.tv_value));
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "兑换成功，游币+200".equals(ShadowToast.getTextOfLatestToast()));
        // Both balances are read again.
        waitFor(() -> "200".equals(text(currency, R.id.currency_text)));
        // The exchange costs 300 points, so 320 leaves 20; the points bill later shows it as -300.
        assertEquals("20", text(wallet, R.id.tv_points_value));
        assertEquals(200, TestState.get(server, user.uid, "pMoney"));

        // 20 points: fewer than 150 are refused.
        tap(currency, R.id.currency_exchange_button);
        assertEquals("积分高于150才能兑换哦", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the bill of the screen's "明细" link and waits until it shows the row of this title. */
    private static TransactionRecordActivity bill(Activity screen, String row) {
        tap(screen, R.id.subtitle_text);
        TransactionRecordActivity bill = open(TransactionRecordActivity.class);
        // The bill loads after the screen opens, so the caller waits until a text view with the
        // row's title exists.
        waitFor(() -> textView(bill.getWindow().getDecorView(), row) != null);
        return bill;
    }

    /** The amount shown on the bill's row of this title. */
    private static String amount(TransactionRecordActivity bill, String title) {
        // Finds the row holding that title and reads its amount view.
        return text(row(bill, title), R.id.transaction_amount);
    }

    @Test
    public void billsShowTheRowsOfEachKindAndAGameRecordItsDetail() throws Exception {
        // A purchase of 25.00 in an H5 game: a 2.00 coupon, 10.00 of the game's currency and 13.00 by WeChat.
        TestState.addProxyMoney(server, user.uid, "g9", 1000);
        TestState.giveNewcomerCoupons(server, user.uid);
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        logInToH5Game(h5, "小号一");
        Thread.sleep(1300); // taps within 1.2 s of the last are dropped
        callFromPage(web, "pay", "pay", "{\"gameOrderId\":\"GO-1\",\"price\":\"2500\",\"itemCode\":\"gem\",\"itemName\":\"钻石\"}");
        // Runs the pending fragment transaction so the charge dialog is attached and can be found
        // by its tag.
        h5.getFragmentManager().executePendingTransactions();
        View charge = ((DialogFragment) h5.getFragmentManager().findFragmentByTag("GameChargeDialog")).getView();
        // The 25.00 price less the 2.00 coupon and the 10.00 of game currency (1000 hundredths)
        // leaves 13.00 to pay.
        waitFor(() -> "¥13.00".equals(text(charge, R.id.eyo_tv_need_price)));
        Thread.sleep(1300);
        payWithWeChat(user.uid, WebviewActivity.class, () -> {
            charge.findViewById(R.id.eyo_bt_pay).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 确定要支付吗?
        });
        // Code 0 in the answer to the page's pay call means the purchase went through.
        assertEquals(0, answerToPage(web, "pay").getInt("code"));
        // A recharge that the provider reports paid, an exchange and a spin of the wheel.
        Map<String, String> order = new HashMap<>();
        // An order of type 1 by Alipay (2) for 10000 hundredths, 100.00 yuan, which the server is
        // then told was paid.
        order.put("type", "1");
        order.put("payType", "2");
        order.put("txAmount", "10000");
        post("user", "placeorder", order);
        TestState.markPaid(server, user.uid);
        TestState.set(server, user.uid, "pointsValue", 320);
        post("welfareEyo", "exchangeBalancePlatform", new HashMap<>());
        post("points", "startLottery", new HashMap<>());
        // The wheel's outcome varies, so the prize is read back from the server's record and the
        // checks below branch on its kind.
        String prize = ((List<JSONObject>) TestState.get(server, user.uid, "prizes")).get(0).getString("prizeName");

        WalletActivity wallet = wallet();
        tap(wallet, R.id.ll_balance);
        // The 10000 recharge shows as +100.00元.
        assertEquals("+100.00元", amount(bill(open(BalanceActivity.class), "零钱充值"), "零钱充值"));
        tap(wallet, R.id.ll_p_money);
        PlatformCurrencyActivity currency = open(PlatformCurrencyActivity.class);
        TransactionRecordActivity platform = bill(currency, "积分兑换");
        assertEquals("+200个", amount(platform, "积分兑换"));
        tap(wallet, R.id.ll_points_value);
        TransactionRecordActivity points = bill(open(PointsValueActivity.class), "兑换游币");
        assertEquals("-300", amount(points, "兑换游币"));
        if (!prize.endsWith("代金券")) { // a coupon prize writes no bill
            TransactionRecordActivity prizes = prize.endsWith("积分") ? points : platform;
            // Only the digits are compared: the number in the prize name must match the wheel
            // row's amount once its 个 unit is removed.
            assertEquals("+" + prize.replaceAll("\\D", ""), amount(prizes, "幸运大转盘").replaceAll("个", ""));
        }

        TransactionRecordActivity games = bill(wallet, "消消乐园 - 钻石");
        View row = row(games, "消消乐园 - 钻石");
        // 实充 is 25.00 less the 2.00 coupon, so the game currency counts as paid.
        assertEquals("实充：23.00元", text(row, R.id.transaction_amount));
        assertEquals("原价：25.00元", text(row, R.id.transaction_unit_price));
        row.performClick();
        TransactionDetailActivity detail = open(TransactionDetailActivity.class);
        assertEquals("小号一", text(detail, R.id.tv_character_name_value));
        assertEquals("-¥13.00", text(detail, R.id.tv_cash_value));
        assertEquals("微信支付", text(detail, R.id.tv_paying_way));
        assertEquals("-¥10.00", text(detail, R.id.tv_balance_pay_value));
        // The detail splits the 25.00 into 13.00 cash, 10.00 of game currency and 2.00 of coupon.
        assertEquals("-¥2.00", text(detail, R.id.tv_benefit_value));

        tap(wallet, R.id.ll_proxy_currency);
        ProxyCurrencyActivity proxies = open(ProxyCurrencyActivity.class);
        // The game currency of g9 is 0.00 once its 10.00 was spent.
        waitFor(() -> textView(proxies.getWindow().getDecorView(), "0.00元") != null);
        row(proxies, "消消乐园").performClick();
        TransactionRecordActivity proxyBill = open(TransactionRecordActivity.class);
        waitFor(() -> textView(proxyBill.getWindow().getDecorView(), "-10.00元") != null);
        // The page name carries a 页面 suffix, removed before comparing.
        assertEquals("消消乐园 - 代币明细", proxyBill.getPageName().replace("页面", ""));
    }
}
