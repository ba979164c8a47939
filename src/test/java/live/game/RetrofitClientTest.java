package live.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drararia.custom_library.callback.CallbackMethod;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

/**
 * The app's HTTP stack (RetrofitClient, BaseCallback, the client classes and CallbackDispatcher)
 * against the stand-in server: replies reach the screen's success or error callback, and a call
 * refused for its token waits for the silent re-login and is sent again.
 */
public class RetrofitClientTest extends AppTestBase {

    /** Stands for a screen: registered with the dispatcher, named in the client calls. */
    static class Screen {
        Object model;
        String data;
        Integer errorCode;
        String errorMsg;
        @CallbackMethod(id = "loginSuccess")
        void onLogin(UserInfo user) {
            model = user;
        }

        @CallbackMethod(id = "tip")
        void onTip(String data) {
            this.data = data;
        }

        @CallbackMethod(id = "error")
        void onError(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
        }
    }

    private final Screen screen = new Screen();
    private final String account = "net" + Math.abs(System.nanoTime() % 1000000000L);
    private final String pwd = HashUtils.hash("secret123");
    private UserApiClient client;
    private DataCache cache;

    /** A new account, made as RegisterActivity makes it. */
    @Before
    public void registerAccount() {
        CallbackDispatcher.getInstance().register(screen);
        client = UserApiClient.getInstance(RuntimeEnvironment.getApplication());
        cache = DataCache.getInstance();
        register(account, pwd);
    }

    /** Logs in as LoginActivity does and waits for the wallet fetch that login starts. */
    private UserInfo logIn() {
        client.login(screen, account, pwd, "loginSuccess", "error");
        waitFor(() -> screen.model != null && cache.get("luckDrawBase") != null);
        return (UserInfo) screen.model;
    }

    // ---- replies ----

    @Test
    public void aSuccessReplyReachesTheSuccessCallbackWithTheDecryptedModel() {
        UserInfo user = logIn();

        assertEquals(account, user.uName);
        assertEquals(200, user.getReCode());
        assertTrue(user.nickname.startsWith("玩家"));
        assertEquals(user.token, cache.get("token"));
        assertEquals(user.uid, ((UserInfo) cache.get("UserInfo")).uid);
        assertNull(screen.errorCode);
    }

    @Test
    public void anErrorReCodeReachesTheErrorCallbackWithTheServersCodeAndMessage() {
        client.login(screen, account, HashUtils.hash("wrong"), "loginSuccess", "error");
        waitFor(() -> screen.errorCode != null);

        assertEquals(400, (int) screen.errorCode);
        assertEquals("密码错误", screen.errorMsg);
        assertNull(screen.model);
    }

    // ---- a refused token: the call is parked, the cached user logs in again ----

    @Test
    public void aCallRefusedWith401IsSentAgainWithTheNewTokenAfterTheSilentReLogin() {
        logIn();
        cache.put("token", "a-token-the-server-forgot");

        client.fetchWelfareTip(screen, "tip", "error");
        waitFor(() -> screen.data != null || screen.errorCode != null);

        assertNull(screen.errorCode);
        assertTrue(screen.data, screen.data.contains("\"isSign\":false"));
        assertNotEquals("a-token-the-server-forgot", cache.get("token"));
    }

    @Test
    public void whenTheReLoginFailsTheParkedCallFailsAndTheLoginScreenOpens() {
        logIn();
        UserInfo cached = (UserInfo) cache.get("UserInfo");
        cached.setPwd(HashUtils.hash("changed elsewhere"));
        cache.put("UserInfo", cached);
        cache.put("token", "a-token-the-server-forgot");

        client.fetchWelfareTip(screen, "tip", "error");
        waitFor(() -> screen.data != null || screen.errorCode != null);

        assertEquals(BaseCallback.CODE_TOKEN_EXPIRED, (int) screen.errorCode);
        assertNull(screen.data);
        assertNull(cache.get("UserInfo"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
