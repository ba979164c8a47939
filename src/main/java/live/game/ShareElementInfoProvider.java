package live.game;

import com.hw.ycshareelement.transition.ShareElementInfo;

/**
 * Supplies the ShareElementInfo entries that describe a screen's shared elements.
 */
public interface ShareElementInfoProvider {

    /**
     * share element info
     * @return  {@link ShareElementInfo}
     */
    ShareElementInfo[] getShareElementInfos();
}
