package com.xiao.nicevideoplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the app's fork of NiceVideoPlayer (the library is not served by a package
 * registry). A plain player view: it keeps the player's settings, state (idle, playing, paused)
 * and screen mode and shows its controller, but decodes no video.
 */
public class NiceVideoPlayer extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;

    public static final int MODE_NORMAL = 10;
    public static final int MODE_FULL_SCREEN = 11;

    private final FrameLayout container;
    private NiceVideoPlayerController controller;
    private AppCompatActivity activity;
    private String url;
    private boolean continueFromLastPosition = true;
    private boolean enableMediaCodec;
    private boolean loop;
    private int state = STATE_IDLE;
    private int mode = MODE_NORMAL;
    /** Play position in ms when the clock last stopped or was set. */
    private long position;
    /** Uptime at which the player last began playing. */
    private long playingSince;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new FrameLayout(context);
        container.setBackgroundColor(0xFF000000);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The activity whose screen full-screen mode takes over. */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setUp(String url) {
        this.url = url;
    }

    public void setContainerColor(int color) {
        container.setBackgroundColor(color);
    }

    public void setEnableMediaCodec(boolean enable) {
        enableMediaCodec = enable;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void continueFromLastPosition(boolean continueFromLastPosition) {
        this.continueFromLastPosition = continueFromLastPosition;
    }

    public void setController(NiceVideoPlayerController controller) {
        container.removeView(this.controller);
        this.controller = controller;
        controller.reset();
        controller.setNiceVideoPlayer(this);
        container.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public NiceVideoPlayerController getController() {
        return controller;
    }

    /** Starts from the beginning; only an idle player starts. */
    public void start() {
        start(0);
    }

    /** Starts at the given position in ms; only an idle player starts. */
    public void start(long position) {
        if (state == STATE_IDLE) {
            this.position = position;
            setState(STATE_PLAYING);
        }
    }

    /** Plays on after a pause. */
    public void restart() {
        if (state == STATE_PAUSED) {
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            setState(STATE_PAUSED);
        }
    }

    /** The play position in ms: it runs with the clock while the player plays. */
    public long getCurrentPosition() {
        return state == STATE_PLAYING ? position + SystemClock.uptimeMillis() - playingSince : position;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isFullScreen() {
        return mode == MODE_FULL_SCREEN;
    }

    /** Moves the player onto the whole activity screen, in landscape. */
    public void enterFullScreen() {
        if (mode == MODE_FULL_SCREEN || activity == null) {
            return;
        }
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        removeView(container);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_FULL_SCREEN);
    }

    /** Puts the player back in its place; returns whether it was full screen. */
    public boolean exitFullScreen() {
        if (mode != MODE_FULL_SCREEN) {
            return false;
        }
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.show();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) container.getParent()).removeView(container);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_NORMAL);
        return true;
    }

    /** Stops playback; the view and its controller stay as they are. */
    public void releasePlayer() {
        state = STATE_IDLE;
        position = 0;
    }

    /** Stops playback, leaves full screen and resets the controller. */
    public void release() {
        exitFullScreen();
        releasePlayer();
        if (controller != null) {
            controller.reset();
        }
    }

    private void setState(int state) {
        if (state == STATE_PLAYING) {
            playingSince = SystemClock.uptimeMillis();
        } else if (this.state == STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - playingSince;
        }
        this.state = state;
        if (controller != null) {
            controller.onPlayStateChanged(state);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        if (controller != null) {
            controller.onPlayModeChanged(mode);
        }
    }
}
