/*
 * Plays the H5 game's pay call from the page and drives the charge dialog it opens, checking the
 * amounts shown, the deductions and coupon chosen, and the answer the page gets back. Each test
 * creates a fresh user logged into the game with a sub-account, seeds server state through
 * TestState, then calls pay(), which returns once the dialog shows the expected amount left to
 * pay. Prices go to the game in fen and are shown in yuan, so a price of 600 reads ¥6.00. Server
 * state is read again after paying to confirm what was deducted or recorded.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.HashUtils;
import live.game.R;

/**
 * The SDK's pay (#67): the H5 game's pay call opens GameChargeDialog, which deducts what the
 * user holds (balance, platform currency, the game's currency), takes a coupon, and has the rest
 * paid by WeChat or Alipay, or a fully deducted order paid with the pay password; the game hears
 * 0 (paid), -1 (failed) or -2 (cancelled).
 */
public class SdkPayTest extends AppTestBase {

    /**
     * Set by playing() and used by every later page call and answer.
     */
    private H5GameActivity h5;
    private WebView web;

    /** A user in the game with a sub-account; the pay password is the account's password. */
    private UserInfo playing(String password) {
        // The nanoTime suffix keeps account names distinct across tests in one run; the modulus
        // caps it at nine digits.
        String account = "payer" + System.nanoTime() % 1000000000L;
        // Registration and login both take the hashed password, while typePayPassword types the
        // plain one.
        register(account, HashUtils.hash(password));
        UserInfo user = logIn(account, HashUtils.hash(password));
        h5 = openH5Game().get();
        web = h5.findViewById(R.id.webView);
        logInToH5Game(h5, "小号一");
        return user;
    }

    /**
     * The game's pay call for price fen; the charge dialog, once it shows the amount left to pay.
     * The player takes a moment before each tap (taps within 1.2 s of the last are dropped).
     */
    private DialogFragment pay(String callbackId, int price, String needed) throws InterruptedException {
        Thread.sleep(1300);
        // The price goes as a string of fen, and the gameOrderId is built from callbackId so each
        // call carries its own order.
        callFromPage(web, callbackId, "pay", "{\"gameOrderId\":\"o-" + callbackId + "\",\"price\":\"" + price
                + "\",\"itemCode\":\"gem\",\"itemName\":\"钻石\",\"extrasParams\":\"zone=1\"}");
        // Commits the dialog's transaction so the charge dialog can be found by its tag.
        h5.getFragmentManager().executePendingTransactions();
        DialogFragment charge = (DialogFragment) h5.getFragmentManager().findFragmentByTag("GameChargeDialog");
        // The remainder is known only once balances and coupons have loaded, so waiting on that
        // text waits for them.
        waitFor(() -> needed.equals(text(charge, R.id.eyo_tv_need_price)));
        // The second pause covers the first tap the test makes inside the dialog.
        Thread.sleep(1300);
        return charge;
    }

    /**
     * Reads a TextView inside a dialog fragment's view.
     */
    private static String text(DialogFragment dialog, int viewId) {
        return ((TextView) dialog.getView().findViewById(viewId)).getText().toString();
    }

    private void typePayPassword(String password) {
        // The password prompt is a plain Dialog, not a fragment, so it is fetched as the latest
        // dialog ShadowDialog saw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_pwd)).setText(password);
        dialog.findViewById(R.id.bt_ok).performClick();
    }

    @Test
    public void aFullyDeductedOrderIsPaidWithThePayPasswordFromWhatTheUserHolds() throws Exception {
        UserInfo user = playing("246810");
        // vMoney is the balance and pMoney the platform currency, in fen: ¥3.00 and ¥2.00, plus
        // 500 of game g9's own currency.
        TestState.set(server, user.uid, "vMoney", 300);
        TestState.set(server, user.uid, "pMoney", 200);
        TestState.addProxyMoney(server, user.uid, "g9", 500);
        // 600: the game's currency first (500), then platform currency (100).
        DialogFragment charge = pay("pay1", 600, "¥0.00");
        assertEquals("购买道具：钻石", text(charge, R.id.eyo_title));
        // The wallet row shows the whole deduction, 500 + 100 = 600 fen; with nothing left, the
        // third-party pay row is hidden.
        assertEquals("-¥6.00", text(charge, R.id.eyo_tv_wallet));
        assertEquals("无", text(charge, R.id.eyo_tv_coupon));
        assertEquals(View.GONE, charge.getView().findViewById(R.id.eyo_ll_third_pay).getVisibility());

        // Without the game's currency, platform currency alone leaves 4.00 for WeChat or Alipay.
        charge.getView().findViewById(R.id.eyo_ll_wallet).performClick();
        // Opens the deduction choice dialog from the wallet row.
        h5.getFragmentManager().executePendingTransactions();
        DialogFragment deduction = (DialogFragment) h5.getFragmentManager().findFragmentByTag("SelectOtherBalanceDialog");
        CheckBox gameMoney = deduction.getView().findViewById(R.id.eyo_cb_private_money);
        // The game's currency is selected by default.
        assertTrue(gameMoney.isChecked());
        gameMoney.setChecked(false);
        // The balance is not drawn on here, so 6.00 − 2.00 = 4.00 remains and the third-party row
        // shows again.
        assertEquals("¥4.00", text(charge, R.id.eyo_tv_need_price));
        assertEquals(View.VISIBLE, charge.getView().findViewById(R.id.eyo_ll_third_pay).getVisibility());
        // Checking it again restores the full deduction before confirming.
        gameMoney.setChecked(true);
        assertEquals("¥0.00", text(charge, R.id.eyo_tv_need_price));
        deduction.getView().findViewById(R.id.eyo_bt_ok).performClick();

        charge.getView().findViewById(R.id.eyo_bt_pay).performClick();
        // A wrong password is refused with a toast and leaves the balance untouched.
        typePayPassword("135790");
        waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(300, TestState.get(server, user.uid, "vMoney"));
        typePayPassword("246810");
        // The callback payload the page receives for pay1.
        org.json.JSONObject answer = answerToPage(web, "pay1");
        assertEquals(0, answer.getInt("code"));
        assertEquals("支付成功", answer.getString("msg"));
        // The balance is unchanged, the platform currency goes 200 − 100 = 100, and the game
        // currency goes 500 − 500 = 0.
        assertEquals(300, TestState.get(server, user.uid, "vMoney"));
        assertEquals(100, TestState.get(server, user.uid, "pMoney"));
        assertEquals(0, (int) ((Map<?, ?>) TestState.get(server, user.uid, "proxyMoney")).get("g9"));

        // The next purchase has less to deduct: 1.00 platform currency and 3.00 balance.
        DialogFragment next = pay("pay2", 600, "¥2.00");
        // Now the balance is drawn on: 100 + 300 = 400 fen from 600 leaves ¥2.00, so the
        // third-party row shows.
        assertEquals("-¥4.00", text(next, R.id.eyo_tv_wallet));
        assertEquals(View.VISIBLE, next.getView().findViewById(R.id.eyo_ll_third_pay).getVisibility());
    }

    @Test
    public void theBestCouponIsPickedAnotherMayBeAndTheRestIsPaidByWeChat() throws Exception {
        UserInfo user = playing("secret123");
        TestState.giveNewcomerCoupons(server, user.uid); // 2.00 off from 10.00, 1.00 off anything
        // 1500 fen is ¥15.00; it reaches the 10.00 threshold, so the 2.00 coupon is chosen over
        // the 1.00 one, giving 13.00.
        DialogFragment charge = pay("pay", 1500, "¥13.00");
        assertEquals("-¥2.00", text(charge, R.id.eyo_tv_coupon));
        // No balance or currency was seeded, so nothing is deducted.
        assertEquals("无", text(charge, R.id.eyo_tv_wallet));

        charge.getView().findViewById(R.id.eyo_ll_coupon).performClick();
        h5.getFragmentManager().executePendingTransactions();
        DialogFragment coupons = (DialogFragment) h5.getFragmentManager().findFragmentByTag("SelectCouponListDialog");
        ListView list = coupons.getView().findViewById(R.id.eyo_list_view);
        assertEquals(3, list.getAdapter().getCount()); // "不使用代金券" and the two coupons
        shadowOf(list).populateItems();
        // Position 2 is the second coupon, 1.00 off, so the remainder rises to 15.00 − 1.00 =
        // 14.00.
        shadowOf(list).performItemClick(2);
        assertEquals("-¥1.00", text(charge, R.id.eyo_tv_coupon));
        assertEquals("¥14.00", text(charge, R.id.eyo_tv_need_price));

        // The pay tap and the OK in the confirm dialog run inside payWithWeChat, which is given
        // this user's uid and WebviewActivity's class.
        payWithWeChat(user.uid, WebviewActivity.class, () -> {
            charge.getView().findViewById(R.id.eyo_bt_pay).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 确定要支付吗?
        });
        org.json.JSONObject answer = answerToPage(web, "pay");
        assertEquals(0, answer.getInt("code"));
        // A single payment record of 1400 fen, the amount after the coupon, recorded by method 1
        // and paid.
        assertEquals(List.of("1400 by 1, paid"), TestState.payments(server, user.uid));
        List<?> held = (List<?>) TestState.get(server, user.uid, "coupons");
        // Flags in the order the coupons are held: the 2.00 coupon stays unused and the chosen
        // 1.00 coupon is marked used.
        assertEquals("[false, true]", held.stream().map(c -> ((JSONObject) c).getBoolean("isUsed")).toList().toString());
    }

    @Test
    public void alipayEndsUnpaidAndBackingOutCancels() throws Exception {
        UserInfo user = playing("secret123");
        // With nothing seeded, all 300 fen is left to pay.
        DialogFragment charge = pay("pay", 300, "¥3.00");
        // Switches to Alipay; the attempt ends with a user-cancel toast and a payment recorded as
        // unpaid by method 2.
        charge.getView().findViewById(R.id.eyo_fl_alipay).performClick();
        charge.getView().findViewById(R.id.eyo_bt_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 确定要支付吗?
        waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("300 by 2, unpaid"), TestState.payments(server, user.uid));

        // Backing out after the failed attempt answers the page with −2, not −1.
        charge.getDialog().onBackPressed();
        org.json.JSONObject answer = answerToPage(web, "pay");
        assertEquals(-2, answer.getInt("code"));
        assertEquals("取消支付", answer.getString("msg"));
    }

    @Test
    public void aPriceOfNothingFails() throws Exception {
        playing("secret123");
        // Calls pay directly rather than through pay(), since no charge dialog opens for a price
        // of 0 and pay() would wait for one.
        callFromPage(web, "free", "pay", "{\"gameOrderId\":\"o9\",\"price\":\"0\",\"itemCode\":\"gem\",\"itemName\":\"钻石\"}");
        org.json.JSONObject answer = answerToPage(web, "free");
        // The page gets −1 with the message that the amount is too small.
        assertEquals(-1, answer.getInt("code"));
        assertEquals("支付金额太小", answer.getString("msg"));
    }
}
