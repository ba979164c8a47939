/*
 * Drives the SDK's floating ball with Robolectric, on a bare Activity and on the H5 game screen,
 * and reads the ball's position from the margins of its container's layout params. The tests show,
 * hide and reshow the ball through SdkManager, send it touches through touch, and advance the main
 * looper's clock with idle so that delayed showing, docking and menu closing can run. The docked
 * position is also read back from DataCache under the key Point, and the reshown ball is expected
 * to reappear at those coordinates. The red dot is switched over CallbackBus, and the H5 screen's
 * toolbar is opened by a tap on the ball.
 */
package cn.zalvatra.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.game.CallbackBus;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.FloatingButtonHelper;
import live.game.R;
import live.game.SdkManager;

/**
 * The SDK's floating ball (#69) on a game's screen: shown, dragged and docked to an edge, hidden
 * and shown again where it was, its red dot, and its menu, which on an H5 game is the game's
 * toolbar.
 */
public class FloatingBallTest extends AppTestBase {

    /**
     * Runs every main-looper task that falls due within the next millis of simulated time. The
     * tests check appearing, docking and menu state only after such a step, so an assert made
     * before it would see the earlier state.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on the ball: down at one point, moved to another (if different) and lifted there. */
    private static void touch(Activity game, int fromX, int fromY, int toX, int toY) {
        // Events go straight to the inner icon view with event times 0, 10 and 20 ms. When the
        // start and end points are equal, no move is sent, so the gesture is a tap and not a drag.
        View ball = game.findViewById(R.id.eyo_sdk_icon_view);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        if (fromX != toX || fromY != toY) {
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * The ball's position lives in the left and top margins of its container. The cast throws
     * ClassCastException if those layout params are not margin-based.
     */
    private static ViewGroup.MarginLayoutParams place(Activity game) {
        return (ViewGroup.MarginLayoutParams) game.findViewById(R.id.eyo_sdk_suspension_ball).getLayoutParams();
    }

    @Test
    public void theBallIsDraggedDockedToTheNearerEdgeAndComesBackThere() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.getInstance().openFloatingMenu(game);
        View ball = game.findViewById(R.id.eyo_sdk_suspension_ball);
        idle(400);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // The first showing sets the top margin to the screen height divided by 1.6 and truncated:
        // a 1366 px high screen gives 853.75, which becomes 853.
        assertEquals((int) (DensityUtils.getScreenHeight(game) / 1.6), place(game).topMargin);

        // With a 50 dp ball, x of size/2 and y of the top margin plus size/2 aim at the ball's
        // centre, provided it sits at the left edge.
        int size = DensityUtils.dp2px(game, 50);
        int width = game.findViewById(android.R.id.content).getWidth();
        touch(game, size / 2, place(game).topMargin + size / 2, width - 2 * size, 3 * size);
        // While dragged, the ball is centred on the finger, so each margin is the finger position
        // minus half the size. For example, size 50 and width 480 put the finger at (380, 150) and
        // the margins at (355, 125).
        assertEquals(width - 2 * size - size / 2, place(game).leftMargin);
        assertEquals(3 * size - size / 2, place(game).topMargin);
        idle(1000); // let go, it docks to the right edge
        // Docked at the right edge, the left margin is width minus size (430 in the example
        // above), so the ball sits fully inside the content view.
        assertEquals(width - size, place(game).leftMargin);
        // The docked spot is stored in DataCache under Point as a FloatingButtonHelper.Position,
        // and its x must match the docked margin.
        FloatingButtonHelper.Position docked = (FloatingButtonHelper.Position) DataCache.getInstance().get("Point");
        assertEquals(width - size, docked.x);

        SdkManager.getInstance().closeFloatingMenu(game);
        // Closing the menu sets the ball to GONE, and showFloatingEntry then brings it back at the
        // saved Point.
        assertEquals(View.GONE, ball.getVisibility());
        SdkManager.getInstance().showFloatingEntry(game);
        idle(400);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(width - size, place(game).leftMargin);
        assertEquals(docked.y, place(game).topMargin);
        idle(2000); // left alone, it docks again to the same edge
        assertEquals(width - size, place(game).leftMargin);
        assertEquals(docked.y, place(game).topMargin);
    }

    @Test
    public void theRedDotShowsUntilTheLogout() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.getInstance().openFloatingMenu(game);
        idle(400);
        // fl_guide_root is the red dot's view, and it is still GONE once the ball has appeared.
        View dot = game.findViewById(R.id.fl_guide_root);
        assertEquals(View.GONE, dot.getVisibility());
        // A callback to FloatingButtonHelper.DOT_KEY carrying true shows the dot after the next
        // looper step, and SdkManager.onLogout hides it again.
        CallbackBus.getInstance().invokeCallbackTo(FloatingButtonHelper.DOT_KEY, "SDK_FLOATING", true, "true");
        idle(400);
        assertEquals(View.VISIBLE, dot.getVisibility());
        SdkManager.getInstance().onLogout();
        idle(400);
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void aTapOnTheH5GamesBallOpensItsToolbarWhichClosesAfterUse() {
        H5GameActivity h5 = openH5Game().get();
        // Three seconds let the H5 game screen finish starting and show its ball before the tap.
        idle(3000);
        View menu = h5.findViewById(R.id.eyo_sdk_button_meun);
        // The tap lands 10 px inside the ball's top, wherever the ball sits vertically; x of 10
        // assumes the ball is at the left edge.
        int y = ((ViewGroup.MarginLayoutParams) h5.findViewById(R.id.eyo_sdk_suspension_ball).getLayoutParams()).topMargin + 10;
        touch(h5, 10, y, 10, y);
        idle(300);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(DensityUtils.dp2px(h5, 225), menu.getWidth());
        assertEquals(menu, h5.findViewById(R.id.btn_gift_pkg).getParent());

        // With no app user logged in, the gift button only shows a toast, yet the menu still
        // closes 300 ms later.
        h5.findViewById(R.id.btn_gift_pkg).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        idle(300);
        assertEquals(View.GONE, menu.getVisibility());
    }
}
