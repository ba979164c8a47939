/*
 * Runs the app-update flow under Robolectric. installVersion rewrites the installed package's
 * versionCode in the shadow package manager so that Home's start-up check sees an older build, and
 * the After hook puts versionCode 1 back. The tests follow the offer intent that Home starts into
 * NewVersionActivity and tap its buttons. They then watch either the download notification or the
 * screen's own progress bar, and finally expect an ACTION_VIEW intent for the downloaded package.
 * The opened helper drains the activity's queue of started intents, so every intent it skips is
 * used up.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.model.VersionModel;
import live.eyo.app.ui.home.usercenter.setting.NewVersionActivity;
import live.game.R;

/** The app update: the check at Home's start, the new version's screen, its download and the install (Settings' check: SettingsTest). */
public class AppUpdateTest extends AppTestBase {

    /** Makes the installed app older than the stand-in's latest version (1), and lets it install packages. */
    private static void installVersion(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo edits the PackageInfo that the shadow hands back, so the
        // app's later reads of its own versionCode see this value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        // Install permission follows the version: versionCode 0 grants it, and any other value,
        // such as the 1 restored after each test, withdraws it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(versionCode == 0);
    }

    /** The package manager's stand-in keeps these between tests. */
    @After
    public void reinstall() {
        // Without this reset, a test that set versionCode 0 would make a later test's Home offer
        // an update when it starts.
        installVersion(1);
    }

    /** The next screen the activity opened, skipping the ones of other classes. */
    private static Intent opened(Activity activity, String action, Class<?> screen) {
        // The one-slot array lets the lambda pass the matched intent out, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Reading an intent removes it from the shadow's queue, so intents that don't match
            // are dropped and the next call starts after the match.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                // Since && binds tighter than ||, the action test alone is enough; callers pass
                // "-" as the action to match by class only, and null as the screen to match by
                // action only.
                if (action.equals(intent.getAction()) || intent.getComponent() != null
                        && screen != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void homeOffersTheNewerVersionWhoseUpdateDownloadsAndAsksToInstall() {
        // versionCode 0 puts the installed build below the offered 1.0.0 and also grants install
        // permission.
        installVersion(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The offer reaches the screen as a serialized VersionModel under the "versionModel"
        // extra.
        Intent offer = opened(home, "-", NewVersionActivity.class);
        VersionModel version = (VersionModel) offer.getSerializableExtra("versionModel");
        assertEquals("1.0.0", version.versionNo);

        // Building from the offer intent gives the screen exactly the extras that Home sent.
        NewVersionActivity screen = Robolectric.buildActivity(NewVersionActivity.class, offer).setup().get();
        assertEquals("【1.0.0】  全新升级", ((TextView) screen.findViewById(R.id.version_title)).getText().toString());
        assertEquals("首个版本", ((TextView) screen.findViewById(R.id.version_desc)).getText().toString());
        screen.findViewById(R.id.tv_tonjp).performClick(); // 立即更新: downloads in the background
        assertTrue(screen.isFinishing());

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = "eyo".hashCode();
        // Waiting for a positive EXTRA_PROGRESS, not just for a posted notification, shows the
        // download has actually moved.
        waitFor(() -> shadowOf(notifications).getNotification(id) != null
                && shadowOf(notifications).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The install intent is looked for among Home's started intents, because the offer screen
        // has already finished.
        Intent install = opened(home, Intent.ACTION_VIEW, null);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("eyo.apk"));
    }

    @Test
    public void aForcedUpdateShowsItsProgressThenInstalls() {
        installVersion(0);
        Robolectric.buildActivity(HomeActivity.class).setup(); // the download manager starts with Home
        VersionModel version = new VersionModel(); // as the check at Home's start hands it on
        version.versionNo = "1.0.0";
        version.versionDesc = "必须更新";
        // forceUpdate is the flag that sends the screen down the forced path checked below.
        version.forceUpdate = true;
        version.downloadUrl = server.baseUrl() + "/files/apk/app-1.0.0.apk";
        NewVersionActivity screen = Robolectric.buildActivity(NewVersionActivity.class,
                new Intent().putExtra("versionModel", version)).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.tv_jump).getVisibility()); // no skipping
        // A forced offer ignores Back, so the screen has to stay open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.tv_tonjp).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.readyDownLayout).getVisibility());
        ProgressBar progress = screen.findViewById(R.id.progressBar);
        // The bar is caught between 0 and its max, which shows progress is drawn while the
        // download runs.
        waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        // When the download ends, the install layout shows and the same button is relabelled.
        waitFor(() -> screen.findViewById(R.id.readyInstallLayout).getVisibility() == View.VISIBLE);
        TextView action = screen.findViewById(R.id.tv_tonjp);
        assertEquals("开始安装", action.getText().toString());
        action.performClick();
        assertTrue(opened(screen, Intent.ACTION_VIEW, null).getData().toString().endsWith("eyo.apk"));
        // Unlike the optional update, the forced screen stays open after it starts the install.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void skipAndCloseLeaveTheOffer() {
        installVersion(0);
        VersionModel version = new VersionModel();
        version.versionNo = "1.0.0";
        // A new screen is built for each button, because the first click finishes its instance.
        for (int button : new int[] {R.id.tv_jump, R.id.iv_close}) {
            NewVersionActivity screen = Robolectric.buildActivity(NewVersionActivity.class,
                    new Intent().putExtra("versionModel", version)).setup().get();
            screen.findViewById(button).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
