/*
 * Drives the settings screen the way a user reaches it, from the Mine tab's more entry, and checks
 * what each control does. The helpers open the screen, click a view and read the intent it
 * started, or check the confirm dialog that appears. The tests cover switches that keep their
 * state across openings and cache clearing that waits for confirmation. They also cover a version
 * check against the server's 1.0.0 and account entries that route logged-out users to login.
 */
package live.eyo.app.ui.home.usercenter.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.VersionModel;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.game.AppStorage;
import live.game.R;

/** Settings and About, opened from the Mine tab's "more". */
public class SettingsTest extends AppTestBase {

    /**
     * Takes the intent produced by the Mine tab's more entry and fails unless it names
     * SettingActivity. It then builds the screen from that same intent and runs setup so its views
     * exist.
     */
    private static SettingActivity openSettings() {
        Intent intent = openFromMine(R.id.more);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Clicks the view and returns the intent started in response, taken from Robolectric's queue
     * of started activities. The result is null when the click started nothing, and each call
     * removes the intent it returns.
     */
    private static Intent tapped(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Fails unless the latest dialog is showing with this title text, then hands the dialog back
     * so the caller can press its ok or cancel button.
     */
    private static Dialog dialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.longto_confirm_dialog_title)).getText().toString());
        return dialog;
    }

    @Test
    public void theThreeSwitchesAreKeptForTheNextOpening() {
        // Kept as a controller rather than an activity so this first screen can be paused, stopped
        // and destroyed before the second opening.
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class, openFromMine(R.id.more)).setup();
        for (int id : new int[] {R.id.switchWifiDownload, R.id.switchPushMessages, R.id.switchPlayVideo}) {
            assertTrue(((Switch) first.get().findViewById(id)).isChecked());
        }
        ((Switch) first.get().findViewById(R.id.switchWifiDownload)).setChecked(false);
        ((Switch) first.get().findViewById(R.id.switchPlayVideo)).setChecked(false);
        // Ending this screen's lifecycle first means the second screen can learn of the unticked
        // switches only through what was saved, not from a live view.
        first.pause().stop().destroy();

        SettingActivity again = openSettings();
        assertFalse(((Switch) again.findViewById(R.id.switchWifiDownload)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switchPushMessages)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchPlayVideo)).isChecked());
    }

    @Test
    public void clearingTheCacheShowsItsSizeAndAsksFirst() throws Exception {
        File cache = AppStorage.getRootDir(RuntimeEnvironment.getApplication());
        File apk = new File(cache, "apk/g1.apk");
        apk.getParentFile().mkdirs();
        // 1536 zero bytes is 1.5 KiB (1536 / 1024), which the size row must show as "1.5 K".
        Files.write(apk.toPath(), new byte[1536]);
        SettingActivity settings = openSettings();
        assertEquals("1.5 K", ((TextView) settings.findViewById(R.id.cache_size)).getText().toString());

        settings.findViewById(R.id.clearCacheLayout).performClick();
        dialog("确定要删除所有缓存吗？(包括下载安装包)").findViewById(R.id.longto_confirm_dialog_cancle).performClick();
        // Cancel must leave the downloaded package in place.
        assertTrue(apk.exists());

        settings.findViewById(R.id.clearCacheLayout).performClick();
        dialog("确定要删除所有缓存吗？(包括下载安装包)").findViewById(R.id.longto_confirm_dialog_ok).performClick();
        // Clearing finishes after the click returns, and the size row is hidden when it does, so
        // the file is checked only after that.
        waitFor(() -> settings.findViewById(R.id.cache_size).getVisibility() == View.GONE);
        assertFalse(apk.exists());
        assertFalse(settings.findViewById(R.id.clearCacheLayout).isEnabled());
    }

    @Test
    public void checkVersionOpensTheNewVersionOnlyWhenTheServerHasOne() throws Exception {
        SettingActivity latest = openSettings();
        assertEquals("v1.0.0", ((TextView) latest.findViewById(R.id.tv_versionName)).getText().toString());
        // While the app is up to date the tap starts no screen, so the next started intent is
        // null.
        assertEquals(null, tapped(latest, R.id.checkVersionLayout));
        assertEquals("已是最新版本，无需更新", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, latest.findViewById(R.id.dotHint).getVisibility());

        // An older build installed: the server's 1.0.0 is new to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        SettingActivity older = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The red dot appears once the comparison with the server finds a newer build, so waiting
        // for it ensures the version data has arrived before the tap.
        waitFor(() -> older.findViewById(R.id.dotHint).getVisibility() == View.VISIBLE);
        Thread.sleep(1000); // the app takes one tap a second
        Intent intent = tapped(older, R.id.checkVersionLayout);
        assertEquals(NewVersionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1.0.0", ((VersionModel) intent.getSerializableExtra("versionModel")).versionNo);
    }

    @Test
    public void aboutAndTheAccountEntriesOpenTheirPagesAndAskLoggedOutUsersToLogIn() {
        SettingActivity loggedOut = openSettings();
        assertEquals(AboutActivity.class.getName(), tapped(loggedOut, R.id.aboutLayout).getComponent().getClassName());
        assertEquals(View.GONE, loggedOut.findViewById(R.id.loginOutButton).getVisibility());
        tapped(loggedOut, R.id.accountSecurityLayout);
        dialog("您还没有登录，是否立即去登录？").findViewById(R.id.longto_confirm_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        registerAndLogIn();
        SettingActivity settings = openSettings();
        Intent security = tapped(settings, R.id.accountSecurityLayout);
        assertEquals(PersonalAccountPagerActivity.class.getName(), security.getComponent().getClassName());
        // -1 as the default separates a missing extra from page 0.
        assertEquals(0, security.getIntExtra("curPager", -1));
        Intent profile = tapped(settings, R.id.switchLoginLayout);
        assertEquals(PersonalAccountPagerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("curPager", -1));
    }
}
