/*
 * The adapter keeps no copy of the items: each count, item and row lookup asks the menu for its
 * visible list again, so an item hidden or removed since the last call drops out at the next
 * redraw, and a position always indexes the current visible list. Rows are recycled, so getView
 * sets every view state on each call and leaves nothing behind from the item the row showed
 * before.
 */
package live.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a menu popup: the visible items of a MenuBuilder, each in the given row layout. A
 * row that is a MenuView.MenuItemView binds itself; any other row shows the item's title, and its
 * icon when icons are forced on.
 */
public class MenuAdapter extends BaseAdapter {

    final MenuBuilder adapterMenu;
    private final LayoutInflater inflater;
    private final int itemLayoutRes;
    /**
     * Off by default, so a plain row hides its icon view until setForceShowIcon(true) is called.
     */
    private boolean forceShowIcon;

    public MenuAdapter(MenuBuilder menu, LayoutInflater inflater, boolean overflowOnly, int itemLayoutRes) {
        this.adapterMenu = menu;
        this.inflater = inflater;
        // overflowOnly: a popup list shows every visible item, so there is nothing to leave out.
        this.itemLayoutRes = itemLayoutRes;
    }

    public MenuBuilder getAdapterMenu() {
        return adapterMenu;
    }

    public void setForceShowIcon(boolean forceShow) {
        this.forceShowIcon = forceShow;
        // Redraws the list so rows already on screen pick up the new icon setting.
        notifyDataSetChanged();
    }

    /**
     * Builds a new filtered list on every call, so getCount and getItem each walk all of the
     * menu's items.
     */
    private List<MenuItemImpl> items() {
        return adapterMenu.getVisibleItems();
    }

    @Override
    public int getCount() {
        return items().size();
    }

    @Override
    public MenuItemImpl getItem(int position) {
        return items().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever an item before it is hidden or shown.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled item is still drawn, but the list does not treat its row as clickable.
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
        }
        MenuItemImpl item = getItem(position);
        // A row layout that implements MenuItemView binds the item itself, with 0 passed as the
        // item type.
        if (convertView instanceof MenuView.MenuItemView) {
            ((MenuView.MenuItemView) convertView).initialize(item, 0);
        } else {
            TextView titleView = findTitle(convertView);
            if (titleView != null) {
                titleView.setText(item.getTitle());
                titleView.setEnabled(item.isEnabled());
            }
            View iconView = convertView.findViewById(R.id.icon);
            if (iconView instanceof ImageView) {
                // The image is cleared and the view set to GONE when the flag is off or the item
                // has no icon, so a recycled row cannot keep the previous item's icon.
                boolean show = forceShowIcon && item.getIcon() != null;
                ((ImageView) iconView).setImageDrawable(show ? item.getIcon() : null);
                iconView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        convertView.setEnabled(item.isEnabled());
        return convertView;
    }

    /**
     * Looks for the app's R.id.title first, then android.R.id.title, then uses the row itself if
     * it is a TextView; null leaves the row without a title.
     */
    private static TextView findTitle(View row) {
        View title = row.findViewById(R.id.title);
        if (!(title instanceof TextView)) {
            title = row.findViewById(android.R.id.title);
        }
        if (title instanceof TextView) {
            return (TextView) title;
        }
        return row instanceof TextView ? (TextView) row : null;
    }
}
