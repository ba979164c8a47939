package live.eyo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.drararia.custom_library.callback.CallbackMethod;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import apistub.ApiServer;
import apistub.TestState;
import live.eyo.app.download.impl.DownloaderService;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.pay.WXH5PayActivity;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.CrashReporter;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.DatabaseManager;
import live.game.HashUtils;
import live.game.HttpRequest;
import live.game.R;
import live.game.ReportManager;
import live.game.RetrofitClient;
import live.game.UserApiClient;

/**
 * Runs the app against the API stand-in server, started once per Robolectric sandbox on a free port of 127.0.0.1;
 * the app's settings point at it. Each test starts with a fresh application, so the app's
 * process-wide singletons (kept in static fields) are dropped before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    /** Singletons that hold the previous test's application or state (AppStorage: the local database). */
    private static final String[] SINGLETONS = {
            "live.game.DataCache", "live.game.PublicCacheManager", "live.game.CacheStore",
            "live.game.RetrofitClient", "live.game.CallbackDispatcher", "live.game.CallbackBus",
            "live.game.UserApiClient", "live.game.ApiClient", "live.game.ConfigService",
            "live.game.SearchService", "live.game.UserGameService", "live.game.TransactionApi",
            "live.game.ReportManager", "live.game.GameDownloadManager", "live.game.CrashReporter",
            "live.game.PostRepository", "live.game.CommentRepository", "live.game.UploadApi",
            "live.game.VideoPlayerManager", "live.game.PayController", "live.game.AnalyticsStore",
            "live.game.JsBridge", "live.game.SdkManager", "live.game.UserManager", "live.game.PayController2",
            "live.game.JsBridge2", "live.game.AppStorage", "live.game.DialogManager", "live.game.GiftManager",
            "live.game.DanmakuManager", "live.game.SharedPrefs", "live.game.AnalyticsDao"};

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ApiServer();
            server.start(0);
        }
        // Each Robolectric sandbox has its own server; the settings name the one of this class's.
        System.setProperty("api.baseUrl", server.baseUrl() + "/");
        System.setProperty("sdk.baseUrl", server.baseUrl());
        System.setProperty("server.publicKey", server.publicKeyBase64());
    }

    @Before
    public void freshProcess() throws Exception {
        // The crash handler this test's app installed hands on to the previous test's, and that on back
        // through every earlier app, 3 s each; a process has one, which hands on to the JVM's report.
        Object crashReporter = ReflectionHelpers.getStaticField(CrashReporter.class, "instance");
        if (crashReporter != null) {
            ReflectionHelpers.setField(crashReporter, "defaultHandler", (Thread.UncaughtExceptionHandler) (thread, e) -> {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            });
        }
        // The previous process's analytics upload worker ends with it (its passes would take this one's queue).
        Object reports = ReflectionHelpers.getStaticField(ReportManager.class, "instance");
        if (reports != null) {
            ExecutorService worker = ReflectionHelpers.getField(reports, "executor");
            worker.shutdownNow();
            worker.awaitTermination(10, TimeUnit.SECONDS);
        }
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType().getName().equals(name) || f.getType() == DatabaseManager.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // The tap throttle's last tap time, kept in a static field.
        Field lastClick = Class.forName("live.game.ClickThrottle").getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.set(null, 0L);
        ClickThrottle.reset();
        // FileProvider keeps each authority's folders, which lay in the previous test's app.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A phone: it has an IMEI (registration sends it).
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // What the system does on bindService: the download service's binder reaches the app.
        DownloaderService service = Robolectric.setupService(DownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class),
                service.onBind(new Intent(app, DownloaderService.class)));
    }

    /**
     * The game SDK's and the app's requests still in flight answer in this test, not in the next
     * one's fresh process: late, an answer could open a screen there.
     */
    @After
    public void requestsLanded() {
        awaitRequests();
    }

    /** Waits until no request of the app or the game SDK is in flight, and runs what their answers posted. */
    protected static void awaitRequests() {
        RetrofitClient app = ReflectionHelpers.getStaticField(RetrofitClient.class, "instance");
        for (OkHttpClient client : new OkHttpClient[] {ReflectionHelpers.getStaticField(HttpRequest.class, "client"),
                app == null ? null : (OkHttpClient) ((Retrofit) ReflectionHelpers.getField(app, "retrofit")).callFactory()}) {
            if (client != null) {
                waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands for the register screen. */
    static class Registration {
        boolean done;

        @CallbackMethod(id = "registered")
        void onRegistered() {
            done = true;
        }
    }

    /** Registers the account as the register screen does. */
    protected static void register(String account, String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("uName", account);
        params.put("pwd", pwd);
        post("user3rd", "registaccount", params);
    }

    /** Posts the form to /app/prefix/suffix as the account screens do, and waits for the success. */
    protected static void post(String prefix, String suffix, Map<String, String> params) {
        Registration registration = new Registration();
        CallbackDispatcher.getInstance().register(registration);
        UserApiClient.getInstance(RuntimeEnvironment.getApplication())
                .postGenericForm(registration, prefix, suffix, params, "registered", "error");
        waitFor(() -> registration.done);
        CallbackDispatcher.getInstance().unregister(registration);
    }

    /** A new account, registered and logged in as the register and login screens do; the logged-in user. */
    protected static UserInfo registerAndLogIn() {
        String account = "user" + System.nanoTime() % 1000000000L;
        String pwd = HashUtils.hash("secret123");
        register(account, pwd);
        return logIn(account, pwd);
    }

    /** A new account registered by phone with the SMS code the stand-in sent, and logged in. */
    protected static UserInfo registerByPhoneAndLogIn() throws Exception {
        String phone = newPhone();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", "1");
        post("verificationEyo", "verifycode", params);
        String pwd = HashUtils.hash("secret123");
        params.clear();
        params.put("uName", phone);
        params.put("pwd", pwd);
        params.put("sCode", smsCode(phone, "1"));
        post("user", "regist", params);
        return logIn(phone, pwd);
    }

    /** Logs in as the login screen does (the password as the app hashes it), also over another logged-in account; the logged-in user. */
    protected static UserInfo logIn(String account, String pwd) {
        UserApiClient.getInstance(RuntimeEnvironment.getApplication()).login(null, account, pwd, null, null);
        waitFor(() -> {
            UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
            return user != null && (account.equals(user.uName) || account.equals(user.phone));
        });
        return (UserInfo) DataCache.getInstance().get("UserInfo");
    }

    /** The text view under view that shows this text, or null. */
    protected static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A phone number no account holds yet. */
    protected static String newPhone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** The last SMS code the stand-in sent to the phone for the type, read through its /stub/ hook. */
    protected static String smsCode(String phone, String type) {
        try (InputStream in = new URL(server.baseUrl() + "/stub/sms?phone=" + phone + "&type=" + type).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        } catch (IOException e) {
            throw new AssertionError("no SMS code for " + phone, e);
        }
    }

    /** Binds a new phone to the logged-in user as the bind-phone screen does (an SMS code, then bindubind); the phone. */
    protected static String bindPhone() {
        String phone = newPhone();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", "5");
        post("verificationEyo", "verifycode", params);
        UserApiClient.getInstance(RuntimeEnvironment.getApplication()).bindAccount(null, phone, "", smsCode(phone, "5"), 21, null, null);
        waitFor(() -> phone.equals(((UserInfo) DataCache.getInstance().get("UserInfo")).phone));
        return phone;
    }

    /** Opens the seeded H5 game g9 as its "开始玩" button does: the game handed on in DataCache. */
    protected static ActivityController<H5GameActivity> openH5Game() {
        GameInfo game = new GameInfo();
        game.gameId = "g9";
        game.gameName = "消消乐园";
        game.gamePlatform = "h5";
        game.gameIcon = server.baseUrl() + "/files/ph/g9-icon.png";
        game.downloadUrl = server.baseUrl() + "/files/h5/g9/index.html";
        DataCache.getInstance().put("DetailGameInfo", game);
        return Robolectric.buildActivity(H5GameActivity.class).setup();
    }

    /** What a page does with window.EYOAPI.call: sends {methodName, parameters, callbackId}. */
    protected static void callFromPage(WebView web, String callbackId, String methodName, String parameters) {
        try {
            Object api = shadowOf(web).getJavascriptInterface("EYOAPI");
            Method call = api.getClass().getMethod("call", String.class);
            call.invoke(api, "{\"methodName\":\"" + methodName + "\",\"parameters\":" + parameters
                    + ",\"callbackId\":\"" + callbackId + "\"}");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The data of the app's answer to the page's call (its javascript:_nativeCallJs({callbackId, data})). */
    protected static JSONObject answerToPage(WebView web, String callbackId) {
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\""));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        try {
            JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            Object data = answer.get("data");
            return data instanceof JSONObject ? (JSONObject) data : new JSONObject((String) data);
        } catch (Exception e) {
            throw new AssertionError(js, e);
        }
    }

    /**
     * The H5 game's first start for a logged-in app user: init with the game's appKey, login,
     * a first sub-account created and picked in the SDK's dialogs; the login's answer to the page.
     */
    protected static JSONObject logInToH5Game(H5GameActivity h5, String subAccountName) {
        WebView web = h5.findViewById(R.id.webView);
        callFromPage(web, "init", "init", "{\"appKey\":\"ak-g9\",\"orientation\":\"vertical\"}");
        callFromPage(web, "login", "login", "{}");
        waitFor(() -> h5.getFragmentManager().findFragmentByTag("SubAccountDialog") != null);
        DialogFragment subAccounts = (DialogFragment) h5.getFragmentManager().findFragmentByTag("SubAccountDialog");
        subAccounts.getView().findViewById(R.id.eyo_bt_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment create = (DialogFragment) h5.getFragmentManager().findFragmentByTag("CreateSubAccount");
        ((EditText) create.getView().findViewById(R.id.eyo_et_name)).setText(subAccountName);
        create.getView().findViewById(R.id.eyo_bt_commit).performClick();
        ListView list = subAccounts.getView().findViewById(R.id.eyo_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.eyo_bt_ok).performClick(); // 登录游戏
        return answerToPage(web, "login");
    }

    /** The active network as the system reports and broadcasts it (a ConnectivityManager type and its name); type -1 for none. */
    protected static void network(int type, String name) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** What the refresh layout does when a finger pulls the list down past its trigger. */
    protected static void pullDown(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Lets the main looper run until the condition holds (work from OkHttp's threads lands there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the app started, skipping others, once this class of it is started. */
    protected static Intent started(Class<?> activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null && activity.getName().equals(next[0].getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Opens Home, shows the Mine tab and taps its entry of this view id; the screen it starts. */
    protected static Intent openFromMine(int viewId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what Home itself started
        }
        home.findViewById(viewId).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A WeChat payment as the user makes it, paid: with WeChat on the device, submit places the
     * order; WeChat's H5 pay page (served by the stand-in) sends the user on to WeChat; the test,
     * playing the provider, tells the server it is paid; back in the app, the page reports it and
     * PayController asks the server for the result.
     */
    protected static void payWithWeChat(String uid, Runnable submit) throws Exception {
        payWithWeChat(uid, WXH5PayActivity.class, submit);
    }

    /** The same, where the pay page is this subclass of the app's (the game SDK's). */
    protected static void payWithWeChat(String uid, Class<? extends WXH5PayActivity> payPage, Runnable submit) throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        submit.run();
        ActivityController<? extends WXH5PayActivity> page = Robolectric.buildActivity(payPage, started(payPage)).setup();
        WebView web = page.get().findViewById(R.id.pay_web_view);
        String html;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("location.href='([^']+)'").matcher(html);
        link.find();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        TestState.markPaid(server, uid);
        page.pause().resume();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The content of the popup shown last, once it holds this view. */
    protected static View popup(int id) {
        View[] content = new View[1];
        waitFor(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            content[0] = popup == null || !popup.isShowing() ? null : popup.getContentView();
            return content[0] != null && content[0].findViewById(id) != null;
        });
        return content[0];
    }

    /** The list row that shows this text. */
    protected static View row(Activity screen, String text) {
        View view = textView(screen.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
