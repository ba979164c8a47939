package live.game;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerController;

import java.util.Locale;

/**
 * The controller laid over every video player: a cover image, a start button, the video's length
 * and, off Wi-Fi, how much data playing it costs, and a full-screen button. A tap on the
 * controller starts an idle player and otherwise pauses or resumes it; the player made current is
 * handed to {@link VideoPlayerManager}, which keeps one video playing at a time.
 */
public class VideoController extends NiceVideoPlayerController {

    private final ImageView cover;
    private final ImageView startButton;
    private final TextView sizeText;
    private final TextView lengthText;
    private final ImageView fullScreenButton;
    private int startVisibility = View.GONE;
    private int completedBackground;
    private boolean intercept;
    private PlayStartListener playStartListener;
    private int listenerPosition = -1;

    public VideoController(Context context) {
        super(context);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setVisibility(startVisibility);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        center.addView(startButton);
        sizeText = newLabel(context);
        center.addView(sizeText);
        addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        lengthText = newLabel(context);
        addView(lengthText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        fullScreenButton = new ImageView(context);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreenButton.setContentDescription("全屏");
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && !player.exitFullScreen()) {
                    player.enterFullScreen();
                }
            }
        });
        addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));

        // Callers may replace this, e.g. with a single/double-tap listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
    }

    private static TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(2, 0, 0, Color.BLACK);
        label.setPadding(12, 6, 12, 6);
        return label;
    }

    /** Starts an idle player (telling the listener), pauses a playing one, resumes a paused one. */
    private void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.isIdle()) {
            player.start();
            if (playStartListener != null) {
                playStartListener.onPlayStart(listenerPosition);
            }
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.restart();
        }
    }

    /** The cover image, under each name the callers use. */
    @Override
    public ImageView imageView() {
        return cover;
    }

    public ImageView getCoverImage() {
        return cover;
    }

    public ImageView getCoverTarget() {
        return cover;
    }

    public ImageView getCoverView() {
        return cover;
    }

    /** The data-cost hint shown before playback off Wi-Fi, e.g. "播放将消耗3.2 M流量". */
    public void setVideoSize(String text) {
        sizeText.setText(text);
    }

    /** The video's length in seconds (the models' videoDuration), shown as mm:ss before playback. */
    public void setLength(long seconds) {
        lengthText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * The replay background for a finished video. The stand-in player decodes nothing, so no video
     * finishes and it is only kept.
     */
    public void setCompleBg(int drawableRes) {
        completedBackground = drawableRes;
    }

    /** The start button's visibility while the player is idle or paused (GONE by default). */
    public void setStartVisible(int visibility) {
        startVisibility = visibility;
        if (player == null || !player.isPlaying()) {
            startButton.setVisibility(visibility);
        }
    }

    /** While set, touches pass through the controller to the views beneath it. */
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    /** Told when the user starts playback, with the given list position. */
    public void setStatusListener(PlayStartListener listener, int position) {
        playStartListener = listener;
        listenerPosition = position;
    }

    /** Told when the user starts playback (position -1). */
    public void setOnPlayVideoListener(PlayStartListener listener) {
        setStatusListener(listener, -1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return !intercept && super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        boolean playing = playState == NiceVideoPlayer.STATE_PLAYING;
        if (playing) {
            VideoPlayerManager.getInstance().setCurrentPlayer(player);
            cover.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            lengthText.setVisibility(View.GONE);
        }
        startButton.setVisibility(playing ? View.GONE : startVisibility);
    }

    @Override
    protected void onPlayModeChanged(int playMode) {
        fullScreenButton.setImageResource(playMode == NiceVideoPlayer.MODE_FULL_SCREEN
                ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_zoom);
    }

    @Override
    protected void reset() {
        cover.setVisibility(View.VISIBLE);
        sizeText.setVisibility(NetworkUtils.isWifiConnected(getContext()) ? View.GONE : View.VISIBLE);
        lengthText.setVisibility(View.VISIBLE);
        startButton.setVisibility(startVisibility);
    }
}
