package live.game;

import com.xiao.nicevideoplayer.NiceVideoPlayer;

/**
 * Keeps the one video player that plays at a time: a player that starts becomes current and the
 * previous one is released. Screens pause it when they leave and let it take the back key first.
 * Several names below are one operation, under each name the screens call it by.
 */
public class VideoPlayerManager {

    private static VideoPlayerManager instance;

    private NiceVideoPlayer current;

    private VideoPlayerManager() {
    }

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /** Makes the player current, releasing the one that was. */
    public void setCurrentPlayer(NiceVideoPlayer player) {
        if (current != player) {
            release();
            current = player;
        }
    }

    /**
     * Stops the current player: it shows its cover again and keeps no position. The post pages,
     * which play on where they left off, read the position before they pause.
     */
    public void pause() {
        release();
    }

    /** Same as {@link #pause()}. */
    public void suspend() {
        pause();
    }

    /** Same as {@link #pause()}. */
    public void suspendPlayer() {
        pause();
    }

    /** Releases the current player; none is current afterwards. */
    public void release() {
        if (current != null) {
            NiceVideoPlayer player = current;
            current = null;
            player.release();
        }
    }

    /** Takes the back key when the current player is full screen: it leaves full screen. */
    public boolean handleBackPressed() {
        return current != null && current.exitFullScreen();
    }

    /** Same as {@link #handleBackPressed()}. */
    public boolean handleBackPress() {
        return handleBackPressed();
    }

    /** Same as {@link #handleBackPressed()}. */
    public boolean consumeBackPress() {
        return handleBackPressed();
    }

    /** Same as {@link #handleBackPressed()}: true when the current player was full screen. */
    public boolean isFullScreen() {
        return handleBackPressed();
    }
}
