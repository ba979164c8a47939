/*
 * Robolectric tests on a freshly logged-in Home, run with native graphics so that pictures decode
 * into real bitmaps whose pixels can be compared. Each test taps bar items by their position in
 * the container and reaches the pages through the pager adapter's getItem. The tests read views
 * and fields from what getItem returns, so they count on it being the fragment the pager shows.
 * Expected text is found by recursive searches of view trees, polled with waitFor until the
 * server's answers arrive. Picture colours are checked against the same placeholder pictures
 * fetched straight from the test server.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.BaseListFragment;
import live.game.GameFragment;
import live.game.GameTabFragment;
import live.game.R;
import live.game.TradeTabFragment;
import live.game.UserCenterFragment;

/** Home's bottom bar and the four pages it shows, each filled from the server; the trade page's goods pictures come through Glide. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabsTest extends AppTestBase {

    /**
     * These fields are set again before each test by openHome, so no test sees another test's
     * Home.
     */
    private HomeActivity home;
    private ViewPager pager;

    private UserInfo user;

    @Before
    public void openHome() {
        // The user is kept so the Mine page's expected line can be built from its outUserId.
        user = registerAndLogIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pager = home.findViewById(R.id.id_vp);
    }

    private void tapTab(int index) {
        ViewGroup tabs = home.findViewById(R.id.bottom_navigation_bar_item_container);
        // The tab index is the item's position among the container's children; a click on that
        // child selects the tab.
        tabs.getChildAt(index).performClick();
    }

    private Fragment page(int index) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    @Test
    public void eachBarTabShowsItsPageFilledFromTheServer() {
        // pages and served are indexed by tab: element i is the page class and a text that page
        // shows.
        Class<?>[] pages = {GameFragment.class, GameTabFragment.class, TradeTabFragment.class, UserCenterFragment.class};
        // A seeded game, a seeded video post, seeded goods, and the logged-in user's id.
        String[] served = {"云端小镇", "星海远征 舰队实战演示", "豪华小镇 装饰全收集", "ID：" + user.outUserId};
        // The order starts away from tab 0, where Home opens, and ends by coming back to it.
        for (int tab : new int[] {1, 2, 3, 0}) {
            tapTab(tab);
            assertEquals(tab, pager.getCurrentItem());
            for (int i = 0; i < 4; i++) {
                assertEquals(pages[i], page(i).getClass());
                // Only the selected tab's fragment has its user-visible hint set; the other three
                // report false.
                assertEquals(i == tab, page(i).getUserVisibleHint());
            }
            View shown = page(tab).getView();
            assertSame(pager, shown.getParent());
            // Being a direct child of the pager, with its left edge at the pager's scroll offset,
            // shows this page is the one scrolled into view.
            assertEquals(pager.getScrollX(), shown.getLeft());
            waitFor(() -> shows(shown, served[tab]));
        }
    }

    @Test
    public void reselectingATabAtItsTopRefreshesTheListItShows() {
        GameFragment game = (GameFragment) page(0);
        // More than one row means the list has loaded and still sits at its top, the state that a
        // re-tap refreshes.
        waitFor(() -> game.recycler.getChildCount() > 1); // the list has loaded and shows its top
        tapTab(0);
        assertTrue(game.refreshLayout.isRefreshing());
        // The refresh must end before the next step, so the two lists' refreshes do not overlap.
        waitFor(() -> !game.refreshLayout.isRefreshing());

        // The discover tab hands the re-tap on to the page it shows, its video list.
        tapTab(1);
        // The Discover page holds its own pager, vp_content, and the list the re-tap reaches is
        // that pager's current item.
        ViewPager pages = page(1).getView().findViewById(R.id.vp_content);
        BaseListFragment videos = (BaseListFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem());
        // recycler is null until the list fragment has made its view, hence the null check inside
        // the poll.
        waitFor(() -> videos.recycler != null && videos.recycler.getChildCount() > 1);
        tapTab(1);
        assertTrue(videos.refreshLayout.isRefreshing());
        waitFor(() -> !videos.refreshLayout.isRefreshing());
    }

    @Test
    public void tradeTabShowsTheServedGoodsPictures() throws Exception {
        tapTab(2);
        // The one-element array lets the lambda store the row it finds for use after the wait.
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(page(2).getView(), "豪华小镇 装饰全收集")) != null
                && loaded(row[0], R.id.icon2) && loaded(row[0], R.id.game_icon));

        Bitmap pic = bitmap(row[0], R.id.icon2);
        // The centre pixel of the loaded picture must equal the colour of the picture the server
        // serves, read at (48,48).
        assertEquals(served("gd5-1"), pic.getPixel(pic.getWidth() / 2, pic.getHeight() / 2));
        Bitmap icon = bitmap(row[0], R.id.game_icon);
        assertEquals(served("g2-icon"), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // The icon's corner pixel is fully transparent.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0))); // the loader's rounded corners
    }

    /** Whether a text view under view shows this text. */
    private static boolean shows(View view, String text) {
        // isShown is true only when the view and all its ancestors are visible and attached.
        // contentEquals compares the text as a CharSequence, so styled text also matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list row that shows the goods of this title, or null. */
    private static View row(View view, String title) {
        if (view instanceof TextView && view.getId() == R.id.title_text && title.contentEquals(((TextView) view).getText())) {
            // The title's ancestors are climbed until the parent is the RecyclerView, giving the
            // whole row item rather than the title itself.
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean loaded(View row, int id) {
        // Any other drawable, or none, counts as not yet loaded.
        return ((ImageView) row.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    private static Bitmap bitmap(View row, int id) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The colour of the placeholder picture the server serves under this name. */
    private static int served(String name) throws Exception {
        // The picture is fetched directly from the test server, not through Glide, so the expected
        // colour does not depend on the loader.
        try (InputStream in = new URL(server.baseUrl() + "/files/ph/" + name + ".png").openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(48, 48);
        }
    }
}
