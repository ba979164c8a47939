package live.eyo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.SplashActivity;
import live.game.DataCache;
import live.game.R;

/** The splash ad: Home caches it from the server, a later launch shows it with its countdown and counts it, up to the daily limit. */
public class SplashAdTest extends AppTestBase {

    private static SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static boolean opened(SplashActivity splash, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(splash).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCachedAdShowsWithItsCountdownAndIsCountedUpToTheDailyLimit() {
        launch(); // the first launch shows the guide
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // Home fetches the ad 5 s after start
        waitFor(() -> DataCache.getInstance().get("SplashAD") != null);

        SplashActivity splash = launch();
        TextView skip = splash.findViewById(R.id.id_ad_ta);
        waitFor(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.id_ad_image).getVisibility());
        // 3 s: "3 跳过", or "2 跳过" once the first tick has found a few ms gone (the count floors).
        int shown = Integer.parseInt(skip.getText().toString().replace(" 跳过", ""));
        assertTrue(shown == 3 || shown == 2);
        assertEquals(1, DataCache.getInstance().get("ADCount"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals((shown - 1) + " 跳过", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(opened(splash, HomeActivity.class));
        assertTrue(splash.isFinishing());

        // The eleventh show of the day is the last one; the next launch goes straight to Home.
        DataCache.getInstance().put("ADCount", 10);
        SplashActivity eleventh = launch();
        waitFor(() -> eleventh.findViewById(R.id.id_ad_ta).getVisibility() == View.VISIBLE);
        assertEquals(11, DataCache.getInstance().get("ADCount"));
        SplashActivity twelfth = launch();
        assertEquals(View.GONE, twelfth.findViewById(R.id.id_ad_image).getVisibility());
        assertTrue(opened(twelfth, HomeActivity.class));
        assertEquals(11, DataCache.getInstance().get("ADCount"));
    }
}
