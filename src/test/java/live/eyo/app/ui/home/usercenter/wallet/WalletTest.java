package live.eyo.app.ui.home.usercenter.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.DataCache;
import live.game.R;

/** The wallet from the Mine tab: balances, recharge through PayController, exchange and bills. */
public class WalletTest extends AppTestBase {

    private UserInfo user;

    @Before
    public void logIn() {
        user = registerAndLogIn();
        waitFor(() -> DataCache.getInstance().get("luckDrawBase") != null);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The content of the popup shown last, once it holds this view. */
    private static View popup(int id) {
        View[] content = new View[1];
        waitFor(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            content[0] = popup == null || !popup.isShowing() ? null : popup.getContentView();
            return content[0] != null && content[0].findViewById(id) != null;
        });
        return content[0];
    }

    private WalletActivity wallet() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, openFromMine(R.id.lay_balance)).setup().get();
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
        assertEquals("¥123.45", text(wallet, R.id.tv_v_money));
        assertEquals("60", text(wallet, R.id.tv_p_money));
        assertEquals("320", text(wallet, R.id.tv_points_value));

        tap(wallet, R.id.ll_balance);
        BalanceActivity balance = open(BalanceActivity.class);
        assertEquals("123.45", text(balance, R.id.balance_text));
        assertEquals("您有2次抽奖机会", text(balance, R.id.lottery_times_text));
        tap(balance, R.id.withdraw_button);
        assertEquals("提现功能即将开放，敬请期待", ShadowToast.getTextOfLatestToast());

        // quickJump 30 (a notification's jump): Home opens the wallet, which opens the balance page.
        Robolectric.buildActivity(HomeActivity.class, new Intent(wallet, HomeActivity.class).putExtra("quickJump", 30)).setup();
        WalletActivity jumped = open(WalletActivity.class);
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

        amount.setText("0");
        tap(recharge, R.id.tv_pay_submit);
        assertEquals("充值金额最低为1元", ShadowToast.getTextOfLatestToast());

        // Alipay: the order is placed and Alipay answers that it was not paid.
        tap(recharge, R.id.rb_amount_fifty);
        assertEquals("50", amount.getText().toString());
        tap(recharge, R.id.ll_alipay_pay);
        tap(recharge, R.id.tv_pay_submit);
        waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[5000 by 2, unpaid]", TestState.payments(server, user.uid).toString());

        // WeChat is not on the device: no order.
        tap(recharge, R.id.ll_wechat_pay);
        tap(recharge, R.id.tv_pay_submit);
        waitFor(() -> "没有安装微信".equals(ShadowToast.getTextOfLatestToast()));

        amount.setText("100");
        payWithWeChat(user.uid, () -> tap(recharge, R.id.tv_pay_submit));
        View result = popup(R.id.tv_pay_type);
        assertEquals("微信支付", text(result, R.id.tv_pay_type));
        assertEquals("¥100.00", text(result, R.id.tv_amount));
        assertEquals("[10000 by 1, paid, 5000 by 2, unpaid]", TestState.payments(server, user.uid).toString());

        result.findViewById(R.id.tv_ok).performClick();
        assertTrue(recharge.isFinishing());
        // The wallet is read again, and the balance page shows it.
        waitFor(() -> "100.00".equals(text(balance, R.id.balance_text)));
        assertEquals("¥100.00", text(wallet, R.id.tv_v_money));
    }
}
