package live.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of sections. Each section is a header row, its child rows and a footer
 * row; headers and footers without a view of their own are empty rows of zero height. When the
 * adapter is built with a CustomRecycler, one more row at the end holds that recycler's load-more
 * progress view. Subclasses give the counts and the views; positions are worked out from the
 * counts each time, so a change of the data only needs a notify.
 */
public abstract class SectionedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_HEADER = 0;
    private static final int KIND_CHILD = 1;
    private static final int KIND_FOOTER = 2;
    /** Internal view type of the load-more row. */
    private static final int TYPE_PROGRESS = 1;
    /** Header or footer type meaning "no view of its own". */
    public static final int TYPE_NONE = 0;

    protected CustomRecycler recycler;
    /** The pinned header container, when the list has one; its tag holds the section it shows. */
    protected FrameLayout stickyContainer;

    /** Internal view type n+2 is kinds.get(n) with the subclass type types.get(n). */
    private final List<Integer> kinds = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();

    /**
     * A row of the adapter as section, row and kind. Header rows have row -1, footer rows the
     * section's child count. label is free for subclasses, e.g. to match rows by an id.
     */
    public static class IndexSection {
        public int section;
        public int row;
        public boolean isHeader;
        public boolean isFooter;
        public String label = "";

        @Override
        public String toString() {
            return "IndexSection{section=" + section + ", row=" + row + ", isHeader=" + isHeader
                    + ", isFooter=" + isFooter + ", label='" + label + "'}";
        }
    }

    public SectionedRecyclerAdapter(CustomRecycler recycler) {
        this(recycler, null);
    }

    public SectionedRecyclerAdapter(CustomRecycler recycler, FrameLayout stickyContainer) {
        this.recycler = recycler;
        this.stickyContainer = stickyContainer;
        // The one progress view can sit in one row only, so a changed row keeps its holder
        // instead of cross-fading into a second one.
        if (recycler != null && recycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (stickyContainer != null) {
            stickyContainer.setTag(0);
        }
    }

    /* ----------------------------------- what subclasses give ---------------------------------- */

    public int getSectionCount() {
        return 1;
    }

    public abstract int getChildCount(int section);

    public int getHeaderViewType(int section) {
        return TYPE_NONE;
    }

    /**
     * View type of the children of a section.
     */
    public int getChildViewType(int section) {
        return 0;
    }

    public int getFooterViewType(int section) {
        return TYPE_NONE;
    }

    /**
     * Default header: an empty row.
     */
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return emptyHolder(parent);
    }

    public abstract RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType);

    /**
     * Default footer: an empty row.
     */
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        return emptyHolder(parent);
    }

    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection section) {
    }

    public abstract void bindChild(RecyclerView.ViewHolder holder, IndexSection section);

    public void bindFooter(RecyclerView.ViewHolder holder, IndexSection section) {
    }

    /**
     * The pinned header now shows another section, or its section changed; redraw it.
     */
    public void onSectionChanged(IndexSection section) {
    }

    /* --------------------------------------- positions --------------------------------------- */

    private int sectionSize(int section) {
        return getChildCount(section) + 2;
    }

    private int sectionRowCount() {
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            count += sectionSize(s);
        }
        return count;
    }

    private boolean hasProgressRow() {
        return recycler != null && recycler.getOnProgressHolder() != null;
    }

    @Override
    public int getItemCount() {
        return sectionRowCount() + (hasProgressRow() ? 1 : 0);
    }

    /**
     * Adapter position of a row: its section's header, a child (row) or its footer.
     */
    public int indexOf(IndexSection index) {
        int position = 0;
        for (int s = 0; s < index.section && s < getSectionCount(); s++) {
            position += sectionSize(s);
        }
        if (index.isHeader) {
            return position;
        }
        if (index.isFooter) {
            return position + 1 + getChildCount(index.section);
        }
        return position + 1 + index.row;
    }

    /**
     * The row at an adapter position, or null for the load-more row and positions outside the
     * list.
     */
    public IndexSection getSection(int position) {
        if (position < 0) {
            return null;
        }
        int start = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int children = getChildCount(s);
            int end = start + children + 2;
            if (position < end) {
                IndexSection index = new IndexSection();
                index.section = s;
                int offset = position - start;
                if (offset == 0) {
                    index.isHeader = true;
                    index.row = -1;
                } else if (offset == children + 1) {
                    index.isFooter = true;
                    index.row = children;
                } else {
                    index.row = offset - 1;
                }
                return index;
            }
            start = end;
        }
        return null;
    }

    /* --------------------------------------- RecyclerView --------------------------------------- */

    private int internalType(int kind, int type) {
        for (int i = 0; i < kinds.size(); i++) {
            if (kinds.get(i) == kind && types.get(i) == type) {
                return i + 2;
            }
        }
        kinds.add(kind);
        types.add(type);
        return kinds.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        IndexSection index = getSection(position);
        if (index == null) {
            return TYPE_PROGRESS;
        }
        if (index.isHeader) {
            return internalType(KIND_HEADER, getHeaderViewType(index.section));
        }
        if (index.isFooter) {
            return internalType(KIND_FOOTER, getFooterViewType(index.section));
        }
        return internalType(KIND_CHILD, getChildViewType(index.section));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PROGRESS) {
            CustomRecycler.ProgressHolder holder = recycler.getOnProgressHolder();
            // The one progress view can sit in one row only.
            if (holder.itemView.getParent() instanceof ViewGroup) {
                ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            }
            return new ProgressRowHolder(holder.itemView);
        }
        int kind = kinds.get(viewType - 2);
        int type = types.get(viewType - 2);
        if (kind == KIND_HEADER) {
            return createHeaderViewHolder(parent, type);
        } else if (kind == KIND_FOOTER) {
            return createFooterViewHolder(parent, type);
        }
        return createChildViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IndexSection index = getSection(position);
        if (index == null) {
            bindProgress();
        } else if (index.isHeader) {
            bindHeader(holder, index);
        } else if (index.isFooter) {
            bindFooter(holder, index);
        } else {
            bindChild(holder, index);
        }
    }

    /**
     * The load-more row shows the progress bar while a page loads and takes no space otherwise.
     */
    private void bindProgress() {
        CustomRecycler.ProgressHolder holder = recycler.getOnProgressHolder();
        boolean loading = recycler.isLoadingMore() && recycler.isCanLoadMore();
        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (holder.alertText != null) {
            holder.alertText.setVisibility(View.GONE);
        }
        holder.setProgressVisible(loading);
    }

    private static RecyclerView.ViewHolder emptyHolder(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    private static class ProgressRowHolder extends RecyclerView.ViewHolder {
        ProgressRowHolder(View itemView) {
            super(itemView);
        }
    }

    /* ----------------------------------------- updates ----------------------------------------- */

    /**
     * Call after the sections were rebuilt; redraws the whole list.
     */
    protected void rebuildSections() {
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        rebuildSections();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void reload() {
        rebuildSections();
    }

    public void refreshData() {
        rebuildSections();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Redraws the rows from start to end, both included, of the given section.
     */
    public void refreshRange(int start, int end, IndexSection section) {
        notifyItemRangeChanged(start, end - start + 1);
    }

    /**
     * Redraws every section header. What a header shows may change the rows below it too (their
     * look, or an empty row in place of rows a reload cleared), so the whole list is drawn again.
     */
    public void refreshHeader() {
        notifyDataSetChanged();
    }

    /**
     * Redraws one row, passing payload for a partial bind.
     */
    public void notifySectionChanged(int position, Object payload) {
        notifyItemChanged(position, payload);
    }

    /* ------------------------------------ scroll notifications ------------------------------------ */

    /**
     * The recycler scrolled the row at position out of view (scrollingDown: it left at the top).
     */
    public void onItemScrolledOut(boolean scrollingDown, int position) {
    }

    /**
     * The recycler's first visible row changed. With a pinned header, the header switches to the
     * section of that row.
     */
    public void onSectionSelected(int firstPosition) {
        IndexSection index = getSection(firstPosition);
        if (index == null || stickyContainer == null) {
            return;
        }
        Object shown = stickyContainer.getTag();
        if (!(shown instanceof Integer) || (Integer) shown != index.section) {
            stickyContainer.setTag(index.section);
            IndexSection header = new IndexSection();
            header.section = index.section;
            header.isHeader = true;
            header.row = -1;
            onSectionChanged(header);
        }
    }
}
