/*
 * Drives the SDK's sub-account list and account dialogs on the H5 game screen, finding each
 * DialogFragment by tag after flushing pending fragment transactions. The sub-account tests start
 * from a logged-in app user and a game logged into a first sub-account. They open the list from
 * the toolbar with openSubAccounts and compare its rows with the server's records read through
 * TestState. The account-dialog tests start with no login history, so accountDialog brings up
 * LoginDialog. They then go through the register, bind-phone, real-name and forgotten-password
 * dialogs, taking SMS codes from the server via smsCodeFor, and await the asynchronous results
 * with waitFor.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackBus;
import live.game.HashUtils;
import live.game.R;
import live.game.SdkManager;
import live.game.UserManager;

/**
 * The SDK's accounts beyond login: the sub-accounts (#66) and the account dialogs (#65).
 */
public class SdkAccountTest extends AppTestBase {

    private static DialogFragment dialog(H5GameActivity h5, String tag) {
        // Flushes pending transactions so that a dialog shown just before is found. It returns
        // null when no fragment has the tag and throws ClassCastException when the fragment is not
        // a DialogFragment.
        h5.getFragmentManager().executePendingTransactions();
        return (DialogFragment) h5.getFragmentManager().findFragmentByTag(tag);
    }

    /** The toolbar's 小号: the list, once the SDK has logged in again and shows the server's sub-accounts. */
    private static ListView openSubAccounts(H5GameActivity h5) {
        // The toolbar button makes the SDK log in again. The wait compares object identity, so it
        // ends when UserManager holds a new UserInfo object, not when some field changes.
        cn.zalvatra.gamesdk.home.model.UserInfo before = UserManager.getInstance(h5).getUserInfo();
        h5.findViewById(R.id.btn_sub_account).performClick();
        waitFor(() -> UserManager.getInstance(h5).getUserInfo() != before);
        ListView list = dialog(h5, "SubAccountDialog").getView().findViewById(R.id.eyo_listview);
        // The list gets child views only through populateItems, and row depends on them.
        shadowOf(list).populateItems();
        return list;
    }

    private static String row(ListView list, int position, int viewId) {
        // Reads one text view of a populated row, so populate again after the adapter changes.
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private static String serverId(String uid, int index) {
        // The index follows the order of the server's list; in these tests the first sub-account
        // created is index 0.
        return TestState.subAccounts(server, uid).get(index).getString("id");
    }

    @Test
    public void theToolbarsSubAccountsSwitchTheGamesPlayerAndOneOnSaleIsBlocked() throws Exception {
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        logInToH5Game(h5, "小号一");
        String home = shadowOf(web).getLastLoadedUrl();
        // A fragment on the page address makes the later reload back to home observable.
        web.loadUrl(home + "#level2");

        ListView list = openSubAccounts(h5);
        dialog(h5, "SubAccountDialog").getView().findViewById(R.id.eyo_bt_add).performClick();
        DialogFragment create = dialog(h5, "CreateSubAccount");
        ((EditText) create.getView().findViewById(R.id.eyo_et_name)).setText("小号二");
        create.getView().findViewById(R.id.eyo_bt_commit).performClick();
        // Creation is done once the adapter counts two rows, but the new row can only be read
        // after populating again.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("恭喜！创建小号成功", ShadowToast.getTextOfLatestToast());
        shadowOf(list).populateItems();
        // Row 0, the sub-account in use, shows the current-login state, while the new row offers
        // to enter the game.
        assertEquals("当前登录", row(list, 0, R.id.sub_account_state));
        assertEquals("小号二", row(list, 1, R.id.sub_account_name));
        assertEquals("进入游戏", row(list, 1, R.id.sub_account_state));

        // Picking 小号二: the game hears of a logout and starts over; its next login enters with it.
        shadowOf(list).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 登录游戏
        // Switching sub-account reloads the page at its saved address and closes the list. The
        // page's next login then answers with the second server sub-account's uid.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertNull(dialog(h5, "SubAccountDialog"));
        callFromPage(web, "again", "login", "{}");
        assertEquals(serverId(user.uid, 1), answerToPage(web, "again").getJSONObject("userInfo").getString("uid"));

        // 小号一 goes on sale in the market: the list says so and won't enter with it.
        TestState.setSubAccountStatus(server, user.uid, serverId(user.uid, 0), 4);
        ListView again = openSubAccounts(h5);
        assertEquals("出售中", row(again, 0, R.id.sub_account_state));
        assertEquals("当前登录", row(again, 1, R.id.sub_account_state));
        // The reset lets the null check show that tapping the on-sale row opens no confirm, only a
        // toast.
        ShadowDialog.reset();
        shadowOf(again).performItemClick(0);
        assertEquals("当前小号正在出售，如需登录请取消出售", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSubAccountIsRenamedAndTheRulesPageOpensWithTheSdksTokenAndSign() {
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");
        ListView list = openSubAccounts(h5);
        shadowOf(list).performItemClick(0);
        // In the picked row's confirm, the cancel button leads to renaming, and the
        // CreateSubAccount dialog opens filled with the current nickname.
        ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_cancel).performClick(); // 修改昵称
        DialogFragment rename = dialog(h5, "CreateSubAccount");
        EditText name = rename.getView().findViewById(R.id.eyo_et_name);
        assertEquals("小号一", name.getText().toString());
        name.setText("大号");
        rename.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(list).populateItems();
        // After the success toast, both the list row and the server's nickname carry the new name.
        assertEquals("大号", row(list, 0, R.id.sub_account_name));
        assertEquals("大号", TestState.subAccounts(server, user.uid).get(0).getString("nickname"));

        // The about button opens the rules in a WebViewDialog, using the server's guide page with
        // the SDK token and a sign.
        dialog(h5, "SubAccountDialog").getView().findViewById(R.id.about).performClick();
        WebView rules = dialog(h5, "WebViewDialog").getView().findViewById(R.id.eyo_webview);
        String url = shadowOf(rules).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/guide/sub-account-guide.html?token="));
        assertTrue(url, url.contains("&sign="));
    }

    /** Stands for a page that asks for a sub-account and hears of a refusal. */
    static class Refusal {
        /**
         * Set from the refusal callback's second argument, and null until that callback arrives.
         */
        String message;

        /**
         * CallbackMethad ties this method to the id refused, which registerSubAccount receives as
         * its failure callback. args[1] is cast to String, so any other type there throws
         * ClassCastException.
         */
        @CallbackMethad(id = "refused")
        void onRefused(Object... args) {
            message = (String) args[1];
        }
    }

    @Test
    public void tenSubAccountsAreTheLimit() {
        registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号1");
        UserManager users = UserManager.getInstance(h5);
        // Nine more creations after the first sub-account bring the user to ten. Each one waits
        // for the list size to reach i before the next starts, so the requests run one at a time;
        // count copies i because the lambda needs an effectively final value.
        for (int i = 2; i <= 10; i++) {
            int count = i;
            users.registerSubAccount(users.getUserInfo().uid, "小号" + i, "none", "created", "refused");
            waitFor(() -> users.getSubAccounts().size() == count);
        }
        Refusal refusal = new Refusal();
        // The refusal reaches the object registered under Refusal on CallbackBus, which is the
        // target name passed in the eleventh call.
        CallbackBus.getInstance().register("Refusal", refusal);
        users.registerSubAccount(users.getUserInfo().uid, "小号11", "Refusal", "created", "refused");
        waitFor(() -> refusal.message != null);
        assertEquals("已超过小号最大限制", refusal.message);

        ListView list = openSubAccounts(h5);
        // The list shows all ten, and its add button refuses with the same message without opening
        // the create dialog.
        assertEquals(10, list.getAdapter().getCount());
        dialog(h5, "SubAccountDialog").getView().findViewById(R.id.eyo_bt_add).performClick();
        assertEquals("已超过小号最大限制", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(h5, "CreateSubAccount"));
    }

    @Test
    public void backingOutOfTheSubAccountsCancelsTheGamesLogin() throws Exception {
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\"}");
        // GameSdkTest.Game records what the native login reports.
        GameSdkTest.Game game = new GameSdkTest.Game();
        LoginModel account = new LoginModel();
        account.loginType = 2;
        account.uName = user.uName;
        // The password is passed already hashed by HashUtils.hash, with false as setPwd's second
        // argument; GameSdkTest passes raw text with true.
        account.setPwd(HashUtils.hash("secret123"), false);
        SdkManager.getInstance().login(h5, account, game);
        waitFor(() -> dialog(h5, "SubAccountDialog") != null);
        // Backing out of the sub-account list cancels the login. After the looper runs, the native
        // callback has heard only loginError -2, and the list is gone.
        dialog(h5, "SubAccountDialog").getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loginError -2 取消登录"), game.heard);
        assertNull(dialog(h5, "SubAccountDialog"));

        // The H5 game hears it as a failed login.
        callFromPage(web, "login", "login", "{}");
        waitFor(() -> dialog(h5, "SubAccountDialog") != null);
        dialog(h5, "SubAccountDialog").getDialog().onBackPressed();
        JSONObject answer = answerToPage(web, "login");
        assertEquals(-1, answer.getInt("code"));
        assertEquals("取消登录", answer.getString("msg"));
    }

    /** The game's first SDK login on this phone: no account in the history, so the account dialog opens. */
    private static DialogFragment accountDialog(H5GameActivity h5, GameSdkTest.Game game) {
        // init must come first, or login only shows a toast. With no history the SDK opens
        // LoginDialog, which may appear later, hence the wait.
        callFromPage(h5.findViewById(R.id.webView), "init", "init", "{\"appKey\":\"ak-g9\"}");
        EYOAPI.login(h5, game);
        waitFor(() -> dialog(h5, "LoginDialog") != null);
        return dialog(h5, "LoginDialog");
    }

    private static void type(DialogFragment dialog, int viewId, String text) {
        ((EditText) dialog.getView().findViewById(viewId)).setText(text);
    }

    /** Asks for the SMS code in a phone dialog; the code the stand-in sent. */
    private static String smsCodeFor(DialogFragment dialog, String phone, String type) {
        type(dialog, R.id.eyo_ed_phone, phone);
        dialog.getView().findViewById(R.id.eyo_bt_msgcode).performClick();
        // showedToast checks every toast shown so far, not only the latest. The code is then read
        // from the server under the phone and the code type each caller passes.
        waitFor(() -> ShadowToast.showedToast("发送验证码成功"));
        return smsCode(phone, type);
    }

    @Test
    public void aNewPlayerRegistersByPhoneFromTheAccountDialogAfterAWrongCodeAndVerifiesTheRealName() throws Exception {
        H5GameActivity h5 = openH5Game().get();
        accountDialog(h5, new GameSdkTest.Game()).getView().findViewById(R.id.eyo_tv_register).performClick();
        DialogFragment register = dialog(h5, "RegisterDialog");
        String phone = newPhone();
        String code = smsCodeFor(register, phone, "1");
        type(register, R.id.eyo_ed_pwd, "secret123");
        // Picks a code sure to differ from the real one (111111 when the real code is 000000,
        // otherwise 000000), so the first commit is refused.
        type(register, R.id.eyo_ed_msgcode, code.equals("000000") ? "111111" : "000000");
        register.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.eyo_ed_msgcode, code);
        register.getView().findViewById(R.id.eyo_bt_commit).performClick();

        // Registered and logged in; with a phone already, on to the real name.
        waitFor(() -> dialog(h5, "RealNameDialog") != null);
        // Registering by phone also logs in. Because the phone is already known, binding is
        // skipped and the real-name dialog opens.
        DialogFragment realName = dialog(h5, "RealNameDialog");
        type(realName, R.id.eyo_et_real_name, "张三");
        type(realName, R.id.eyo_et_id_card, "110101199003071234");
        realName.getView().findViewById(R.id.eyo_bt_commit).performClick();
        // Verification ends at the sub-account list with the login dialog closed and the user
        // marked as verified, both locally and on the server.
        waitFor(() -> dialog(h5, "SubAccountDialog") != null);
        assertTrue(ShadowToast.showedToast("认证成功"));
        assertNull(dialog(h5, "LoginDialog"));
        cn.zalvatra.gamesdk.home.model.UserInfo user = UserManager.getInstance(h5).getUserInfo();
        assertEquals(phone, user.phone);
        assertTrue(user.isAuth);
        assertEquals("张三", TestState.get(server, user.uid, "realName"));
    }

    @Test
    public void aRandomAccountRegistersByUserNameAndBindsAPhoneAndTheRealNameMayWait() throws Exception {
        H5GameActivity h5 = openH5Game().get();
        accountDialog(h5, new GameSdkTest.Game()).getView().findViewById(R.id.eyo_tv_register).performClick();
        dialog(h5, "RegisterDialog").getView().findViewById(R.id.eyo_bt_regster_by_username).performClick();
        DialogFragment byName = dialog(h5, "RegisterByNameDialog");
        EditText account = byName.getView().findViewById(R.id.eyo_ed_username);
        // The user name is filled in asynchronously, so the test waits before reading it, and the
        // generated password is eight characters long.
        waitFor(() -> account.getText().length() > 0);
        String name = account.getText().toString();
        assertEquals(8, ((EditText) byName.getView().findViewById(R.id.eyo_ed_pwd)).getText().length());
        byName.getView().findViewById(R.id.eyo_bt_commit).performClick();

        // Without a phone, the new account is asked to bind one.
        waitFor(() -> dialog(h5, "BindPhoneDialog") != null);
        DialogFragment bind = dialog(h5, "BindPhoneDialog");
        String phone = newPhone();
        type(bind, R.id.eyo_ed_msgcode, smsCodeFor(bind, phone, "5"));
        bind.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> dialog(h5, "RealNameDialog") != null);
        assertTrue(ShadowToast.showedToast("绑定成功"));
        // Backing out of the real-name dialog still moves on to the sub-account list, and the
        // server's real name stays empty.
        dialog(h5, "RealNameDialog").getDialog().onBackPressed();
        waitFor(() -> dialog(h5, "SubAccountDialog") != null);
        cn.zalvatra.gamesdk.home.model.UserInfo user = UserManager.getInstance(h5).getUserInfo();
        assertEquals(name, user.uName);
        assertEquals(phone, TestState.get(server, user.uid, "phone"));
        assertEquals("", TestState.get(server, user.uid, "realName"));
    }

    @Test
    public void aForgottenPasswordIsResetByPhoneAndTheNewOneLogsIn() throws Exception {
        UserInfo user = registerByPhoneAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        DialogFragment login = accountDialog(h5, new GameSdkTest.Game());
        login.getView().findViewById(R.id.eyo_tv_forget_pwd).performClick();
        DialogFragment forget = dialog(h5, "ForgetPwdDialog");
        type(forget, R.id.eyo_ed_msgcode, smsCodeFor(forget, user.phone, "2"));
        // No wait is needed here, because the dialog is still found right after the click.
        forget.getView().findViewById(R.id.eyo_bt_commit).performClick(); // no password yet: refused
        assertTrue(dialog(h5, "ForgetPwdDialog") != null);
        type(forget, R.id.eyo_ed_pwd, "newpass99");
        forget.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> ShadowToast.showedToast("重置成功"));
        assertNull(dialog(h5, "ForgetPwdDialog"));

        // Back in the LoginDialog kept from accountDialog, the phone number works as the user name
        // and the new password logs into the same uid.
        type(login, R.id.eyo_ed_username, user.phone);
        type(login, R.id.eyo_ed_pwd, "newpass99");
        login.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> dialog(h5, "SubAccountDialog") != null);
        assertEquals(user.uid, UserManager.getInstance(h5).getUserInfo().uid);
    }

    @Test
    public void qqSignInOpensItsPageWithTheSdksTokenAndSign() {
        H5GameActivity h5 = openH5Game().get();
        accountDialog(h5, new GameSdkTest.Game()).getView().findViewById(R.id.eyo_tv_qq_login).performClick();
        waitFor(() -> dialog(h5, "WebViewDialog") != null);
        DialogFragment page = dialog(h5, "WebViewDialog");
        assertEquals("QQ登录", ((TextView) page.getView().findViewById(R.id.eyo_title)).getText().toString());
        String url = shadowOf((WebView) page.getView().findViewById(R.id.eyo_webview)).getLastLoadedUrl();
        // The sign-in page loads from the server's oauth path, with the SDK token as its first
        // query parameter.
        assertTrue(url, url.startsWith(server.baseUrl() + "/files/oauth/3?token="));
    }
}
