/*
 * Checks the app's analytics from screen to server: events, page stays and launches from using
 * Home and a game's detail page, download and install events, and crash reports written to disk
 * and queued while offline. Reports go into a local queue read through AnalyticsDao, where state 0
 * means not yet sent, and reach the server in batches; rows the server received are read back from
 * TestState, filtered by this device's utdid. The second test points api.baseUrl at a closed port
 * to count failed sends per row and to see a row dropped after too many failures. Each test starts
 * on Wi‑Fi.
 */
package live.eyo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.ta.utdid2.device.UTDevice;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.TestState;
import live.eyo.app.analytics.model.ReportError;
import live.eyo.app.analytics.model.ReportEvent;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.AnalyticsDao;
import live.game.AppStorage;
import live.game.DataCache;
import live.game.GameFragment;
import live.game.R;
import live.game.StatsReporter;

/** Analytics (#73): page stays, launches and events from the screens, download and install events, crash reports; batches and retries. */
public class AnalyticsTest extends AppTestBase {

    private Application app;
    private String uuid;

    @Before
    public void onWifi() {
        // Starting on Wi‑Fi makes a download report usenetwork "1".
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        app = RuntimeEnvironment.getApplication();
        // The device's utdid; every lookup in received filters rows by it.
        uuid = UTDevice.getUtdid(app);
    }

    /** The row of this device the stand-in received under /app/rpt/path whose field is value, or null. */
    private JSONObject received(String path, String field, Object value) {
        // Calls equals on value, so value must not be null, and a String "20" does not match a
        // numeric 20.
        return received(path, row -> value.equals(row.get(field)));
    }

    private JSONObject received(String path, Predicate<JSONObject> match) {
        // Returns the first match in the order TestState gives, so when several rows match only
        // the first is checked.
        for (JSONObject row : TestState.reports(server, path, uuid)) {
            if (match.test(row)) {
                return row;
            }
        }
        return null;
    }

    private List<ReportEvent> queuedEvents() {
        // Rows in state 0 are unsent; the tests treat a null result as an empty queue.
        return AnalyticsDao.getInstance(app).queryByState(0, ReportEvent.class);
    }

    private List<ReportError> queuedErrors() {
        return AnalyticsDao.getInstance(app).queryByState(0, ReportError.class);
    }

    private static void tab(HomeActivity home, int index) {
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(index).performClick();
        // Idling the main looper runs the work the tab click posts, so the new tab is showing
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screensDownloadsAndACrashReachTheServerInBatches() throws Exception {
        // setup() takes Home through create, start and resume.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        // Item 0 of Home's pager is the games fragment whose rows are searched below.
        GameFragment games = (GameFragment) ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.id_vp)).getAdapter()).getItem(0);
        // The game list loads after the screen starts; waiting for the row keeps the click below
        // from getting null.
        waitFor(() -> actionButton(games.getView(), "云端小镇") != null);

        // A download from Home's row, finished, then installed: its events 20 and 30 go out at once.
        actionButton(games.getView(), "云端小镇").performClick();
        waitFor(() -> received("events", "eventId", "20") != null);
        JSONObject downloaded = received("events", "eventId", "20").getJSONObject("eventParams");
        assertEquals("g2", downloaded.getString("gameId"));
        assertEquals("首页", downloaded.getString("activityName"));
        assertEquals("1", downloaded.getString("usenetwork")); // on Wi-Fi
        // The package the downloaded game installs, registered with the package manager by hand
        // below.
        String pkg = "com.example.cloudtown";
        PackageInfo info = new PackageInfo(); // what the system's installer does
        info.packageName = pkg;
        info.versionCode = 5;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Makes the package known, so a lookup by name succeeds when the broadcast arrives.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The package-added broadcast with a package: URI is what leads to install event 30.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        waitFor(() -> received("events", "eventId", "30") != null);
        assertEquals("g2", received("events", "eventId", "30").getJSONObject("eventParams").getString("gameId"));

        // The Mine tab ends the game page's stay; a game's detail page reports its view (200).
        tab(home, 3);
        // Home is paused before the detail activity starts, as when another activity comes on top.
        homeScreen.pause();
        GameInfo game = new GameInfo();
        game.gameId = "g1";
        game.screenshot = "[]";
        // The detail activity reads its game from DataCache under this key; screenshot "[]" is an
        // empty JSON list.
        DataCache.getInstance().put("DetailGameInfo", game);
        // Running the detail page through its whole lifecycle yields its stay row and view event
        // 200.
        Robolectric.buildActivity(GameDetailActivity.class).setup().pause().stop().destroy();
        // Home resumes as if returning from the detail page.
        homeScreen.resume();
        // Leaving by back twice sends what is queued.
        home.onBackPressed();
        home.onBackPressed();
        // Waits for both the detail page's stay and event 200 for g1, since they may come in
        // separate batches.
        waitFor(() -> received("stays", "activityName", "游戏详情页面") != null
                && received("events", row -> "200".equals(row.getString("eventId"))
                        && "g1".equals(row.getJSONObject("eventParams").getString("gameId"))) != null);
        JSONObject stay = received("stays", "activityName", "游戏页面");
        assertEquals(app.getPackageName(), stay.getString("packageName"));
        // The duration may be 0 under Robolectric's clock, but the timestamp must be set.
        assertTrue(stay.getLongValue("duration") >= 0 && stay.getLongValue("time") > 0);
        // The launch row names Home by its class name.
        assertEquals(app.getPackageName(), received("launch", "activityName", HomeActivity.class.getName()).getString("packageName"));
        waitFor(() -> queuedEvents() == null); // each row sent is deleted

        // A crash without network: its report is written to a file and queued, not sent.
        network(-1, null);
        // An exception thrown on a background thread goes uncaught, to the default handler that
        // writes and queues the report.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on " + uuid);
        });
        crashing.start();
        // join waits for the thread to end, so its uncaught exception has been handled before the
        // files are read.
        crashing.join();
        boolean written = false;
        // Several error files may exist; written turns true if any one holds this device's
        // message, which is unique through uuid.
        for (File file : AppStorage.getRootDir(app).listFiles((dir, name) -> name.startsWith("error") && name.endsWith(".txt"))) {
            written |= new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Exception: broken on " + uuid);
        }
        assertTrue(written);
        assertTrue(queuedErrors().stream()
                .anyMatch(row -> row.errorMsg.contains("Exception: broken on " + uuid)));
        // While offline, the report must not have reached the server.
        assertNull(received("errors", row -> row.getString("errorMsg").contains("Exception: broken on " + uuid)));

        // The next start: its first batch carries the crash.
        freshProcess();
        // Wi‑Fi comes back before the new Home starts.
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Switching to tab 3 and back makes page activity; the queued crash is then found on the
        // server by its unique message.
        tab(next, 3);
        tab(next, 0);
        waitFor(() -> received("errors", row -> row.getString("errorMsg").contains("Exception: broken on " + uuid)) != null);
    }

    @Test
    public void aBatchGoesOnTheFourthRowAndAFailedOneIsKeptForTwoRetriesThenDropped() throws Exception {
        // The working base URL, restored in finally so that later tests reach the server.
        String baseUrl = System.getProperty("api.baseUrl");
        int deadPort;
        // Port 0 asks the system for a free port; closing the socket at once leaves nothing
        // listening there, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        try {
            System.setProperty("api.baseUrl", "http://127.0.0.1:" + deadPort + "/");
            // Each change of api.baseUrl is followed by freshProcess before any report is made.
            freshProcess();
            // Four events go out together, in one failing request: each row counts one failure.
            for (int i = 1; i <= 4; i++) {
                Map<String, Object> params = new HashMap<>();
                params.put("keyword", "retry" + i);
                // Event 10 with a distinct keyword per row, so each row can be found on the server
                // later.
                StatsReporter.report(app, "10", params);
            }
            // queuedEvents is null until rows exist, hence the null check; the four share one
            // failed request, so each gets a count of 1.
            waitFor(() -> queuedEvents() != null && queuedEvents().stream().allMatch(row -> row.errorCount == 1));
            assertEquals(4, queuedEvents().size());
            // A manual flush retries the same four rows, which fail again and reach a count of 2.
            StatsReporter.flush(app);
            waitFor(() -> queuedEvents().stream().allMatch(row -> row.errorCount == 2));

            // The server back, the third try sends them and empties the queue.
            System.setProperty("api.baseUrl", baseUrl);
            freshProcess();
            StatsReporter.flush(app);
            // The third try succeeds and the queue reads null.
            waitFor(() -> queuedEvents() == null);
            for (int i = 1; i <= 4; i++) {
                String keyword = "retry" + i;
                assertTrue(received("events", row -> keyword.equals(row.getJSONObject("eventParams").getString("keyword"))) != null);
            }

            // An error report failing three times is dropped.
            System.setProperty("api.baseUrl", "http://127.0.0.1:" + deadPort + "/");
            freshProcess();
            String report = "a report that never arrives on " + uuid;
            // An error report with a message unique to this device, queued like a crash.
            StatsReporter.reportCrash(app, report);
            for (int i = 1; i <= 3; i++) {
                StatsReporter.flush(app);
                // An effectively final copy of i for the lambda.
                int failures = i;
                waitFor(() -> {
                    List<ReportError> rows = queuedErrors();
                    ReportError row = rows == null ? null : rows.stream().filter(r -> r.errorMsg.equals(report)).findFirst().orElse(null);
                    // After flushes 1 and 2 the row stays with a count of 1 and then 2; after the
                    // third it is gone.
                    return failures == 3 ? row == null : row.errorCount == failures;
                });
            }
        } finally {
            System.setProperty("api.baseUrl", baseUrl);
        }
    }

    /** The action button of Home's row showing the game of this name, or null. */
    private static TextView actionButton(View view, String name) {
        // Matches the title TextView by id and text; contentEquals compares characters, so styled
        // text still matches.
        if (view instanceof TextView && view.getId() == R.id.game_name && name.contentEquals(((TextView) view).getText())) {
            // Climbs to the view directly under the RecyclerView, which is the whole row, so the
            // button is searched only in that row.
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view.findViewById(R.id.action_button);
        }
        // Otherwise searches the children depth-first and returns the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = actionButton(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
