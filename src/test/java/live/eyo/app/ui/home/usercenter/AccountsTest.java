/*
 * Drives the account screens under Robolectric end to end, in the order a user meets them: each
 * test registers fresh accounts, opens screens through the intents the app itself starts, types
 * and clicks, and checks toasts, dialogs, views and the cached user. The opened helper takes the
 * next intent a screen started, checks its target class and builds that screen with the same
 * intent, so extras reach it as they would on a device. Receiver objects registered with the
 * CallbackDispatcher singleton collect answers from direct UserApiClient calls and the login
 * broadcast. They must be registered before the call and unregistered after it. Login state is
 * read from and cleared through the DataCache entry "UserInfo".
 */
package live.eyo.app.ui.home.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drararia.custom_library.callback.CallbackMethod;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.BindUsernameActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.EditPwdActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.ForgetPwdActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.RealNameAuthActivity;
import live.eyo.app.ui.home.usercenter.setting.SettingActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.HashUtils;
import live.game.R;
import live.game.UserApiClient;

/**
 * Accounts: log in and out, register, forgotten and changed password, binding a phone
 * or a user name, real-name verification; each screen opened as the app opens it, against the
 * stand-in server.
 */
public class AccountsTest extends AppTestBase {

    /** Stands for a screen that gets the login broadcast or a client call's answer. */
    static class Receiver {
        /**
         * Set by the dispatcher when the app broadcasts the "updateLoginState" callback, which is
         * how a screen that opened the login page learns it succeeded.
         */
        boolean loginState;
        /**
         * True once a client call answers through the callback id "done"; the helpers wait on this
         * or on error.
         */
        boolean done;
        /**
         * Message of the last "error" callback; stays null on success, so a null return from the
         * helpers means the server accepted the request.
         */
        String error;

        /**
         * The dispatcher finds this method by the id in the annotation, not by its name; the
         * arguments are ignored.
         */
        @CallbackMethod(id = "updateLoginState")
        void onLoginState(Object... args) {
            loginState = true;
        }

        /**
         * Matched to the success id the helpers pass to UserApiClient as the string "done".
         */
        @CallbackMethod(id = "done")
        void onDone(Object... args) {
            done = true;
        }

        /**
         * Keeps only the message; the numeric code is dropped because the tests compare the text
         * shown to users.
         */
        @CallbackMethod(id = "error")
        void onError(int code, String msg) {
            error = msg;
        }
    }

    /**
     * Builds a letter-first user name from the low nine decimal digits of the nanosecond clock,
     * for example a clock reading of 123456789012345 gives "acct789012345".
     */
    private static String newAccount() {
        return "acct" + System.nanoTime() % 1000000000L;
    }

    /**
     * Waits until the latest toast shows the expected text. If waitFor gives up with an
     * AssertionError, the assertEquals in the catch fails with the expected and actual texts side
     * by side, or passes if the toast arrived in between.
     */
    private static void waitForToast(String text) {
        try {
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Clicks run the view's listener synchronously, so local checks can be asserted right after;
     * server answers still need waitFor.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Replaces the whole field text at once, which goes through the field's text watchers just
     * like a paste.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the confirm button of the dialog on top, after checking its message. */
    private static void confirm(String message) {
        // Takes the most recently created dialog, so it must be called right after the action that
        // shows the prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the dialog's title view, which is where this confirm dialog
        // puts its question.
        assertEquals(message, ((TextView) dialog.findViewById(R.id.longto_confirm_dialog_title)).getText().toString());
        // Pressing OK runs the dialog's positive action, such as logging out or starting the next
        // screen.
        dialog.findViewById(R.id.longto_confirm_dialog_ok).performClick();
    }

    /** The screen that {@code from} started last, opened with the intent it built. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Pops the next started intent from the shadow's queue, so each call consumes one start
        // and a second call sees the following one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the captured intent passes its extras, such as the BindPhoneActivity type,
        // to the new screen; setup takes it through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Home with its Mine tab shown; the tab's page. */
    private static View mineTab(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(3).performClick();
        // Clicking child 3 of the bottom bar selects the fourth tab; the page is then taken from
        // adapter item 3, the same index.
        ViewPager pager = home.findViewById(R.id.id_vp);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
    }

    /** Account security (tab 0 of the personal account pages), opened from Settings as the Mine tab's "more" leads there. */
    private static PersonalAccountPagerActivity accountSecurity() {
        // Settings is built directly instead of through the Mine tab, then its account-security
        // row is clicked so the pager opens from a real intent.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.accountSecurityLayout);
        return opened(settings, PersonalAccountPagerActivity.class);
    }

    /** The stand-in's refusal of a login with this password (hashed as the login screen does), or null when it logs in. */
    private static String logInError(String account, String password) {
        // A fresh receiver per call keeps the done and error flags from an earlier request from
        // ending this wait early.
        Receiver receiver = new Receiver();
        CallbackDispatcher.getInstance().register(receiver);
        UserApiClient.getInstance(RuntimeEnvironment.getApplication())
                .login(receiver, account, HashUtils.hash(password), "done", "error");
        waitFor(() -> receiver.done || receiver.error != null);
        // Unregistering stops later broadcasts from reaching a receiver that is no longer read.
        CallbackDispatcher.getInstance().unregister(receiver);
        return receiver.error;
    }

    /** The stand-in's refusal to send an SMS code of this type to the phone, or null when it sends one. */
    private static String sendCodeError(String phone, String type) {
        Receiver receiver = new Receiver();
        CallbackDispatcher.getInstance().register(receiver);
        // The type string selects which kind of code is asked for; the tests use the same value
        // that the matching screen sends.
        UserApiClient.getInstance(RuntimeEnvironment.getApplication()).sendVerifyCode(receiver, phone, type, "done", "error");
        waitFor(() -> receiver.done || receiver.error != null);
        CallbackDispatcher.getInstance().unregister(receiver);
        return receiver.error;
    }

    @Test
    public void logInFromTheMineHeaderWithTheFieldRulesAndBackToTheCaller() {
        String account = newAccount();
        // The account is registered with the hashed password before the UI is opened, so the login
        // screen below can succeed.
        register(account, HashUtils.hash("secret123"));
        Receiver caller = new Receiver();
        // The caller receiver stands for the screen that opened login and must be registered
        // before the login to see its broadcast.
        CallbackDispatcher.getInstance().register(caller);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        View mine = mineTab(home.get());
        TextView name = mine.findViewById(R.id.textViewUserName);
        assertEquals("注册/登录", name.getText().toString());
        name.performClick();
        LoginActivity login = opened(home.get(), LoginActivity.class);

        // Refused before any call: a 5-character account, then a typed space in the password.
        type(login, R.id.phoneInput, "abcde");
        type(login, R.id.passwordInput, "secret123");
        click(login, R.id.loginButton);
        // A five-character account is refused locally with a toast, with no server call, so no
        // wait is needed.
        assertEquals("用户名或手机号格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        EditText password = login.findViewById(R.id.passwordInput);
        password.setText("");
        // Appending one character at a time mimics typing: the space is dropped and a toast warns,
        // leaving "secret123".
        for (char c : "secret 123".toCharArray()) {
            password.getText().append(c);
        }
        assertEquals("secret123", password.getText().toString());
        assertEquals("不能输入空格", ShadowToast.getTextOfLatestToast());
        // Setting a whole text that contains a space, as a paste does, clears the field instead of
        // stripping the space.
        password.setText("pasted 123");
        assertEquals("", password.getText().toString());
        click(login, R.id.showPasswordBox);
        // The show-password box toggles the input type between visible and hidden password on each
        // click.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        click(login, R.id.showPasswordBox);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // The stand-in refuses a wrong password.
        type(login, R.id.phoneInput, account);
        type(login, R.id.passwordInput, "wrong123");
        click(login, R.id.loginButton);
        waitForToast("密码错误");
        // After a refused password the login screen stays open and the caller gets no login
        // broadcast.
        assertFalse(login.isFinishing());
        assertFalse(caller.loginState);
        // Clearing the account keeps the typed password.
        click(login, R.id.clearPhoneButton);
        assertEquals("", text(login, R.id.phoneInput));
        assertEquals("wrong123", text(login, R.id.passwordInput));
        type(login, R.id.phoneInput, account);

        type(login, R.id.passwordInput, "secret123");
        click(login, R.id.loginButton);
        // A successful login finishes the screen; the broadcast and the cached UserInfo are then
        // checked.
        waitFor(login::isFinishing);
        assertTrue(caller.loginState);
        UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
        assertEquals(account, user.uName);
        // Pausing and resuming home makes the Mine tab refresh from the new login; the user ID
        // text is filled in asynchronously, hence the wait.
        home.pause().resume();
        TextView id = mine.findViewById(R.id.textViewUserId);
        waitFor(() -> ("ID：" + user.outUserId).equals(id.getText().toString()));
        assertEquals(user.nickname, name.getText().toString());
    }

    @Test
    public void theLastFiveAccountsAreRememberedAndOneIsPickedToLogIn() throws Exception {
        // Six logins through the client push six accounts into the remembered list; the password
        // for account i is "secret" followed by i, so the last is "secret5".
        String[] accounts = new String[6];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = newAccount();
            register(accounts[i], HashUtils.hash("secret" + i));
            assertNull(logInError(accounts[i], "secret" + i));
        }
        // The "需要登录" prompt of a Mine entry, once logged out.
        DataCache.getInstance().remove("UserInfo");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mineTab(home).findViewById(R.id.lay_balance).performClick();
        confirm("您还没有登录，是否立即去登录？");
        LoginActivity login = opened(home, LoginActivity.class);

        assertEquals(accounts[5], text(login, R.id.phoneInput));
        // The newest account is filled in with a masked password of six asterisks.
        assertEquals("******", text(login, R.id.passwordInput));
        click(login, R.id.accountDropdownButton);
        // The popup is a private field, read by reflection because it has no accessor.
        Field field = LoginActivity.class.getDeclaredField("accountPopup");
        field.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow) field.get(login);
        // Only five of the six accounts are kept, newest first: positions 0 to 4 hold accounts 5
        // down to 1, and account 0 is dropped.
        assertEquals(5, popup.getListView().getAdapter().getCount());
        // Position 4 is therefore accounts[1]; the login below works without retyping the
        // password.
        assertTrue(popup.performItemClick(4));
        assertEquals(accounts[1], text(login, R.id.phoneInput));
        click(login, R.id.loginButton);
        waitFor(login::isFinishing);
        assertEquals(accounts[1], ((UserInfo) DataCache.getInstance().get("UserInfo")).uName);
    }

    @Test
    public void logOutFromSettingsShowsTheLoggedOutMineTabAndKeepsTheRememberedAccounts() {
        UserInfo first = registerAndLogIn();
        UserInfo user = registerAndLogIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        View mine = mineTab(home.get());
        // The service info must be cached before the chat icon is tried after logout, or the sheet
        // check would race its loading.
        waitFor(() -> DataCache.getInstance().get("serviceModel") != null);
        assertEquals(user.nickname, ((TextView) mine.findViewById(R.id.textViewUserName)).getText().toString());
        mine.findViewById(R.id.more).performClick();
        SettingActivity settings = opened(home.get(), SettingActivity.class);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.loginOutButton).getVisibility());
        click(settings, R.id.loginOutButton);
        confirm("确定要退出当前账号吗？");
        // Confirming logout finishes Settings and clears both the cached user and the token.
        assertTrue(settings.isFinishing());
        assertNull(DataCache.getInstance().get("UserInfo"));
        assertNull(DataCache.getInstance().get("token"));
        // Only after home resumes does the Mine tab switch to its logged-out look.
        home.pause().resume();
        assertEquals("注册/登录", ((TextView) mine.findViewById(R.id.textViewUserName)).getText().toString());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.login_tip).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.textViewUserId).getVisibility());

        // 客服 opens its sheet at once: the service info outlives the logout.
        mine.findViewById(R.id.icon_chat).performClick();
        // The chat sheet opens with no new fetch, since the service info is still cached after
        // logout.
        assertEquals("客服电话", text(popup(R.id.tv_first), R.id.tv_first));
        // The login screen still offers both accounts, and a pick logs in.
        mine.findViewById(R.id.textViewUserName).performClick();
        LoginActivity login = opened(home.get(), LoginActivity.class);
        assertEquals(user.uName, text(login, R.id.phoneInput));
        click(login, R.id.accountDropdownButton);
        ListPopupWindow accounts = ReflectionHelpers.getField(login, "accountPopup");
        // Two accounts were logged in, so the list holds two, newest first; position 1 is the
        // first account.
        assertEquals(2, accounts.getListView().getAdapter().getCount());
        assertTrue(accounts.performItemClick(1));
        assertEquals(first.uName, text(login, R.id.phoneInput));
        click(login, R.id.loginButton);
        waitFor(login::isFinishing);
        assertEquals(first.uid, ((UserInfo) DataCache.getInstance().get("UserInfo")).uid);
    }

    @Test
    public void registerWithPhoneAndSmsCodeThenLogInAutomatically() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.registerButton);
        // Register is started for a result, so the intent comes from the for-result queue rather
        // than getNextStartedActivity.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        assertEquals("手机号注册", text(register, R.id.reg_top_text));
        String phone = newPhone();
        type(register, R.id.reg_phone, phone);
        click(register, R.id.get_code_tx);
        waitForToast("验证码发送成功");
        assertEquals(View.GONE, register.findViewById(R.id.get_code_tx).getVisibility());
        // Thirty seconds of idling runs the countdown's posted ticks; it then shows "29s", and
        // after 31 more seconds the get-code button is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("29s", text(register, R.id.countdown_tx));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, register.findViewById(R.id.get_code_tx).getVisibility());

        // A wrong code is chosen to differ from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        type(register, R.id.reg_code, "000000".equals(smsCode(phone, "1")) ? "111111" : "000000");
        type(register, R.id.reg_psw, "secret123");
        click(register, R.id.submit_btn);
        waitForToast("验证码错误或已过期");
        type(register, R.id.reg_code, smsCode(phone, "1"));
        click(register, R.id.submit_btn);
        waitFor(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Passing register's result back to login lets login finish the automatic login.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals(phone, ((UserInfo) DataCache.getInstance().get("UserInfo")).phone);

        // The phone is taken now.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.reg_phone, phone);
        click(again, R.id.get_code_tx);
        waitForToast("该手机号已注册");
    }

    @Test
    public void registerWithAUserNameSavesTheAccountPictureAndAsksToBindAPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.registerButton);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup();
        RegisterActivity register = controller.get();
        // This button starts the register screen again to switch it to user-name mode.
        click(register, R.id.back_login);
        // The screen is single-top: the system hands the user-name mode to the same screen.
        Intent switchMode = shadowOf(register).getNextStartedActivity();
        ActivityInfo info = register.getPackageManager().getActivityInfo(new ComponentName(register, RegisterActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        // newIntent hands the intent to the same instance, as a single-top launch does, so the
        // shown screen changes mode in place.
        controller.newIntent(switchMode);
        assertEquals("用户名注册", text(register, R.id.reg_top_text));
        assertEquals(View.GONE, register.findViewById(R.id.code_check_layout).getVisibility());

        type(register, R.id.reg_phone, "1player");
        type(register, R.id.reg_psw, "secret123");
        click(register, R.id.submit_btn);
        assertEquals("用户名格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        String account = newAccount();
        type(register, R.id.reg_phone, account);
        // External storage must report mounted for the account picture to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
        click(register, R.id.submit_btn);
        waitFor(register::isFinishing);
        // The picture is named after the account plus a fixed suffix; decoding it with a positive
        // width shows a real image was saved.
        File picture = new File(Environment.getExternalStorageDirectory(), account + "自动注册账号.png");
        assertTrue(BitmapFactory.decodeFile(picture.getPath()).getWidth() > 0);

        // What the system hands back to the login screen (the same screen started twice confuses receiveResult).
        login.onActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        // The result makes login log in, then prompt for phone binding because the account has no
        // phone.
        waitFor(() -> DataCache.getInstance().get("UserInfo") != null);
        confirm("您当前的账号尚未绑定手机，将无法使用找回密码功能，是否立即绑定？");
        Intent bind = shadowOf(login).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bind.getComponent().getClassName());
        // The login prompt opens the bind screen with type 21.
        assertEquals(21, bind.getIntExtra("type", 0));
        waitFor(login::isFinishing);
    }

    @Test
    public void aForgottenPasswordIsResetByPhoneAndSmsCode() {
        UserInfo user = registerAndLogIn();
        // Binding a phone is required before it can be used to reset the password.
        String phone = bindPhone();
        // Clearing the cached user makes the login screen act as if logged out.
        DataCache.getInstance().remove("UserInfo");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgetPasswordButton);
        ForgetPwdActivity forget = opened(login, ForgetPwdActivity.class);

        type(forget, R.id.etForgetPwd, phone);
        click(forget, R.id.tvGetCode);
        waitForToast("验证码发送成功");
        // Type "2" is the code kind used by the password reset screen.
        type(forget, R.id.etSmsCode, smsCode(phone, "2"));
        type(forget, R.id.etNewPassword, "newpass123");
        click(forget, R.id.tvSubmit);
        waitFor(forget::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // The old password is refused through the phone and the new one accepted through the user
        // name, showing both name the same account.
        assertEquals("密码错误", logInError(phone, "secret123"));
        assertNull(logInError(user.uName, "newpass123"));
    }

    @Test
    public void changeThePasswordFromAccountSecurity() {
        UserInfo user = registerAndLogIn();
        PersonalAccountPagerActivity security = accountSecurity();
        click(security, R.id.edit_pwd_layout);
        EditPwdActivity edit = opened(security, EditPwdActivity.class);

        // A wrong old password is refused by the server, so the toast is awaited.
        type(edit, R.id.etAccountOldPwd, "notmine1");
        type(edit, R.id.etAccountPwd, "newpass123");
        click(edit, R.id.tvSubmit);
        waitForToast("原密码错误");
        type(edit, R.id.etAccountOldPwd, "secret123");
        click(edit, R.id.tvSubmit);
        waitFor(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        assertEquals("密码错误", logInError(user.uName, "secret123"));
        assertNull(logInError(user.uName, "newpass123"));
    }

    @Test
    public void bindAndUnbindAPhoneFromAccountSecurity() {
        registerAndLogIn();
        PersonalAccountPagerActivity security = accountSecurity();
        assertEquals("绑定", text(security, R.id.phone_button));
        click(security, R.id.phone_button);
        BindPhoneActivity bind = opened(security, BindPhoneActivity.class);

        String phone = newPhone();
        type(bind, R.id.et_phone_number, phone);
        click(bind, R.id.tv_send_code);
        waitForToast("验证码发送成功");
        type(bind, R.id.et_verify_code, smsCode(phone, "5"));
        click(bind, R.id.tv_submit);
        waitFor(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The security screen is checked without pausing or resuming it after the bind screen
        // finishes.
        assertEquals(phone, text(security, R.id.phone_text));
        assertEquals("解绑", text(security, R.id.phone_button));

        click(security, R.id.phone_button);
        BindPhoneActivity unbind = opened(security, BindPhoneActivity.class);
        assertEquals(phone, text(unbind, R.id.et_phone_number));
        click(unbind, R.id.tv_send_code);
        waitForToast("验证码发送成功");
        // Unbinding uses its own code type, "6", while binding used "5".
        type(unbind, R.id.et_verify_code, smsCode(phone, "6"));
        click(unbind, R.id.tv_submit);
        waitFor(unbind::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals("绑定", text(security, R.id.phone_button));
        assertEquals(View.GONE, security.findViewById(R.id.phone_text).getVisibility());
        // Once unbound, the phone no longer names an account, so a reset code for it is refused.
        assertEquals("该手机号未注册", sendCodeError(phone, "2"));
    }

    @Test
    public void aUserNameIsBoundOnceAndThenThePhoneMayBeUnbound() throws Exception {
        // The account has only a phone, so the phone cannot be unbound yet.
        registerByPhoneAndLogIn();
        PersonalAccountPagerActivity security = accountSecurity();
        click(security, R.id.phone_button);
        confirm("需要绑定用户名后，才能解绑手机哦！");
        // Confirming that dialog starts no screen; the queue of started intents is empty.
        assertNull(shadowOf(security).getNextStartedActivity());

        click(security, R.id.username_hint_text);
        BindUsernameActivity bind = opened(security, BindUsernameActivity.class);
        // A name starting with a digit is refused locally before the confirm dialog.
        type(bind, R.id.et_phone_number, "9player");
        click(bind, R.id.tv_submit);
        assertEquals("用户名必须以字母开头", ShadowToast.getTextOfLatestToast());
        String account = newAccount();
        type(bind, R.id.et_phone_number, account);
        click(bind, R.id.tv_submit);
        confirm("用户名绑定成功后不能修改，确定要绑定吗？");
        waitFor(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(account, text(security, R.id.username_text));
        assertEquals(View.GONE, security.findViewById(R.id.username_hint_text).getVisibility());

        Receiver receiver = new Receiver();
        CallbackDispatcher.getInstance().register(receiver);
        // A direct second bind with type 11 is refused because a user name can be bound only once.
        UserApiClient.getInstance(security).bindAccount(receiver, newAccount(), "", "", 11, "done", "error");
        waitFor(() -> receiver.error != null);
        assertEquals("用户名已绑定，不能修改", receiver.error);

        click(security, R.id.phone_button);
        // With a user name bound, the phone button now opens the bind screen with type 22.
        assertEquals(22, opened(security, BindPhoneActivity.class).getIntent().getIntExtra("type", 0));
    }

    @Test
    public void realNameVerificationIsSubmittedAndReadBackOnTheNextOpen() {
        UserInfo user = registerAndLogIn();
        PersonalAccountPagerActivity security = accountSecurity();
        assertEquals("去实名", text(security, R.id.realname_text));
        click(security, R.id.realname_layout);
        RealNameAuthActivity auth = opened(security, RealNameAuthActivity.class);

        type(auth, R.id.real_name_input, "张三");
        // Seventeen characters are refused locally with no server call.
        type(auth, R.id.id_card_input, "11010519491231002");
        click(auth, R.id.real_name_submit);
        assertEquals("请输入18位身份证号", ShadowToast.getTextOfLatestToast());
        // Eighteen characters pass the length check; the format refusal comes later, so it is
        // awaited.
        type(auth, R.id.id_card_input, "11010519491231002Y");
        click(auth, R.id.real_name_submit);
        waitForToast("身份证号格式不正确");
        type(auth, R.id.id_card_input, "11010519491231002X");
        click(auth, R.id.real_name_submit);
        waitFor(auth::isFinishing);
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已实名", text(security, R.id.realname_text));

        // A new login reads the verified state from the server; the next open shows what it holds.
        assertNull(logInError(user.uName, "secret123"));
        assertTrue(((UserInfo) DataCache.getInstance().get("UserInfo")).isAuth);
        click(security, R.id.realname_layout);
        RealNameAuthActivity again = opened(security, RealNameAuthActivity.class);
        // The reopened screen loads the stored name and ID asynchronously, then locks input and
        // hides submit.
        waitFor(() -> "张三".equals(text(again, R.id.real_name_input)));
        assertEquals("11010519491231002X", text(again, R.id.id_card_input));
        assertFalse(again.findViewById(R.id.real_name_input).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.real_name_submit).getVisibility());
        assertEquals("您已完成实名认证", text(again, R.id.real_name_hint));
    }
}
