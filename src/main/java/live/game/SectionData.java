package live.game;

import java.util.List;

/**
 * The home feed's name for a Section.
 */
public class SectionData<T> extends Section<T> {

    public SectionData(List<T> items, int headerType, int contentType) {
        super(items, headerType, contentType);
    }
}
