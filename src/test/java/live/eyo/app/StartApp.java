/*
 * Walks the launch chain one screen at a time: it builds each activity from the intent the
 * previous one started, lets the main looper run in real time, saves a PNG of the window, and
 * stops at the first screen that starts nothing. Settling comes before each snapshot so that
 * server answers and delayed posts are drawn, and any tap that moves the chain on comes after it.
 */
package live.eyo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import live.eyo.app.ui.home.GuideActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.SplashActivity;
import live.game.R;

/**
 * The start: launches the app from its launcher intent, as a user does, with the API stand-in
 * server on 127.0.0.1, follows each screen it opens until the home screen, shows Home's four tabs,
 * and writes a PNG of every screen under target/screens/. Run it with the README's start command;
 * the normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        int n = 0;
        while (true) {
            settle();
            // The counter goes up before use, so files are numbered from 1, e.g.
            // 1-SplashActivity.png for the launch screen.
            snap(activity, ++n + "-" + activity.getClass().getSimpleName());
            if (activity instanceof GuideActivity) {
                // Tapped before reading the next started activity, so the intent this tap starts
                // is the one picked up below.
                activity.findViewById(R.id.id_confirm_btn).performClick(); // the guide's skip button
            }
            // Reading the intent from the current activity's shadow removes it from the queue, so
            // each pass sees only what is new.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // classOf needs an explicit component in the intent; an intent without one would fail
            // there with a null component.
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        if (activity instanceof HomeActivity) {
            BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar);
            // Tab 0 is already showing and was captured by the loop above, so only tabs 1 to 3 are
            // selected, and their files continue the same numbering.
            for (int tab = 1; tab < 4; tab++) {
                bar.selectTab(tab);
                settle();
                snap(activity, ++n + "-HomeActivity-tab" + tab);
            }
            bar.selectTab(0);
        }
        System.out.println("The app is at " + activity.getClass().getName() + "; screens in target/screens/");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void settle() {
        // Always takes the full 3 s of wall-clock time, idling the looper about every 50 ms (about
        // 60 passes), so results posted from background threads get time to land.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    static void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1 because creating a bitmap with a zero size throws, which
        // happens when the window has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
