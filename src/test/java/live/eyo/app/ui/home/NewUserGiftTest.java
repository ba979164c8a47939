/*
 * Robolectric tests of the new-user gift: each scenario builds a new Home through openGameTab,
 * which also returns the Game page. The gift and the coupon list are PopupWindows read from the
 * application shadow's latest popup. Prompts are the latest dialog, found by their text and
 * confirmed through their OK button. Started screens are read from the current Home's shadow. The
 * login state and the bound phone come from AppTestBase helpers called before Home is built.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.game.GameFragment;
import live.game.R;

/** The new-user gift: the home popup, the login and phone prompts, the claim and its coupons, and a second claim. */
public class NewUserGiftTest extends AppTestBase {

    /**
     * Each openGameTab call replaces this field, so nextScreen reads the starts of the newest
     * Home.
     */
    private HomeActivity home;

    private GameFragment openGameTab() {
        // A new Home is needed after each login change, because the popup follows the state that
        // Home finds when it starts.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.id_vp);
        return (GameFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /** The gift popup the Game tab shows once homePop has answered. */
    private static PopupWindow giftPopup() {
        // Both checks are needed: the latest popup may still be null, or may be an earlier one
        // that is not showing.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void confirmLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text may sit anywhere in the dialog's window, so the whole decor view is searched
        // before OK is tapped.
        assertNotNull(textView(dialog.getWindow().getDecorView(), text));
        dialog.findViewById(R.id.longto_confirm_dialog_ok).performClick();
    }

    private String nextScreen() {
        // The next started intent is taken as it comes, without skipping any; null when nothing
        // was started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tappingTheGiftAsksForALoginThenForABoundPhone() {
        openGameTab();
        giftPopup().getContentView().findViewById(R.id.iv_img).performClick();
        confirmLatestDialog("需要登录并绑定手机才能领取新人礼包哦");
        // Confirming the prompt while logged out starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextScreen());

        registerAndLogIn(); // an account without a phone
        GameFragment game = openGameTab();
        giftPopup().getContentView().findViewById(R.id.iv_img).performClick();
        confirmLatestDialog("需要绑定手机才能领取新人礼包哦");
        Intent bind = shadowOf(home).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bind.getComponent().getClassName());
        // The phone-binding screen is opened with the extra "type" set to 21.
        assertEquals(21, bind.getIntExtra("type", 0));
        // Nothing was claimed, so the Game page's pop button stays visible.
        assertEquals(View.VISIBLE, game.getView().findViewById(R.id.btn_pop).getVisibility());
    }

    @Test
    public void aBoundPhoneClaimsTheCouponsOnceAndThePopupStaysAway() throws Exception {
        registerByPhoneAndLogIn();
        GameFragment game = openGameTab();
        PopupWindow gift = giftPopup();
        gift.getContentView().findViewById(R.id.iv_img).performClick();

        // The claim replaces the gift popup with a different one, the coupon list, which is
        // awaited by identity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != gift);
        View coupons = giftPopup().getContentView();
        waitFor(() -> textView(coupons, "新人充值券") != null && textView(coupons, "新人无门槛券") != null);
        assertNotNull(textView(coupons, "满10元可用"));
        // After the claim the pop button is hidden.
        assertEquals(View.GONE, game.getView().findViewById(R.id.btn_pop).getVisibility());
        coupons.findViewById(R.id.tv_confirm).performClick();
        // The coupon list's confirm button opens MyCouponActivity.
        assertEquals(MyCouponActivity.class.getName(), nextScreen());

        // The stand-in refuses a second claim.
        game.onImageClick();
        waitFor(() -> "新人礼包已领取".equals(ShadowToast.getTextOfLatestToast()));

        // Home asks again on its next start: no popup and no pop button now.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GameFragment again = openGameTab();
        // More than three rows means the new Home's list has loaded, before the quiet period
        // starts.
        waitFor(() -> again.recycler.getChildCount() > 3);
        long end = System.currentTimeMillis() + 300;
        // 300 ms of real time then pass while polling, so a popup that came late would have had
        // time to show.
        waitFor(() -> System.currentTimeMillis() > end);
        // The same latest popup object as before means this Home opened no new popup.
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(View.GONE, again.getView().findViewById(R.id.btn_pop).getVisibility());
    }

    @Test
    public void closingThePopupLeavesThePopButtonWhichShowsItAgain() {
        GameFragment game = openGameTab();
        PopupWindow gift = giftPopup();
        gift.getContentView().findViewById(R.id.iv_close).performClick();
        // The close button only hides the popup; nothing is claimed.
        assertFalse(gift.isShowing());
        View pop = game.getView().findViewById(R.id.btn_pop);
        assertEquals(View.VISIBLE, pop.getVisibility());
        pop.performClick();
        // The pop button reshows the same PopupWindow instance instead of building a new one.
        assertTrue(gift.isShowing());
    }
}
