/*
 * Tests a user's homepage: the own page and another user's, the fan, follow and guest lists its
 * counts open, and editing the own profile. homepage opens the page for a uid and waits until the
 * profile has loaded; lists and tabCount read the pages of the homepage's pager and their tab
 * badges. Following is checked both on screen and in the server state, including a follow made
 * stale by a second view of the same page. Profile editing runs the gallery result through
 * cropping and upload, then enforces the nickname's rules and tidies the signature's spaces.
 */
package live.eyo.app.ui.home.usercenter.personalpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.game.BaseListFragment;
import live.game.DataCache;
import live.game.HashUtils;
import live.game.R;

/**
 * A user's homepage with its fans, follows and guests, and editing the own
 * profile.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalPageTest extends AppTestBase {

    /** The homepage of the user, as an avatar's tap opens it. */
    private static PersonalPageActivity homepage(String uid) {
        // Opens the page with the uid extra, as an avatar tap does, and returns once the ID label
        // is filled, which means the profile has arrived.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalPageActivity.class).putExtra("uid", uid);
        PersonalPageActivity page = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().get();
        waitFor(() -> !text(page, R.id.tv_id).isEmpty());
        return page;
    }

    /** The list of the pager's page in the screen. */
    private static BaseListFragment page(Activity screen, int pagerId, int index) {
        return (BaseListFragment) ((FragmentPagerAdapter) ((ViewPager) screen.findViewById(pagerId)).getAdapter()).getItem(index);
    }

    /** Whether the list of the page shows a row with this text. */
    private static boolean lists(Activity screen, int pagerId, int index, String text) {
        // Returns false while the fragment's view is not built, so waitFor keeps polling instead
        // of failing.
        BaseListFragment list = page(screen, pagerId, index);
        return list.recycler != null && textView(list.recycler, text) != null;
    }

    /** The count badge on the homepage's tab. */
    private static String tabCount(PersonalPageActivity page, int index) {
        View tab = ((DetailTabLayout) page.findViewById(R.id.personal_page_tabLayout)).getTabAt(index).getCustomView();
        // Gives "" when the badge or any of its ancestors is hidden, because isShown() checks the
        // whole chain.
        return tab.findViewById(R.id.tv_count).isShown() ? text(tab, R.id.tv_count) : "";
    }

    /**
     * Key, value pairs in turn; an odd count throws on the last key, and a repeated key keeps its
     * later value.
     */
    private static Map<String, String> form(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static void logInAgain(UserInfo user) {
        // Switches the session back to this user by logging in with the user's name and the hashed
        // test password.
        logIn(user.uName, HashUtils.hash("secret123"));
    }

    @Test
    public void theOwnHomepageFromTheMineAvatarShowsThePlayedGamesAndReviewsAndEditsTheProfile() {
        UserInfo user = registerAndLogIn();
        H5GameActivity h5 = openH5Game().get();
        logInToH5Game(h5, "小号一"); // plays 消消乐园
        // Posts a review of g2 with an empty image URL, so the reviews tab has one entry.
        post("game3rd", "publishGameComment", form("gameId", "g2", "content", "小镇很温馨，适合休闲", "netUrl", ""));

        Intent intent = openFromMine(R.id.icon_user);
        // The Mine avatar opens the homepage with the logged-in user's own uid.
        assertEquals(user.uid, intent.getStringExtra("uid"));
        PersonalPageActivity page = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().get();
        waitFor(() -> !text(page, R.id.tv_id).isEmpty());
        assertEquals(user.nickname, text(page, R.id.tv_nickname));
        assertEquals("ID：" + user.outUserId, text(page, R.id.tv_id));
        assertEquals("LV.1", text(page, R.id.tv_level));
        assertEquals("简介：这个人很懒，什么也没留下", text(page, R.id.tv_introduce));
        // On the own page, the follow button reads as edit profile instead.
        assertEquals("编辑资料", text(page, R.id.tv_follow));

        // Each tab loads on its own: played games at index 0, reviews at 1, and trade at 2, which
        // is empty here.
        waitFor(() -> lists(page, R.id.personal_page_viewPager, 0, "消消乐园"));
        waitFor(() -> lists(page, R.id.personal_page_viewPager, 1, "小镇很温馨，适合休闲"));
        waitFor(() -> textView(page(page, R.id.personal_page_viewPager, 2).getView(), "暂无交易信息") != null);
        assertEquals("1", tabCount(page, 0));
        assertEquals("1", tabCount(page, 1));
        // The trade tab has nothing, so its badge is hidden and tabCount gives "".
        assertEquals("", tabCount(page, 2));

        tap(page, R.id.tv_follow);
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(PersonalAccountPagerActivity.class.getName(), edit.getComponent().getClassName());
        // Edit profile opens the account pager on page 1, the same page the editing test below
        // starts from.
        assertEquals(1, edit.getIntExtra("curPager", 0));
    }

    @Test
    public void anotherUsersHomepageShowsTheirGoodsCountsTheVisitAndFollowsAndUnfollows() throws Exception {
        UserInfo user = registerAndLogIn();
        PersonalPageActivity page = homepage("90002"); // 阿明, who sells goods
        assertEquals("阿明", text(page, R.id.tv_nickname));
        assertEquals("关注", text(page, R.id.tv_follow));
        assertEquals("1", text(page, R.id.tv_guest)); // this visit
        waitFor(() -> lists(page, R.id.personal_page_viewPager, 2, "满级舰队 多艘传说战舰"));
        waitFor(() -> textView(page(page, R.id.personal_page_viewPager, 0).getView(), "还没玩过游戏哦~") != null);

        // Following makes this user 阿明's first fan and adds 90002 to the server's follow set.
        tap(page, R.id.tv_follow);
        waitFor(() -> "已关注".equals(text(page, R.id.tv_follow)));
        assertEquals("1", text(page, R.id.tv_fans));
        assertEquals(Collections.singleton("90002"), TestState.get(server, user.uid, "followedUsers"));

        // A second view of the page, from before the follow, is refused a second follow.
        PersonalPageActivity again = homepage("90002");
        // The second page loads after the follow, so it shows the followed state.
        assertEquals("已关注", text(again, R.id.tv_follow));
        assertEquals("1", text(again, R.id.tv_guest)); // the same guest
        // Unfollowing from the second page empties the server's set; the first page still shows
        // followed.
        tap(again, R.id.tv_follow);
        waitFor(() -> "关注".equals(text(again, R.id.tv_follow)));
        assertEquals("0", text(again, R.id.tv_fans));
        tap(page, R.id.tv_follow); // still shows 已关注: asks to unfollow, which the server no longer has
        // The first page's tap asks for an unfollow the server no longer has, and the server
        // refuses it.
        waitFor(() -> "还没有关注".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.emptySet(), TestState.get(server, user.uid, "followedUsers"));
    }

    @Test
    public void theHomepageCountsOpenTheFansFollowsAndGuestsWhereARowFollowsBackAndOpensItsHomepage() throws Exception {
        UserInfo owner = registerAndLogIn();
        // Registering again leaves the second user logged in, so the follow below comes from this
        // fan.
        UserInfo fan = registerAndLogIn();
        PersonalPageActivity visited = homepage(owner.uid);
        tap(visited, R.id.tv_follow);
        waitFor(() -> "已关注".equals(text(visited, R.id.tv_follow)));

        logInAgain(owner);
        // The owner follows user 90001; the follows list later shows this as 官方小编.
        post("game3rd", "attentionUser", form("userId", "90001"));
        PersonalPageActivity page = homepage(owner.uid);
        // Each count is 1: one fan, one follow, and one guest, which is the fan's visit.
        assertEquals("1", text(page, R.id.tv_fans));
        assertEquals("1", text(page, R.id.tv_attention));
        assertEquals("1", text(page, R.id.tv_guest));

        // The names expected in the fans, follows and guests lists, in tab order.
        String[] shown = {fan.nickname, "官方小编", fan.nickname};
        int[] counts = {R.id.ll_fans, R.id.ll_attention, R.id.ll_guest};
        for (int tab = 0; tab < 3; tab++) {
            tap(page, counts[tab]);
            Intent intent = shadowOf(page).getNextStartedActivity();
            // Each count opens the list screen with curPager set to its own tab.
            assertEquals(tab, intent.getIntExtra("curPager", -1));
            PersonGuestPagerActivity lists = Robolectric.buildActivity(PersonGuestPagerActivity.class, intent).setup().get();
            assertEquals(tab, ((ViewPager) lists.findViewById(R.id.guest_view_pager)).getCurrentItem());
            // The lambda needs an effectively final copy of the loop index.
            int index = tab;
            waitFor(() -> lists(lists, R.id.guest_view_pager, index, shown[index]));
            View row = textView(page(lists, R.id.guest_view_pager, tab).recycler, shown[tab]);
            // Climbs from the matching text up to the row's item view in the RecyclerView.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            if (tab == 0) {
                // A fan not followed back: the row follows them.
                TextView follow = row.findViewById(R.id.followButton);
                assertEquals("关注", follow.getText().toString());
                follow.performClick();
                waitFor(() -> "已关注".equals(follow.getText().toString()));
                assertTrue(((Set<?>) TestState.get(server, owner.uid, "followedUsers")).contains(fan.uid));
                // Clicking a row opens that user's homepage, with the user's uid in the extra.
                row.performClick();
                Intent opened = shadowOf(lists).getNextStartedActivity();
                assertEquals(PersonalPageActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(fan.uid, opened.getStringExtra("uid"));
            } else if (tab == 1) {
                // The owner already follows this user, so the row shows followed.
                assertEquals("已关注", ((TextView) row.findViewById(R.id.followButton)).getText().toString());
            }
        }
    }

    /** A PNG picture in the app's files, as a gallery hands it over. */
    private static Uri picture(int color) throws Exception {
        // The picture is 60 by 40, so a square avatar later shows that it was cropped.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Types into the input popup and confirms it. */
    private static void input(String text) {
        // popup waits for the popup that holds the edit box and returns its view.
        View box = popup(R.id.et_edit);
        ((EditText) box.findViewById(R.id.et_edit)).setText(text);
        box.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void editingTheProfileUploadsTheCroppedPictureAndSavesNicknameAndSignature() throws Exception {
        UserInfo user = registerAndLogIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalAccountPagerActivity.class).putExtra("curPager", 1);
        PersonalAccountPagerActivity screen = Robolectric.buildActivity(PersonalAccountPagerActivity.class, intent).setup().get();
        // The pager opens on the page given by curPager.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.vpPersonalAccount)).getCurrentItem());
        assertEquals(user.nickname, text(screen, R.id.edit_nickname_text));
        assertEquals("未完善", text(screen, R.id.edit_introduce_text));

        // The picture: from the gallery, cropped square, uploaded, shown.
        tap(screen, R.id.edit_avatar_layout);
        // The second choice of the picture sheet asks the gallery for an image.
        popup(R.id.tv_choice_second).findViewById(R.id.tv_choice_second).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // Sends the picked file back as the gallery result, which starts the crop and the upload.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(Color.BLUE)));
        // Waits until the cached user has a non-empty icon, which shows the upload finished; the
        // server must hold the same value.
        waitFor(() -> !"".equals(((UserInfo) DataCache.getInstance().get("UserInfo")).usericon));
        String icon = ((UserInfo) DataCache.getInstance().get("UserInfo")).usericon;
        assertEquals(icon, TestState.get(server, user.uid, "usericon"));
        ImageView avatar = screen.findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Tests colour ranges rather than exact blue, because the shown image went through lossy
        // JPEG.
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50 && Color.green(middle) < 50); // a JPEG of the blue
        // Square even though the picture was 60 by 40.
        assertEquals(shown.getWidth(), shown.getHeight());

        // The nickname: the app's rule first, at most 8 characters as the box takes them.
        tap(screen, R.id.edit_nickname_layout);
        // A nickname containing a space breaks the app's rule; it gives a toast and nothing is
        // saved.
        input("a b");
        assertEquals("昵称格式不正确", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.edit_nickname_layout);
        // The input has ten characters; the saved name keeps the first eight, 星海小舰长_一号.
        input("星海小舰长_一号机体");
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("星海小舰长_一号", text(screen, R.id.edit_nickname_text));
        assertEquals("星海小舰长_一号", TestState.get(server, user.uid, "nickname"));

        // Resetting toasts stops the earlier save toast from satisfying the next wait.
        ShadowToast.reset();
        tap(screen, R.id.edit_introduce_layout);
        // Leading and trailing spaces are removed and the run of inner spaces becomes one, so the
        // saved text is 每天都想 玩游戏.
        input("  每天都想   玩游戏 ");
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("每天都想 玩游戏", text(screen, R.id.edit_introduce_text));
        assertEquals("每天都想 玩游戏", TestState.get(server, user.uid, "introduce"));

        // The Mine tab shows the new name.
        View mine = ((FragmentPagerAdapter) ((ViewPager) Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(R.id.id_vp)).getAdapter()).getItem(3).getView();
        // A freshly built Home reads the saved nickname into the Mine card.
        assertEquals("星海小舰长_一号", text(mine, R.id.textViewUserName));
    }
}
