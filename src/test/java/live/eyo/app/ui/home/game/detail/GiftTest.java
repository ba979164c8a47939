/*
 * Tests gift-code claiming end to end through the app's screens. Each test opens the detail page
 * of game g1, switches to its gift tab and acts on a gift row, either with the row's own claim
 * button or on the gift page the row opens. install and registerAndLogIn set up the two conditions
 * a claim checks, and the last test leaves them out in turn to see each refusal. Results are read
 * from toasts, the clipboard and a newly opened page, so a claim is checked after a reload as well
 * as on screen.
 */
package live.eyo.app.ui.home.game.detail;

import static live.eyo.app.ui.home.game.detail.GameDetailTest.confirm;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.find;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.openDetail;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.game.R;

/** Gift codes (#15): claimed from the detail page's 礼包 tab and from the gift's own page. */
public class GiftTest extends AppTestBase {

    /** Installs the game's package, as if the user had installed the game. */
    private static void install(String packageName) {
        // Robolectric's shadow package manager will then report this package as installed, which
        // the claim check reads; only the package name is filled in.
        PackageInfo game = new PackageInfo();
        game.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
    }

    /** The detail page of the game on its 礼包 tab, once the gift of this name shows; the gift's row. */
    private static View giftRow(GameDetailActivity detail, String giftName) {
        // A TabLayout's first child is the strip holding one view per tab, so index 3 is the
        // fourth tab, the gift tab.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabLayout)).getChildAt(0);
        tabStrip.getChildAt(3).performClick();
        // A one-element array lets the polling lambda hand back the view it found, since a lambda
        // can only capture effectively final locals.
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(detail.getWindow().getDecorView(), giftName)) != null);
        // rowOf gives the row view in which the tests then look up the claim, code and copy views.
        return rowOf(row[0]);
    }

    private static String clipboard() {
        // Reads the first item of the primary clip as text; with nothing copied, getPrimaryClip
        // returns null and the test fails here.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aCodeClaimedFromTheGiftTabShowsAndCopiesAndIsClaimedOnce() {
        // Both conditions a claim checks are met first: the game installed and a user logged in.
        install("com.example.starsea");
        registerAndLogIn();
        View row = giftRow(openDetail("g1"), "新手礼包");
        TextView claim = row.findViewById(R.id.giftIcon);
        // The button reads the unclaimed label before the tap and the claimed label only after the
        // success toast.
        assertEquals("领取", claim.getText().toString());
        claim.performClick();
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已领取", claim.getText().toString());
        // The code view holds a four-character label and then the code, e.g. "激活码：SEA-NEW-0001";
        // the pattern allows any one trailing digit.
        String code = ((TextView) row.findViewById(R.id.codeText)).getText().toString();
        assertTrue(code.matches("激活码：SEA-NEW-000\\d"));
        row.findViewById(R.id.copyText).performClick();
        // substring(4) drops the label "激活码：", so the clipboard must hold only the bare code, e.g.
        // "SEA-NEW-0001".
        assertEquals(code.substring(4), clipboard());

        // A second tap on a gift already claimed is refused with a toast rather than handing out
        // another code.
        claim.performClick();
        assertEquals("您已领取过该礼包", ShadowToast.getTextOfLatestToast());
        // The next read still shows the claim and its code.
        View again = giftRow(openDetail("g1"), "新手礼包");
        assertEquals("已领取", ((TextView) again.findViewById(R.id.giftIcon)).getText().toString());
        assertEquals(code, ((TextView) again.findViewById(R.id.codeText)).getText().toString());
    }

    /** Opens the gift's page from its row, as the row does; the page once its remaining count shows. */
    private static GiftDetailActivity openGift(View row) {
        // The row's click starts the gift page; getNextStartedActivity takes that intent off the
        // queue, so the page is built from exactly the extras the row sent.
        row.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GiftDetailActivity.class.getName(), opened.getComponent().getClassName());
        GiftDetailActivity gift = Robolectric.buildActivity(GiftDetailActivity.class, opened).setup().get();
        // The page counts as loaded once its remaining-count view has any text.
        waitFor(() -> ((TextView) gift.findViewById(R.id.tv_gift_remain)).length() > 0);
        return gift;
    }

    @Test
    public void theGiftPageClaimsTheCodeAndCountsItDown() {
        install("com.example.starsea");
        registerAndLogIn();
        GiftDetailActivity gift = openGift(giftRow(openDetail("g1"), "赛季豪华礼包"));
        assertEquals("《星海远征》赛季豪华礼包", ((TextView) gift.findViewById(R.id.tv_gift_name)).getText().toString());
        TextView remain = gift.findViewById(R.id.tv_gift_remain);
        int left = remaining(remain);
        assertEquals("平台VIP1及以上可领取", ((TextView) gift.findViewById(R.id.tv_condition)).getText().toString());
        // The code box stays hidden until a claim succeeds.
        assertEquals(View.GONE, gift.findViewById(R.id.rl_receive_code).getVisibility());

        gift.findViewById(R.id.action_receive).performClick();
        waitFor(() -> gift.findViewById(R.id.rl_receive_code).isShown());
        String code = ((TextView) gift.findViewById(R.id.tv_gift_code)).getText().toString();
        assertTrue(code.matches("激活码：SEA-VIP-000\\d"));
        // One claim must lower the shown count by exactly one.
        assertEquals(left - 1, remaining(remain));
        gift.findViewById(R.id.tv_copy).performClick();
        assertEquals(code.substring(4), clipboard());
        // The server counts it down too: the page opened again reads one fewer.
        assertEquals(left - 1, remaining(openGift(giftRow(openDetail("g1"), "赛季豪华礼包")).findViewById(R.id.tv_gift_remain)));
    }

    private static int remaining(View remain) {
        // Strips every non-digit and parses the rest, so a text such as "剩余37个" reads as 37;
        // digits anywhere in the text are joined into one number.
        return Integer.parseInt(((TextView) remain).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void aClaimNeedsALoginAndTheInstalledGame() {
        // Neither install nor registerAndLogIn runs first, so the claim meets the login check
        // before the install check.
        View row = giftRow(openDetail("g1"), "新手礼包");
        row.findViewById(R.id.giftIcon).performClick();
        // confirm accepts the prompt the claim shows, which must then start the login screen.
        confirm();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        registerAndLogIn();
        row = giftRow(openDetail("g1"), "新手礼包");
        row.findViewById(R.id.giftIcon).performClick();
        // Logged in but without the game installed, the claim is refused with the install toast
        // instead.
        assertEquals("请安装游戏后再领取礼包", ShadowToast.getTextOfLatestToast());
    }
}
