/*
 * Checks that share addresses built on the server's base address reach HomeActivity through the
 * manifest's intent filter. It also checks that Home, whether built with the link or handed it
 * later through newIntent, opens the screen chosen by the link's type parameter. The tests read
 * the item each screen will show from the DataCache keys that Home fills before starting it, or
 * from the postId extra for posts. A path other than /share must neither resolve to Home nor start
 * a game detail.
 */
package live.eyo.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.game.DataCache;
import live.game.R;

/** Deep links (#72): a shared item's address opens Home, which opens the item's screen. */
public class DeepLinkTest extends AppTestBase {

    /** The address as a browser hands it to the app. */
    private static Intent link(String pathAndQuery) {
        // Scheme and host come from the server's base address, so resolving this intent tests the
        // manifest filter against that address.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + pathAndQuery));
    }

    @Test
    public void aShareAddressOpensHomeWhichOpensTheItemOfEachType() {
        // The manifest's filter takes the address to Home.
        Application app = RuntimeEnvironment.getApplication();
        // resolveActivity with flags 0 asks the package manager which activity would take the
        // intent, as when a browser hands the address on.
        assertEquals(HomeActivity.class.getName(),
                app.getPackageManager().resolveActivity(link("/share?type=2&mainId=g2"), 0).activityInfo.name);

        // For type 0, remarkId chooses the screen: 0 opens the video detail and 1 the text detail,
        // and both read the article from "InformationDetail".
        Robolectric.buildActivity(HomeActivity.class, link("/share?type=0&mainId=i2&remarkId=0")).setup();
        started(InformationVideoDetailActivity.class);
        assertEquals("i2", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);
        Robolectric.buildActivity(HomeActivity.class, link("/share?type=0&mainId=i1&remarkId=1")).setup();
        started(InformationDetailActivity.class);
        assertEquals("i1", ((InformationModel) DataCache.getInstance().get("InformationDetail")).informId);
        Robolectric.buildActivity(HomeActivity.class, link("/share?type=1&mainId=gd1")).setup();
        started(GoodsDetailActivity.class);
        assertEquals("gd1", ((GoodsInfo) DataCache.getInstance().get("goodsInfo")).goodsId);
        // Posts carry their id as an extra, not through DataCache.
        Robolectric.buildActivity(HomeActivity.class, link("/share?type=3&mainId=p1")).setup();
        assertEquals("p1", started(PostVideoDetailActivity.class).getStringExtra("postId"));

        // For type 2 the test goes on to open the game detail, so the game name loaded for g2
        // proves the whole path works and not only the cached id.
        Robolectric.buildActivity(HomeActivity.class, link("/share?type=2&mainId=g2")).setup();
        assertEquals("g2", ((GameInfo) DataCache.getInstance().get("DetailGameInfo")).gameId);
        GameDetailActivity detail = open(GameDetailActivity.class);
        waitFor(() -> "云端小镇".equals(text(detail, R.id.nameText)));
    }

    @Test
    public void aRunningHomeRoutesANewLinkAndIgnoresAnotherPath() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // newIntent hands the link to the Home that is already running, without building a new
        // activity.
        home.newIntent(link("/share?type=3&mainId=p2"));
        assertEquals("p2", started(PostVideoDetailActivity.class).getStringExtra("postId"));

        // Another path reaches neither Home through the manifest nor an item through Home.
        Intent other = link("/detail?type=2&mainId=g2");
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(other, 0));
        // The other path is sent both ways, to the running Home and to a newly built one.
        home.newIntent(other);
        Robolectric.buildActivity(HomeActivity.class, other).setup();
        // Idling the main looper first lets any posted navigation run before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Draining the application's queue checks every started intent against GameDetailActivity,
        // not only the next one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(GameDetailActivity.class.getName(), next.getComponent().getClassName());
        }
        // An empty "DetailGameInfo" shows that Home did not even prepare a game detail for the
        // other path.
        assertNull(DataCache.getInstance().get("DetailGameInfo"));
    }
}
