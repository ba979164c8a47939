/*
 * Drives the launcher entry through SplashActivity under Robolectric and checks which screen it
 * starts next. launch builds the splash from a MAIN/LAUNCHER intent, as the home screen would.
 * next reads the activity's queue of started intents and drops the ones with no component, so only
 * named screens count. The first test relies on state that outlives the activity within one test:
 * after the guide is confirmed, a second launch goes straight to Home. The other tests cover an
 * account restored after freshProcess and a launch where both storage permissions are refused.
 */
package live.eyo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import live.eyo.app.ui.home.GuideActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.SplashActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.DataCache;
import live.game.R;

/** The launch: permissions, the guide on first run, then Home; a later launch goes straight on and logs the remembered account in. */
public class StartPathTest extends AppTestBase {

    /**
     * setup() runs create, start, resume and the rest of the lifecycle, so anything the splash
     * starts on its way to resumed is already queued when this returns.
     */
    private static SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** The next screen the activity opened (the system's permission dialog aside). */
    private static String next(Activity activity) {
        Intent intent;
        // A loop, not a single read: each call pops one intent, and those without a component are
        // dropped until a named screen is found or the queue runs out.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        // Null means the activity started no named screen at all, which the refusal test asserts.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsTheGuideThenHomeAndALaterLaunchSkipsIt() {
        SplashActivity splash = launch();
        assertEquals(GuideActivity.class.getName(), next(splash));
        // The splash ends itself once it has started the guide.
        assertTrue(splash.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.id_confirm_btn).performClick();
        assertEquals(HomeActivity.class.getName(), next(guide));

        // A second launch in the same test skips the guide, which shows that the confirm click
        // left state that outlives the guide activity.
        assertEquals(HomeActivity.class.getName(), next(launch()));
    }

    @Test
    public void aRememberedAccountLogsInAgainAtLaunch() throws Exception {
        String account = registerAndLogIn().uName; // in an earlier run

        // A new process keeps only what the cache stored: the account, not the session.
        freshProcess();
        // With the token gone, the splash has to log in again, so the wait below on a new token
        // proves that a login happened at launch.
        DataCache.getInstance().remove("token");
        launch();
        waitFor(() -> DataCache.getInstance().get("token") != null);
        // The restored session must belong to the account registered before the restart, not to
        // just any user.
        assertEquals(account, ((UserInfo) DataCache.getInstance().get("UserInfo")).uName);
    }

    @Test
    public void refusingStorageClosesTheSplashWithoutHome() {
        // Both storage permissions are denied before launch, so the splash has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // One answer for each requested permission, because Android pairs answers with names by
        // index.
        int[] answers = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // Robolectric leaves permission requests unanswered, so the callback is delivered by hand
        // with the request code the splash chose.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        waitFor(splash::isFinishing);
        // A refusal finishes the splash without starting Home or any other named screen.
        assertNull(next(splash));
    }
}
