package com.xiao.nicevideoplayer;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for NiceVideoPlayer's controller base (the library is not served by a package
 * registry): the view laid over a {@link NiceVideoPlayer} that the player tells about its state.
 */
public abstract class NiceVideoPlayerController extends FrameLayout {

    protected NiceVideoPlayer player;

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    public void setNiceVideoPlayer(NiceVideoPlayer player) {
        this.player = player;
    }

    /** One of NiceVideoPlayer's STATE_ values. */
    protected abstract void onPlayStateChanged(int playState);

    /** One of NiceVideoPlayer's MODE_ values. */
    protected abstract void onPlayModeChanged(int playMode);

    /** Back to the look before playback, after the player is released. */
    protected abstract void reset();

    /** The cover image shown before playback. */
    public abstract ImageView imageView();
}
