package live.game;

/**
 * Told by a video controller when playback starts, with the list row the player belongs to (-1
 * when the player is not in a list). Listeners use it to report a play or exposure once.
 */
public interface PlayStartListener {

    void onPlayStart(int position);
}
