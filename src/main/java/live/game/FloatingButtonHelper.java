/*
 * Controls a floating ball inside the activity: it appears at its last saved position, can be
 * dragged over a delete target, expands a menu on tap, and after release slides to the nearest
 * screen edge, where it fades and places a hint container. A main-looper Handler sequences the
 * delayed steps (show, dock, fade, show or hide hint); clearAnimations removes pending dock and
 * fade messages so a new press or detach stops them. Each dock target is stored in DataCache under
 * "Point" and read back by showFloat. Hint visibility arrives through the CallbackBus registration
 * under "SDK_FLOATING" via onDotState.
 */
package live.game;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.zalvatra.gamesdk.callback.CallbackMethad;

import java.io.Serializable;

/**
 * 悬浮球辅助类，控制悬浮球的动态更新
 * 关于红点的处理，展开的处理、拖拽和吸附的处理
 **/

public class FloatingButtonHelper {

    public static FloatingButtonHelper instance;
    public final int helperCode = 7824;

    private View hintView;
    private FrameLayout floatView;
    private View dragHandle;
    private ImageView dotIcon;
    private FrameLayout dotBackground;
    private View expandView;

    /**
     * what codes for handler; each one maps to one branch of handleMessage.
     */
    private final int msgDelayShow = 1;
    private final int msgFade = 2;
    private final int msgDock = 3;

    private final int msgShowHint = 4;
    private final int msgHideHint = 5;

    /**
     * Pixel sizes computed in initViews: 225 dp for the open menu and 50 dp for the ball.
     */
    private int expandedWidth;
    private int dotSize;

    private Activity activity;

    private boolean showHint = false;

    public static final String DOT_KEY = "showDot";
    /**
     * Starts true so the first showFloat displays the ball; showFloat clears it and detach sets it
     * again.
     */
    boolean detached = true;
    private boolean expanded = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case msgDelayShow:
                        showFloat();
                        break;
                    case msgFade:
                        dockHint();
                        break;
                    case msgDock:
                        // A dock before any press finds the size still 0 and reads it from the
                        // content view.
                        if (screenWidth == 0 || screenHeight == 0) {
                            View content = activity.findViewById(android.R.id.content);
                            screenWidth = content.getWidth();
                            screenHeight = content.getHeight();
                        }
                        //dock to left or right
                        animateTo(computeDockPosition(0), false);
                        break;
                    case msgShowHint:
                        if (hintView != null) {
                            hintView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case msgHideHint:
                        if (hintView != null) {
                            hintView.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void delayShow() {
        // Shows the ball 400 ms later through the handler.
        handler.sendEmptyMessageDelayed(msgDelayShow, 400);
    }

    public void detach() {
        // Repeated calls are ignored; only pending fade and dock are removed, so queued show and
        // hint messages still run.
        if (this.detached) {
            return;
        }
        handler.removeMessages(msgFade);
        handler.removeMessages(msgDock);

        floatView.setVisibility(View.GONE);
        clearAnimations();
        // Cleared here and looked up again by showFloat.
        dotIcon = null;
        this.detached = true;
    }

    public FloatingButtonHelper(final Activity activity) {
        this.activity = activity;

        CallbackBus.getInstance().register("SDK_FLOATING", this);

        initViews();
    }

    int screenWidth;
    int screenHeight;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        expandedWidth = DensityUtils.dp2px(activity, 225);
        dotSize = DensityUtils.dp2px(activity, 50);

        floatView = activity.findViewById(R.id.eyo_sdk_suspension_ball);
        expandView = activity.findViewById(R.id.eyo_sdk_button_meun);
        dragHandle = activity.findViewById(R.id.eyo_sdk_icon_view);
        dotBackground = activity.findViewById(R.id.eyo_sdk_suspension_ball_bg);
        dotIcon = activity.findViewById(R.id.eyo_sdk_ball_icon);
        hintView = activity.findViewById(R.id.fl_guide_root);

        final View contentView = activity.findViewById(android.R.id.content);

        //可以拖拽的View  处理 点击、移动、拖拽结束
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            // Stays true until a move passes 20 px, deciding between tap and drag on release.
            boolean isClick = false;
            //当前的坐标
            int lastX;
            int lastY;
            //获取按下时的坐标
            int startX;
            int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isClick = true;

                        // A press cancels pending dock and fade and undoes the fade and offsets
                        // applied by dockHint.
                        clearAnimations();
                        floatView.setAlpha(1f);

                        dotBackground.setAlpha(1f);
                        dotBackground.setX(0);
                        dotBackground.setY(0);

                        // Sampled on every press from the content view. Until the first press or
                        // dock both are 0; a dock reads them from the content view when they are 0.
                        screenWidth = contentView.getWidth();
                        screenHeight = contentView.getHeight();
                        //获取按下时的坐标
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        startX = lastX;
                        startY = lastY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //只处理偏移量大于20的事件，小于20的当作点击
                        dotBackground.clearAnimation();

                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        // Moves of 20 px or less on both axes still count as a tap and leave the
                        // ball in place.
                        if (Math.abs(startX - lastX) > 20
                                || Math.abs(startY - lastY) > 20) {
                            isClick = false;

                            int widthOfView;

                            if (expanded) {
                                // An open menu widens the right-edge limit: dotSize 150 and
                                // expandedWidth 675 give 750.
                                widthOfView = expandedWidth + (int) (dotSize * 0.5);
                            } else {
                                widthOfView = dotSize;
                            }
                            //更换成相对于载体的坐标
                            if (lastX < dotSize) {
                                lastX = dotSize / 2;
                            }

                            if (lastX > screenWidth - widthOfView) {
                                if (expanded) {
                                    lastX = screenWidth - widthOfView + dotSize / 2;
                                } else {
                                    lastX = screenWidth - dotSize / 2;
                                }
                            }

                            if (lastY < dotSize) {
                                lastY = dotSize / 2;
                            }

                            if (lastY > screenHeight - dotSize) {
                                lastY = screenHeight - dotSize / 2;
                            }

                            ConstraintLayout.LayoutParams build = (ConstraintLayout.LayoutParams) floatView.getLayoutParams();
                            // Margins are the top-left corner, so half the ball size is subtracted
                            // from the centre.
                            build.setMargins(lastX - dotSize / 2, lastY - dotSize / 2, 0, 0);

                            // The delete target appears once a drag starts.
                            dotIcon.setVisibility(View.VISIBLE);

                            floatView.requestLayout();
                        }
                        //删除
                        if (isOverlapping(floatView, dotIcon)) {
                            dotIcon.setImageResource(R.drawable.eyo_sdk_suspension_ball_delete_icon_light);
                        } else {
                            dotIcon.setImageResource(R.drawable.eyo_sdk_suspension_delete_icon);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        dotIcon.setVisibility(View.GONE);
                        clearAnimations();

                        if (isClick) {
                            toggleExpand();
                        } else {
                            // Dropping on the target hides the ball; elsewhere a closed ball docks
                            // 500 ms later.
                            if (isOverlapping(floatView, dotIcon)) {
                                floatView.setVisibility(View.GONE);
                            } else {
                                if (!expanded) {
                                    //松手后开始自动吸附
                                    handler.sendEmptyMessageDelayed(msgDock, 500);
                                }
                            }
                        }
                        //回归点击的判断标准
                        if (Math.abs(startX - lastX) > 20
                                || Math.abs(startY - lastY) > 20) {
                            return true;
                        }
                        break;
                }
                return true;
            }
        });
        // Docks the ball 2 s after setup.
        handler.sendEmptyMessageDelayed(msgDock, 2000);
    }

    public void toggleExpand() {
        expanded = !expanded;

        expandView.setVisibility(View.VISIBLE);

        // Overflow of the opened menu past the right edge: width 1080, x 500 and 750 px needed
        // gives -170, so the ball slides to x 330 without a later fade.
        int offsetX = screenWidth - (int) floatView.getX() - (expandedWidth + (int) (dotSize * 0.5));
        if (expanded && offsetX < 0) {
            Position position = new Position();
            position.y = (int) floatView.getY();
            position.x = ((int) floatView.getX()) + offsetX;
            animateTo(position, true);
        }


        final ViewGroup.LayoutParams layoutParams = expandView.getLayoutParams();

        // The animator drives the update listener, which writes the value into layoutParams.width;
        // it runs from 0 to expandedWidth on open and back on close.
        ObjectAnimator animator = ObjectAnimator.ofFloat(expandView, "width",
                expanded ? 0 : expandedWidth, expanded ? expandedWidth : 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                layoutParams.width = (int) val;
                expandView.requestLayout();
            }
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After closing, the menu is hidden and a dock follows 500 ms later.
                if (!expanded) {
                    expandView.setVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(msgDock, 500);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private boolean isOverlapping(View viewA, View viewB) {
        RectF rectA = new RectF(viewA.getX(), viewA.getY(), viewA.getX() + viewA.getWidth(),
                viewA.getY() + viewA.getHeight());
        RectF rectB = new RectF(viewB.getX(), viewB.getY(), viewB.getX() + viewB.getWidth(),
                viewB.getY() + viewB.getHeight());
        // RectF.intersect reports whether the two bounds overlap and shrinks rectA to the overlap.
        return rectA.intersect(rectB);
    }

    public void showFloat() {
        Log.e("delayShowFloat", "isRemove=" + detached + "  isFinishing" + activity.isFinishing());
        // Shows nothing if already attached or the activity is finishing.
        if (detached && !activity.isFinishing()) {
            String dotState = (String) DataCache.getInstance().get(DOT_KEY, "false");

            // Without a saved position the ball starts at the left edge, at screen height divided
            // by 1.6.
            Position position = (Position) DataCache.getInstance()
                    .get("Point", new Position(0, (int) (DensityUtils.getScreenHeight(activity) / 1.6)));

            //设定上次保存的位置
            ConstraintLayout.LayoutParams build = (ConstraintLayout.LayoutParams) floatView.getLayoutParams();
            build.setMargins(position.x, position.y, 0, 0);

            floatView.setVisibility(View.VISIBLE);
            floatView.requestLayout();

            // Re-found because detach nulls it; hidden until a drag begins.
            dotIcon = activity.findViewById(R.id.eyo_sdk_ball_icon);
            dotIcon.setVisibility(View.INVISIBLE);
            detached = false;
        }
    }


    //红点管理
    @CallbackMethad(id = DOT_KEY)
    public void onDotState(final Object... response) {
        // Boolean.parseBoolean is true only for "true" in any case; anything else, null included,
        // hides the hint, 400 ms later either way.
        showHint = Boolean.parseBoolean((String) response[0]);
        if (showHint) {
            handler.sendEmptyMessageDelayed(msgShowHint, 400);
        } else {
            handler.sendEmptyMessageDelayed(msgHideHint, 400);
        }
    }


    /*根据小圆球的位置，计算吸附到屏幕边缘的位置*/
    private Position computeDockPosition(int padY) {
        Position position = new Position((int) floatView.getX(), (int) floatView.getY());
        int x = position.x;
        int y = position.y;

        int half = dotSize / 2;

        // Each axis becomes a signed edge distance plus half the ball: positive is from the left
        // or top, negative from the right or bottom. The smaller magnitude picks the edge: on
        // 1080x1920 with dotSize 150, (900, 800) gives x -105 and y 875, so the ball docks right
        // at x 930.
        if (x != 0 && y != 0) {
            if (x > screenWidth / 2 - half) {
                x = -(screenWidth - x - half);
            } else {
                x += half;
            }
            if (y > screenHeight / 2 - half) {
                y = -(screenHeight - y - half);
            } else {
                y += half;
            }
            if (Math.abs(x) > Math.abs(y)) {
                position.set(position.x, y <= 0 ? screenHeight - dotSize + padY : 0);
            } else {
                position.set(x <= 0 ? screenWidth - dotSize + padY : 0, position.y);
            }
        } else {
            // A ball already at x 0 gets x padY; otherwise y is 0 and gets padY.
            if (x == 0) {
                position.set(padY, position.y);
            } else {
                position.set(position.x, padY);
            }
        }
        return position;
    }

    private void animateTo(final Position position, boolean skipFade) {
        final ConstraintLayout.LayoutParams build = (ConstraintLayout.LayoutParams) floatView.getLayoutParams();
        final int currentX = (int) floatView.getX();
        final int currentY = (int) floatView.getY();
        // The animator serves as a 250 ms timer; the listener moves both axes by the animated
        // fraction from the start position.
        ObjectAnimator animator = ObjectAnimator.
                ofFloat(floatView, "xy", floatView.getX(), position.x)
                .setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops moving the ball once detached.
                if (detached) return;

                float nowX = currentX + (position.x - currentX) * animation.getAnimatedFraction();
                float nowY = currentY + (position.y - currentY) * animation.getAnimatedFraction();
                build.setMargins((int) nowX, (int) nowY, 0, 0);
                floatView.requestLayout();
            }
        });
        animator.start();

        // Stored when the slide starts, before it finishes.
        DataCache.getInstance().put("Point", position);

        // Runs before the fade is queued so that new message is not removed.
        clearAnimations();

        if (!skipFade) {
            handler.sendEmptyMessageDelayed(msgFade, 2000);
        }
    }

    /*红点的设置*/
    private void dockHint() {
        //设置红点淡化效果的动画
        ObjectAnimator.ofFloat(dotBackground, "alpha", 1.0f, 0.4f)
                .setDuration(800).start();

        //红点显示的容器
        FrameLayout.LayoutParams flParams = ((FrameLayout.LayoutParams) hintView.getLayoutParams());
        int x = (int) floatView.getX();
        int y = (int) floatView.getY();

        int half = dotSize / 2;

        LogUtils.error("x=" + x + "  y=" + y + " ");

        // Same edge classification as computeDockPosition; the background shifts half a ball and
        // the hint container's gravity follows the chosen edge.
        if (x != 0 && y != 0) {
            if (x > screenWidth / 2 - half) {
                x = -(screenWidth - x - half);
            } else {
                x += half;
            }
            if (y > screenHeight / 2 - half) {
                y = -(screenHeight - y - half);
            } else {
                y += half;
            }

            boolean nearTopOrBottom = Math.abs(x) > Math.abs(y);
            if (nearTopOrBottom) {
                dotBackground.setTranslationY(half);
                flParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                dotBackground.setTranslationX(half);
                flParams.gravity = Gravity.TOP | Gravity.LEFT;
            }
        } else {
            if (x == 0) {
                dotBackground.setTranslationX(-half);
                flParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                dotBackground.setTranslationY(-half);
                flParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            }
        }
        hintView.setLayoutParams(flParams);
    }

    /*取消各种回掉*/
    private void clearAnimations() {
        // Cancels queued dock and fade and any view animation; views are null-checked because this
        // can run before they are found.
        handler.removeMessages(msgDock);
        handler.removeMessages(msgFade);
        if (floatView != null) {
            floatView.clearAnimation();
        }
        if (dotBackground != null) {
            dotBackground.clearAnimation();
        }
    }

    /**
     * Serializable, stored in DataCache under "Point" by animateTo and read back by showFloat.
     */
    public static class Position implements Serializable {
        public int x;
        public int y;

        public Position() {
        }

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Position(Point point) {
            this.x = point.x;
            this.y = point.y;
        }

        public void set(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
