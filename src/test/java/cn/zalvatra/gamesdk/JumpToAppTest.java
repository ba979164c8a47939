/*
 * Checks AppJumper's jumps from the H5 game screen to the app's Home. Each jumpWithCode call shows
 * a confirm; answer clicks one of its buttons and returns the activity the game then started, or
 * null. With the package registered in Robolectric's package manager, the intent targets
 * HomeActivity with a quickJump code, and its extras are fed to a real HomeActivity. Without the
 * package, confirming leads to a toast and a web dialog for the download page.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.game.AppJumper;
import live.game.R;

/**
 * From a game to the app (#70): a game calls AppJumper; after the confirm the app's Home opens
 * with the quick jump of the call, or, without the app on the phone, its download page.
 */
public class JumpToAppTest extends AppTestBase {

    /** The app, under its own package on a phone where a game runs. */
    private static void installTheApp() {
        // Only a bare PackageInfo under the app's package name is registered, and that is enough
        // for the jumper to find the app.
        PackageInfo app = new PackageInfo();
        app.packageName = "live.eyo.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The confirm's 打开 (or 取消); what the game then started. */
    private static Intent answer(H5GameActivity game, int button) {
        // The confirm is whichever dialog was shown last. Its title is checked before the click,
        // so a different dialog fails the test here.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("需要打开APP才能断续操作，是否打开星河APP？", ((TextView) confirm.findViewById(R.id.eyo_tiptitle)).getText().toString());
        confirm.findViewById(button).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only what this click
        // started; null means nothing was started.
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void afterTheConfirmTheAppOpensAtTheWalletAndThenAtTheTradeTab() {
        registerAndLogIn();
        installTheApp();
        H5GameActivity game = openH5Game().get();
        AppJumper jumper = new AppJumper();
        jumper.jumpWithCode30(game);
        // Cancelling starts nothing, and the same jumper is then used again and confirmed.
        assertNull(answer(game, R.id.eyo_bt_cancel));
        jumper.jumpWithCode30(game);
        Intent jump = answer(game, R.id.eyo_bt_ok);
        assertEquals(new ComponentName("live.eyo.app", HomeActivity.class.getName()), jump.getComponent());
        assertEquals(HomeActivity.QUICK_JUMP_WALLET, jump.getIntExtra("quickJump", -1));

        // putExtras copies only the jump intent's extras, so Home is built with the quickJump
        // value but not with the component. Home then starts WalletActivity with jump 1.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtras(jump)).setup();
        assertEquals(1, started(WalletActivity.class).getIntExtra("jump", 0));

        // A second jump reaches the running Home (single task): the trade tab.
        jumper.jumpWithCode32(game);
        // newIntent delivers the second jump to the same running Home, and 100 ms of looper time
        // let the tab switch happen before the ViewPager is read.
        home.newIntent(new Intent().putExtras(answer(game, R.id.eyo_bt_ok)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, ((ViewPager) home.get().findViewById(R.id.id_vp)).getCurrentItem());

        // jumpOrDownload opens Home itself, without asking.
        ShadowDialog.reset();
        jumper.jumpOrDownload(game);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(35, shadowOf(game).getNextStartedActivity().getIntExtra("quickJump", -1));
    }

    @Test
    public void withoutTheAppItsDownloadPageOpensWithTheSdksTokenAndSign() {
        H5GameActivity game = openH5Game().get();
        new AppJumper().jumpWithCode34(game);
        // Without the package, confirming starts no activity; a toast and the WebViewDialog follow
        // instead.
        assertNull(answer(game, R.id.eyo_bt_ok));
        assertEquals("未安装星河APP", ShadowToast.getTextOfLatestToast());
        game.getFragmentManager().executePendingTransactions();
        DialogFragment page = (DialogFragment) game.getFragmentManager().findFragmentByTag("WebViewDialog");
        assertEquals("星河APP", ((TextView) page.getView().findViewById(R.id.eyo_title)).getText().toString());
        String url = shadowOf((WebView) page.getView().findViewById(R.id.eyo_webview)).getLastLoadedUrl();
        // The page URL must carry the SDK token as its first query parameter, followed by a sign
        // parameter.
        assertTrue(url, url.startsWith("http://download.example:3000/downloadApp?token="));
        assertTrue(url, url.contains("&sign="));
    }
}
