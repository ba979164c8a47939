/*
 * Walks a game's action button through its states using only what a user or the system would do:
 * taps, package installs with their broadcasts, and network changes. The label the user sees
 * carries the state: 下载, 暂停, 继续, 安装, 打开, 更新 and 开始玩. openHome builds Home and keeps the pager's
 * first fragment. row and button find a game's row by the text of its game_name view, then climb
 * to the RecyclerView child. Each test starts on Wi-Fi through @Before. install and the static row
 * are package-visible so DownloadManagerTest can reuse them.
 */
package live.eyo.app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.download.impl.DownloaderService;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.game.AnalyticsStore;
import live.game.DataCache;
import live.game.SharedPrefs;
import live.game.DownloadPathResolver;
import live.game.GameFragment;
import live.game.R;

/** The game action button on Home's rows: download, pause, continue, install, open. */
public class DownloadTest extends AppTestBase {

    private HomeActivity home;
    private GameFragment games;

    @Before
    public void onWifi() {
        // Starting on Wi-Fi lets a download begin without the mobile-data prompt unless a test
        // changes the network.
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    /** Opens Home and waits for its list to show 云端小镇. */
    private void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.id_vp);
        // Page 0 of the pager holds the game list whose rows the helpers search.
        games = (GameFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // The list fills from the server asynchronously, so the test waits for the row instead of
        // reading it at once.
        waitFor(() -> button("云端小镇") != null);
    }

    @Test
    public void downloadPausesContinuesAndInstallsThroughTheFileProvider() throws Exception {
        openHome();
        assertEquals("下载", button("云端小镇").getText().toString());
        button("云端小镇").performClick();
        waitFor(() -> "暂停".contentEquals(button("云端小镇").getText()));
        // The download writes to this .part file before the final name exists; the pause check
        // below measures it.
        File part = new File(DownloadPathResolver.getPath(home, "云端小镇g2.apk.part"));
        waitFor(() -> row("云端小镇").<ProgressBar>findViewById(R.id.progressBar).getProgress() > 0);
        // While running, the status text shows a transfer rate ending in " K/s".
        assertTrue(row("云端小镇").<TextView>findViewById(R.id.status_text).getText().toString().endsWith(" K/s"));

        button("云端小镇").performClick();
        waitFor(() -> "继续".contentEquals(button("云端小镇").getText()));
        Thread.sleep(300); // the block in hand is written
        // Two readings taken 300 ms apart must match: a paused download writes nothing more to the
        // part file.
        long paused = part.length();
        Thread.sleep(300);
        assertEquals(paused, part.length());

        button("云端小镇").performClick();
        // Continuing runs to the end; 安装 shows the part file was completed as the final apk.
        waitFor(() -> "安装".contentEquals(button("云端小镇").getText()));
        File apk = new File(DownloadPathResolver.getPath(home, "云端小镇g2.apk"));
        byte[] served;
        // The finished file is compared byte for byte with what the test server serves, so
        // resuming must append exactly where the pause stopped.
        try (InputStream in = new URL(server.baseUrl() + "/files/apk/g2.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(apk.toPath()));

        // Until the user lets the app install packages, the settings page for that opens.
        button("云端小镇").performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).getNextStartedActivity().getAction());
        // Once the shadow package manager allows package installs, the same tap starts the
        // installer instead of settings.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        button("云端小镇").performClick();
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's FileProvider authority, not a file path,
        // and the read grant flag lets it open that URI.
        assertEquals("live.eyo.app.FileProvider", install.getData().getAuthority());
        assertEquals(FileProvider.getUriForFile(home, "live.eyo.app.FileProvider", apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anInstallFlipsTheRowToOpenWhichLaunchesTheGameAndARemovalFlipsItBack() {
        String pkg = "com.example.cloudtown";
        openHome();
        button("云端小镇").performClick();
        waitFor(() -> "安装".contentEquals(button("云端小镇").getText()));
        // By the time the row reads 安装, an analytics event is kept for the package.
        assertNotNull(AnalyticsStore.getInstance(home).findEvent(pkg));

        // Version 5 counts as current here, so the row turns to 打开 and not 更新.
        install(pkg, 5);
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        waitFor(() -> "打开".contentEquals(button("云端小镇").getText()));
        assertNull(AnalyticsStore.getInstance(home).findEvent(pkg)); // the install was reported, once

        button("云端小镇").performClick();
        Intent launch = shadowOf(home).getNextStartedActivity();
        // Open starts the launcher activity that install() registered with a MAIN/LAUNCHER filter.
        assertEquals(new ComponentName(pkg, pkg + ".MainActivity"), launch.getComponent());

        // Removed, the game is back to its downloaded package, after the listener's delay.
        shadowOf(home.getPackageManager()).removePackage(pkg);
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        // Advances the main looper's clock by 2600 ms so work that the listener posted with a
        // delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitFor(() -> "安装".contentEquals(button("云端小镇").getText()));
    }

    @Test
    public void theServiceNotifiesProgressPausesWithoutNetworkAndResumesAllWhenItIsBack() {
        openHome();
        // Opening Home starts the downloader service, which must be the first service recorded on
        // the application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), started.getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification id to be the hash code of the string "g2".
        int id = "g2".hashCode();

        button("云端小镇").performClick();
        // Waits for a notification that already shows progress, not only one posted at 0.
        waitFor(() -> shadowOf(notifications).getNotification(id) != null
                && shadowOf(notifications).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("正在下载 云端小镇", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Max above current: the notification is read while the download is still under way.
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" K/"));
        // The channel the notification names must exist, as Android requires for notifications
        // from version O on.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));

        // Losing the network entirely pauses the download and cancels its notification.
        network(-1, null);
        waitFor(() -> "继续".contentEquals(button("云端小镇").getText()));
        assertNull(shadowOf(notifications).getNotification(id));

        // Back on mobile data with downloads for Wi-Fi only: Home asks first.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // Idling lets the connectivity change reach Home, which then shows the prompt checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(textView(ask.getWindow().getDecorView(), "当前为移动数据流量，继续下载将消耗流量,是否要继续下载?"));
        // Confirming lets the paused download resume and run to 安装, after which its notification
        // is gone.
        ask.findViewById(R.id.longto_confirm_dialog_ok).performClick();
        waitFor(() -> "安装".contentEquals(button("云端小镇").getText()));
        assertNull(shadowOf(notifications).getNotification(id));
    }

    @Test
    public void anOlderInstalledVersionOffersTheUpdate() {
        // With version 4 installed before Home opens, the row reads 更新 at once, and tapping it
        // starts a download.
        install("com.example.cloudtown", 4);
        openHome();
        assertEquals("更新", button("云端小镇").getText().toString());
        button("云端小镇").performClick();
        waitFor(() -> "暂停".contentEquals(button("云端小镇").getText()));
    }

    @Test
    public void onMobileDataDownloadsForWifiOnlyAskFirst() {
        openHome();
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        button("云端小镇").performClick();
        // The prompt is shown during the click itself, so the latest dialog is read without
        // waiting.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Cancel leaves the game as it was, still labelled 下载.
        ask.findViewById(R.id.longto_confirm_dialog_cancle).performClick();
        assertEquals("下载", button("云端小镇").getText().toString());

        button("云端小镇").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.longto_confirm_dialog_ok).performClick();
        waitFor(() -> "暂停".contentEquals(button("云端小镇").getText()));

        // With the setting off, a download starts without asking.
        button("云端小镇").performClick();
        waitFor(() -> "继续".contentEquals(button("云端小镇").getText()));
        // With wifiDownload set to false in shared prefs, no check is made on mobile data.
        SharedPrefs.getInstance(home).putBoolean("wifiDownload", false);
        // Clearing the dialog record means a null latest dialog below proves no new prompt
        // appeared.
        ShadowDialog.reset();
        button("云端小镇").performClick();
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> "暂停".contentEquals(button("云端小镇").getText()));
    }

    @Test
    public void aMissingPackageFileResetsTheGameSoTheNextTapDownloadsAgain() {
        openHome();
        button("云端小镇").performClick();
        waitFor(() -> "安装".contentEquals(button("云端小镇").getText()));
        // The finished apk is deleted behind the app's back.
        assertTrue(new File(DownloadPathResolver.getPath(home, "云端小镇g2.apk")).delete());

        // The tap finds the file gone: it shows the toast 文件丢失 and starts no installer, and the
        // game is reset so the next tap downloads again.
        button("云端小镇").performClick();
        assertEquals("文件丢失", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        button("云端小镇").performClick();
        waitFor(() -> "暂停".contentEquals(button("云端小镇").getText()));
    }

    @Test
    public void anH5GameIsPlayedInTheAppNotDownloaded() {
        // The H5 game is reached through search: typing fills the suggestion list, and clicking a
        // suggestion fills the results.
        GameSearchActivity search = Robolectric.buildActivity(GameSearchActivity.class).setup().get();
        search.getUiHelper().searchInput.setText("消消");
        View suggest = search.findViewById(R.id.suggestRecycler);
        waitFor(() -> textView(suggest, "消消乐园") != null);
        ((View) textView(suggest, "消消乐园").getParent()).performClick();
        // The suggestion's parent row is what takes the click, not the name text inside it.
        View results = search.findViewById(R.id.recycler);
        waitFor(() -> row(results, "消消乐园") != null);
        TextView play = row(results, "消消乐园").findViewById(R.id.action_button);
        assertEquals("开始玩", play.getText().toString());

        play.performClick();
        // Playing opens H5GameActivity inside the app and leaves the chosen game in DataCache
        // under DetailGameInfo, g9 here.
        assertEquals(H5GameActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("g9", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
    }

    /** What the system's installer does: the package with a launcher activity. */
    static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // installPackage registers the package; the activity and filter added below let a
        // MAIN/LAUNCHER intent resolve to it.
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Searches the Home fragment's current view, so a row that is not laid out reads as null.
     */
    private View row(String name) {
        return row(games.getView(), name);
    }

    private TextView button(String name) {
        View row = row(name);
        return row == null ? null : row.findViewById(R.id.action_button);
    }

    /** The list row showing the game of this name, or null. */
    static View row(View view, String name) {
        // A match is a game_name TextView with exactly this text; climbing the parents up to the
        // RecyclerView gives the row, which is the list's direct child.
        if (view instanceof TextView && view.getId() == R.id.game_name && name.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first over the children; the first match in child order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
