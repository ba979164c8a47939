package live.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One section of a SectionedRecyclerAdapter: its items, the view type of its header and the type
 * of its content (getStartIndex), an optional title and free extras. With one type given, header
 * and content share it.
 */
public class Section<T> {

    private List<T> items;
    private final int headerType;
    private final int contentType;
    private String title;
    private final Map<String, Object> extras = new HashMap<>();

    public Section(List<T> items) {
        this(items, 0, 0);
    }

    public Section(List<T> items, int type) {
        this(items, type, type);
    }

    public Section(List<T> items, int headerType, int contentType) {
        // A null list becomes an empty one, so size() and getItems() need no null checks.
        this.items = items != null ? items : new ArrayList<T>();
        this.headerType = headerType;
        this.contentType = contentType;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The item at index, or null outside the list.
     */
    public T getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getHeaderType() {
        return headerType;
    }

    /**
     * The content type of the section (the one type of a single-type section).
     */
    public int getStartIndex() {
        return contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
