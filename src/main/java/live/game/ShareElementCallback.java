package live.game;

import com.hw.ycshareelement.transition.ShareElementInfo;

import java.util.List;

/**
 * Receives the ShareElementInfo list once the shared elements are ready.
 */
public interface ShareElementCallback {

    /**
     * callback for share element info
     *
     * @param infoList share element info list
     */
    void onShareElementsReady(List<ShareElementInfo> infoList);
}
