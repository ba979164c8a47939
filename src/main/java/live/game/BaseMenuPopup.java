/*
 * Serves as the base for popups that list a MenuBuilder's items. Subclasses supply showing,
 * dismissing, anchoring and saved state, while this class answers the MenuPresenter calls with
 * fixed values or by forwarding to those abstract methods. Row clicks come in through onItemClick,
 * which finds the MenuAdapter behind the list and asks its menu to perform the clicked item, with
 * this popup as presenter. Two static helpers serve subclasses that lay out rows: one checks
 * visible items for icons, the other measures the widest row up to a cap.
 */
package live.game;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Base of the popups that show a MenuBuilder as a list. A click on a row runs that item through
 * the menu. The presenter calls a popup has no use for (menu views, item expansion, ids) have
 * fixed answers here.
 */
public abstract class BaseMenuPopup implements MenuPresenter, AdapterView.OnItemClickListener {

    /**
     * Held for subclasses and only read through the getter here; null until set.
     */
    private Rect epicenterBounds;

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setDropDownGravity(int gravity);

    public abstract void show();

    public abstract void dismiss();

    public abstract boolean isShowing();

    public abstract boolean flagActionItems();

    public abstract Parcelable onSaveState();

    public abstract void onRestoreState(Parcelable state);

    public abstract void addMenu(MenuBuilder menu);

    public abstract void setAnchorView(View anchor);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    public abstract ListView getListView();

    public abstract void setHorizontalOffset(int x);

    public abstract void setVerticalOffset(int y);

    public abstract void setShowTitle(boolean showTitle);

    public void setEpicenterBounds(Rect bounds) {
        this.epicenterBounds = bounds;
    }

    public Rect getEpicenterBounds() {
        return epicenterBounds;
    }

    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
        // The popup gets its menu in its constructor.
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        // A popup builds and owns its list itself, so asking it for a MenuView always fails.
        throw new UnsupportedOperationException("MenuPopups manage their own views");
    }

    @Override
    public boolean refreshItems() {
        // Refreshing is answered by flagActionItems, so whatever a subclass returns there is what
        // the caller sees.
        return flagActionItems();
    }

    @Override
    public Parcelable saveState() {
        return onSaveState();
    }

    @Override
    public void restoreState(Parcelable state) {
        onRestoreState(state);
    }

    @Override
    public boolean expandItem(MenuBuilder menu, MenuItemImpl item) {
        // A popup never expands or collapses items in place, so both calls report false.
        return false;
    }

    @Override
    public boolean collapseItem(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list may wrap the MenuAdapter in a HeaderViewListAdapter when it has header rows.
        // The item is still taken from the outer adapter because position counts those header rows
        // and the wrapper maps past them.
        ListAdapter outer = (ListAdapter) parent.getAdapter();
        MenuAdapter adapter = toMenuAdapter(outer);
        // The item's own menu runs it, with this popup as presenter and flags 0.
        adapter.getAdapterMenu().performItemAction((MenuItem) outer.getItem(position), this, 0);
    }

    private static MenuAdapter toMenuAdapter(ListAdapter adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            // Any adapter that is neither this wrapper nor a MenuAdapter fails with
            // ClassCastException.
            return (MenuAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (MenuAdapter) adapter;
    }

    /**
     * Whether a submenu's rows keep room for icons: true when one of its visible items has an
     * icon.
     */
    protected static boolean findParentMenuItem(MenuBuilder menu) {
        // Returns at the first visible item with an icon; a menu with no visible items gives
        // false.
        for (MenuItemImpl item : menu.getVisibleItems()) {
            if (item.getIcon() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The width of the widest row, at most maxAllowedWidth.
     */
    protected static int measureContentWidth(ListAdapter adapter, ViewGroup parent, Context context, int maxAllowedWidth) {
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        // UNSPECIFIED specs let each row report its natural width rather than one forced by the
        // list.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Without a parent, a bare FrameLayout gives getView something to inflate rows against.
        ViewGroup measureParent = parent != null ? parent : new FrameLayout(context);
        for (int i = 0; i < adapter.getCount(); i++) {
            int positionType = adapter.getItemViewType(i);
            // A view is only handed back to getView for rows of the same view type; on a type
            // change it is dropped so a fresh one is made.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            itemView = adapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            int itemWidth = itemView.getMeasuredWidth();
            // With rows 120, 300 and 250 wide and a cap of 280, the second row returns 280 and the
            // third is never measured.
            if (itemWidth >= maxAllowedWidth) {
                return maxAllowedWidth;
            } else if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        // An empty adapter gives 0.
        return maxWidth;
    }
}
