/*
 * Exercises the game-facing SDK through the H5 game screen, using native calls on EYOAPI and
 * SdkManager and page calls made with callFromPage, whose replies answerToPage reads under the
 * same key. Most tests first register and log in the app user, open the H5 game and log the game
 * into a named sub-account. They then check three places: what the game's ILoginCallback heard,
 * what UserManager and the caches hold locally, and the server's own records read through
 * TestState. Server-side effects land asynchronously, so they are polled with waitFor rather than
 * asserted at once.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ta.utdid2.device.UTDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zalvatra.gamesdk.home.model.GameInfo;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;
import cn.zalvatra.gamesdk.sdkcallback.ILoginCallback;
import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.game.DataCache;
import live.game.PublicCacheManager;
import live.game.R;
import live.game.SdkManager;
import live.game.UserManager;

/**
 * The in-app game SDK (cn.zalvatra.gamesdk and the live.game classes behind it), hosted by the
 * H5 game screen: init and role data (#63), login and logout (#64).
 */
public class GameSdkTest extends AppTestBase {

    /** What the game hears from the SDK's login. */
    static class Game implements ILoginCallback {
        /**
         * Each callback is appended as one string in arrival order, so a whole sequence can be
         * compared through toString or list equality.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * These hold the values from the latest loginSuccess and stay null until one arrives.
         */
        String uid;
        String phone;
        String token;

        @Override
        public void loginSuccess(String uid, String phone, boolean isRegister, String token) {
            this.uid = uid;
            this.phone = phone;
            this.token = token;
            // isRegister is kept as text, so a login to an existing account is recorded as
            // loginSuccess false.
            heard.add("loginSuccess " + isRegister);
        }

        @Override
        public void onLogout() {
            heard.add("onLogout");
        }

        @Override
        public void loginError(int errorCode, String errorInfo) {
            heard.add("loginError " + errorCode + " " + errorInfo);
        }
    }

    /** The stand-in's record of the user's one SDK sub-account. */
    private static JSONObject serverSubAccount(String uid) {
        // Fails the test unless the server holds exactly one sub-account for the user, so callers
        // can take index 0 without checking.
        List<JSONObject> all = TestState.subAccounts(server, uid);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static DialogFragment dialog(H5GameActivity h5, String tag) {
        // DialogFragment.show only commits a transaction; running the pending ones first makes a
        // dialog shown just before findable by tag. The lookup returns null when no fragment has
        // the tag.
        h5.getFragmentManager().executePendingTransactions();
        return (DialogFragment) h5.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void initKeepsTheGameAndTheDeviceAndReportsTheDeviceAndNothingRunsBeforeIt() {
        H5GameActivity h5 = openH5Game().get();
        // Before init, login and setRoleData only toast a request to call init. The null checks
        // below show that nothing else started: no login dialog and no device report.
        EYOAPI.login(h5, new Game());
        assertEquals("请先调用sdk init方法", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        EYOAPI.setRoleData(h5, "r1", "剑士", "10", "1", "z1", "一区");
        assertEquals("请先调用sdk init方法", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(h5, "PrepareLoginDialog"));
        assertNull(DataCache.getInstance().get("UUID"));

        WebView web = h5.findViewById(R.id.webView);
        // init takes the appKey (and orientation) as JSON. Afterwards the app key sits in
        // PublicCacheManager's gameInfo and the UTDevice id is kept as HeaderUUID.
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\",\"orientation\":\"vertical\"}");
        GameInfo game = PublicCacheManager.getInstance().get("gameInfo");
        assertEquals("ak-g9", game.appKey);
        String device = UTDevice.getUtdid(RuntimeEnvironment.getApplication());
        assertEquals(device, PublicCacheManager.getInstance().get("HeaderUUID"));
        // The stand-in acknowledged the device report.
        waitFor(() -> device.equals(DataCache.getInstance().get("UUID")));
    }

    @Test
    public void roleDataGoesOnTheSubAccountAndToTheServer() throws Exception {
        live.eyo.app.ui.home.usercenter.model.UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\"}");
        // Here the app user is logged in but no sub-account has been chosen in the game yet, so
        // this call is refused with a toast. The values checked below come from the later page
        // call (r7), not from this one (r1).
        EYOAPI.setRoleData(h5, "r1", "剑士", "10", "1", "z1", "一区");
        assertEquals("角色还没登录", ShadowToast.getTextOfLatestToast());

        logInToH5Game(h5, "小号一");
        callFromPage(web, "role", "setRoleData",
                "{\"roleId\":\"r7\",\"roleName\":\"法师\",\"roleLevel\":\"12\",\"vipLevel\":\"2\",\"zoneId\":\"z3\",\"zoneName\":\"三区\"}");
        // A reply code of 0 arrives with the current sub-account in UserManager already updated.
        // The server copy follows later, so it is polled.
        assertEquals(0, answerToPage(web, "role").getInt("code"));
        UserInfo.SubAccount current = UserManager.getInstance(h5).getUserInfo().getCurrentSubAccount();
        assertEquals("法师", current.roleName);
        assertEquals("三区", current.zoneName);
        waitFor(() -> "法师".equals(serverSubAccount(user.uid).getString("roleName")));
        JSONObject stored = serverSubAccount(user.uid);
        assertEquals("r7", stored.getString("roleId"));
        assertEquals("12", stored.getString("roleLevel"));
        assertEquals("z3", stored.getString("zoneId"));
    }

    @Test
    public void theGameLogsInAgainFromTheHistoryWithItsSubAccount() {
        live.eyo.app.ui.home.usercenter.model.UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        // logInToH5Game leaves the account in the login history. EYOAPI.login below therefore logs
        // in from it and shows the PrepareLoginDialog with the user name.
        logInToH5Game(h5, "小号一");

        Game game = new Game();
        EYOAPI.login(h5, game);
        TextView showing = dialog(h5, "PrepareLoginDialog").getView().findViewById(R.id.prepare_login_account);
        assertEquals("正在登录 " + user.uName, showing.getText().toString());
        waitFor(() -> !game.heard.isEmpty());
        // A returning account reports isRegister false. The uid and token are the sub-account's id
        // and sonToken as the server stores them, and the phone is an empty string when the user
        // has none.
        assertEquals("[loginSuccess false]", game.heard.toString());
        JSONObject subAccount = serverSubAccount(user.uid);
        assertEquals(subAccount.getString("id"), game.uid);
        assertEquals(subAccount.getString("sonToken"), game.token);
        assertEquals(user.phone == null ? "" : user.phone, game.phone);
    }

    @Test
    public void aWrongPasswordReachesTheGameAndTheAccountDialogLogsInFromTheHistory() {
        live.eyo.app.ui.home.usercenter.model.UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");

        Game game = new Game();
        LoginModel wrong = new LoginModel();
        // A type-2 login by user name with a wrong password: the game hears error 400 with the
        // server's message, and UserManager is left with no user.
        wrong.loginType = 2;
        wrong.uName = user.uName;
        wrong.setPwd("not-my-password", true);
        SdkManager.getInstance().login(h5, wrong, game);
        waitFor(() -> !game.heard.isEmpty());
        assertEquals("[loginError 400 密码错误]", game.heard.toString());
        assertNull(UserManager.getInstance(h5).getUserInfo());

        // The account dialog takes over: a wrong password typed there shows and keeps it open.
        DialogFragment login = dialog(h5, "LoginDialog");
        ((EditText) login.getView().findViewById(R.id.eyo_ed_username)).setText(user.uName);
        ((EditText) login.getView().findViewById(R.id.eyo_ed_pwd)).setText("wrong-again");
        // The reset makes the wait below see only the toast this commit causes, not an earlier
        // one.
        ShadowToast.reset();
        login.getView().findViewById(R.id.eyo_bt_commit).performClick();
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays added after the refusal, so the player can retry in it.
        assertTrue(login.isAdded());

        // The history drop-down lists the account; picking it logs in with its saved password.
        login.getView().findViewById(R.id.eyo_ib_history).performClick();
        ListView history = login.getView().findViewById(R.id.eyo_lv_history);
        assertEquals(1, history.getAdapter().getCount());
        // Robolectric's ListView does no layout by itself; populateItems creates the rows so
        // getChildAt can read them.
        shadowOf(history).populateItems();
        assertEquals(user.uName, ((TextView) history.getChildAt(0).findViewById(R.id.eyo_tv_username)).getText().toString());
        // Picking the history row logs in with the saved account. Once UserManager has a user, the
        // sub-account list opens and its only row is chosen.
        shadowOf(history).performItemClick(0);
        waitFor(() -> UserManager.getInstance(h5).getUserInfo() != null);
        DialogFragment subAccounts = dialog(h5, "SubAccountDialog");
        ListView list = subAccounts.getView().findViewById(R.id.eyo_listview);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 登录游戏
        // The game's second callback is the success that follows the earlier loginError, and it
        // carries the same single sub-account id.
        waitFor(() -> game.heard.size() == 2);
        assertEquals("loginSuccess false", game.heard.get(1));
        assertEquals(serverSubAccount(user.uid).getString("id"), game.uid);
    }

    @Test
    public void logoutEndsTheSubAccountsLoginAndTellsTheGame() {
        live.eyo.app.ui.home.usercenter.model.UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");
        WebView web = h5.findViewById(R.id.webView);
        // The page's address is saved and then changed by a fragment, so a reload to the saved
        // address after logout shows up as a change of the last loaded URL.
        String home = shadowOf(web).getLastLoadedUrl();
        web.loadUrl(home + "#level2"); // the game moves on
        // A logged-in sub-account has a non-empty sonToken on the server, and logout empties it
        // asynchronously.
        assertTrue(serverSubAccount(user.uid).getString("sonToken").length() > 0);

        EYOAPI.logout();
        // The H5 game hears of it and starts over from its address.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        // Logout drops the current user but keeps the latest login model, so the account still
        // appears in the history.
        assertNull(UserManager.getInstance(h5).getUserInfo());
        assertEquals(user.uName, UserManager.getInstance(h5).getLatestLoginModel().uName);
        waitFor(() -> serverSubAccount(user.uid).getString("sonToken").isEmpty());
    }
}
