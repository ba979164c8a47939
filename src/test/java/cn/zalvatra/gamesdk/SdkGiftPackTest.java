/*
 * Drives the H5 game's gift pack dialog from start to finish under Robolectric: log in, open the
 * game as a sub-account, tap the toolbar's gift button, then claim a gift from a list row or from
 * the detail dialog. Each claim is checked against the toast, the code held in the server state
 * read through TestState, and what the list, the detail dialog and the clipboard show. Both tests
 * wait for the adapter to hold two gifts before they lay out rows, because the list fills only
 * after the dialog opens.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.GiftManager;
import live.game.R;
import live.game.UserManager;

/**
 * The SDK's gift pack (#68), opened from the H5 game's toolbar: the game's gifts for the
 * sub-account in play, claimed once each.
 */
public class SdkGiftPackTest extends AppTestBase {

    /**
     * Runs pending fragment transactions first, so a dialog shown by the previous click is
     * attached and can be found by its tag; without this the lookup can return null.
     */
    private static DialogFragment dialog(H5GameActivity h5, String tag) {
        h5.getFragmentManager().executePendingTransactions();
        return (DialogFragment) h5.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the first item of the primary clip as text; if nothing was copied, this throws and the
     * test fails.
     */
    private static String clipboard(H5GameActivity h5) {
        return h5.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void giftsAreClaimedOnceForTheSubAccountAndTheirCodesCopied() throws Exception {
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");
        // The id of the sub-account in play, needed below to repeat the claim call exactly as the
        // list makes it.
        String subId = UserManager.getInstance(h5).getUserInfo().getCurrentSubAccount().id;
        h5.findViewById(R.id.btn_gift_pkg).performClick();
        DialogFragment pack = dialog(h5, "GiftPackageDialog");
        ListView list = pack.getView().findViewById(R.id.eyo_listview);
        // The gifts arrive from the server after the dialog opens; counting the adapter avoids
        // reading an empty list.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // A ListView under Robolectric has no row views until they are populated, so getChildAt
        // would return null without this.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("消消新手礼包", text(first, R.id.eyo_tv_title));
        assertEquals("领取", text(first, R.id.eyo_bt_reveive));
        // An unclaimed gift shows its red dot.
        assertEquals(View.VISIBLE, first.findViewById(R.id.eyo_red_dot).getVisibility());

        first.findViewById(R.id.eyo_bt_reveive).performClick();
        waitFor(() -> ShadowToast.showedToast("领取礼包成功"));
        // The code the server stored for gift gf4 on this user's first sub-account; the UI checks
        // below compare against this value, not against text read from the screen.
        String code = TestState.subAccounts(server, user.uid).get(0).getJSONObject("giftCodes").getString("gf4");
        assertTrue(code, code.startsWith("XXL-NEW-"));
        // Row 0 now shows the claimed label with its button disabled, the code after its label,
        // and the same code on the clipboard.
        assertEquals("已领取", text(list.getChildAt(0), R.id.eyo_bt_reveive));
        assertFalse(list.getChildAt(0).findViewById(R.id.eyo_bt_reveive).isEnabled());
        assertEquals("激活码：" + code, text(list.getChildAt(0), R.id.eyo_tv_gift_code));
        assertEquals(code, clipboard(h5));

        // Claiming it again (the same call the list makes) is refused.
        GiftManager.getInstance(h5).receiveGift("GiftPackageFragment", "gf4", subId, 0, "receiveSuccess", "receiveError");
        // The refusal comes back only as a toast, so the test waits for the latest toast text.
        waitFor(() -> "您已领取过该礼包".equals(ShadowToast.getTextOfLatestToast()));

        // Pulled down, the list reads back what the server holds: the claim and the count left.
        pullDown((SwipeRefreshLayout) ((ViewGroup) pack.getView().findViewById(R.id.eyo_pr_layout)).getChildAt(0));
        // The pull-to-refresh layout is the first child of eyo_pr_layout; once isRefreshing turns
        // false, the reload from the server has finished.
        waitFor(() -> !((SwipeRefreshLayout) ((ViewGroup) pack.getView().findViewById(R.id.eyo_pr_layout)).getChildAt(0)).isRefreshing());
        // Rows are laid out again after the reload so that getChildAt reflects the new data.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("激活码：" + code, text(list.getChildAt(0), R.id.eyo_tv_gift_code));
        shadowOf(list).performItemClick(0);
        DialogFragment detail = dialog(h5, "GiftDetailFragment");
        // The remaining count is 8 minus the numeric suffix of the code: for example, a code
        // ending in 3 gives 5, shown as "剩余5份".
        int left = 8 - Integer.parseInt(code.substring("XXL-NEW-".length()));
        assertEquals("剩余" + left + "份", text(detail.getView(), R.id.eyo_gift_remain));
        assertEquals("已领取", text(detail.getView(), R.id.eyo_bt_reveive));
        // Cleared so that the assertion below sees only the copy button's toast and none of the
        // earlier claim toasts.
        ShadowToast.reset();
        detail.getView().findViewById(R.id.eyo_bt_copy).performClick();
        assertEquals("复制礼包成功", ShadowToast.getTextOfLatestToast());
        assertEquals(code, clipboard(h5));
    }

    /**
     * Claims the second gift from its detail dialog instead of from the list, then checks that the
     * list row picks up the code.
     */
    @Test
    public void theDetailDialogClaimsAGiftAndTheListShowsIt() {
        registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一");
        h5.findViewById(R.id.btn_gift_pkg).performClick();
        ListView list = dialog(h5, "GiftPackageDialog").getView().findViewById(R.id.eyo_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        // Item 1 is the second gift; clicking it opens the detail dialog tagged
        // GiftDetailFragment.
        shadowOf(list).performItemClick(1);
        DialogFragment detail = dialog(h5, "GiftDetailFragment");
        assertEquals("闯关加速礼包", text(detail.getView(), R.id.eyo_tv_title));
        assertEquals("创建角色后可领取", text(detail.getView(), R.id.eyo_tv_limit));
        assertEquals("体力x10，炸弹x3", text(detail.getView(), R.id.eyo_tv_content));
        detail.getView().findViewById(R.id.eyo_bt_reveive).performClick();
        waitFor(() -> ShadowToast.showedToast("领取礼包成功"));
        // Here the code is read from the detail view, not from the server, and it must still carry
        // the gift's own prefix.
        String code = text(detail.getView(), R.id.eyo_tv_gift_code);
        assertTrue(code, code.startsWith("XXL-GO-"));
        assertEquals("已领取", text(detail.getView(), R.id.eyo_bt_reveive));
        // The list row behind the dialog shows the detail's code with the label before it, so a
        // claim made in the detail dialog reaches the list without a refresh.
        assertEquals("激活码：" + code, text(list.getChildAt(1), R.id.eyo_tv_gift_code));
        assertEquals(code, clipboard(h5));
    }
}
