/*
 * Checks the annotation-driven view injector on two real screens. Home's Mine tab is reached by
 * selecting bottom-bar tab 3 and idling the main looper so the fragment change is applied. Its
 * view is then picked out by type from the fragment manager. Injected fields are checked through
 * the text and visibility they wrote, and @ViewClick handlers through the screens their clicks
 * start. The register screen covers an @ContentView layout and a click that restarts the same
 * activity with an extra.
 */
package live.eyo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.RegisterActivity;
import live.eyo.app.ui.home.usercenter.setting.SettingActivity;
import live.game.R;
import live.game.UserCenterFragment;

/** The view injector on real screens: @ContentView, @ViewInject fields and @ViewClick handlers. */
public class ViewInjectionTest extends AppTestBase {

    @Test
    public void theMineTabWritesToItsInjectedViewsAndItsClicksOpenScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationBar bar = home.findViewById(R.id.bottom_navigation_bar);
        // Index 3 is the Mine tab; selecting it only queues the fragment change, and the idle
        // below runs it.
        bar.selectTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        View mine = null;
        // Found by type among all attached fragments; if several matched, the last one is kept.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserCenterFragment) {
                mine = fragment.getView();
            }
        }
        assertNotNull(mine);
        // The loop body is empty: each call pops one intent, so the loop ends on an empty queue
        // and next(home) then sees only what the clicks start.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what Home opened on its own before the clicks
        }

        // Logged out, the fragment writes the login prompt through its injected fields.
        assertEquals("注册/登录", ((TextView) mine.findViewById(R.id.textViewUserName)).getText().toString());
        // The tip shows here because no user is logged in.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.login_tip).getVisibility());

        // Each click is checked right after it, because next takes the first intent left in the
        // queue.
        mine.findViewById(R.id.more).performClick();
        assertEquals(SettingActivity.class.getName(), next(home));
        mine.findViewById(R.id.textViewUserName).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
    }

    /** An activity laid out by @ContentView, opened as the login screen opens it. */
    @Test
    public void theRegisterScreenIsLaidOutFromItsContentViewAndItsSwitchClickOpensTheOtherMode() {
        // Built with an explicit intent and no extras, so the screen opens in its default mode,
        // titled 手机号注册.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup().get();
        assertEquals("手机号注册", ((TextView) register.findViewById(R.id.reg_top_text)).getText().toString());

        register.findViewById(R.id.back_login).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 in getIntExtra means a missing extra fails this check, so the switch
        // must really put action=1.
        assertEquals(1, intent.getIntExtra("action", 0));
    }

    /**
     * Reads exactly one intent and expects it to name a component; unlike StartPathTest's helper,
     * it skips nothing.
     */
    private static String next(HomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
