/*
 * A menu built like any MenuBuilder but tied to its parent menu and to the item that opens it.
 * Every header and icon setter hands the work to MenuBuilder and returns this as a SubMenuBuilder,
 * so chained calls keep the subclass type. A full close passes up to the parent.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * The menu opened by an item of a parent MenuBuilder. Its icon is that item's icon.
 */
public class SubMenuBuilder extends MenuBuilder implements SubMenu {

    private final MenuBuilder parentMenu;
    private final MenuItemImpl item;

    public SubMenuBuilder(Context context, MenuBuilder parentMenu, MenuItemImpl item) {
        super(context);
        this.parentMenu = parentMenu;
        this.item = item;
    }

    @Override
    public MenuItem getItem() {
        // The item passed in at construction, not one looked up again in the parent.
        return item;
    }

    @Override
    public SubMenuBuilder setHeaderTitle(CharSequence title) {
        super.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenuBuilder setHeaderTitle(int titleRes) {
        super.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenuBuilder setHeaderIcon(Drawable icon) {
        super.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenuBuilder setHeaderIcon(int iconRes) {
        super.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenuBuilder setHeaderView(View view) {
        super.setHeaderView(view);
        return this;
    }

    @Override
    public SubMenuBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    @Override
    public SubMenuBuilder setIcon(int iconRes) {
        super.setIcon(iconRes);
        return this;
    }

    /**
     * Closing every menu closes the parent too.
     */
    @Override
    public void close(boolean allMenusAreClosing) {
        super.close(allMenusAreClosing);
        // Only a full close goes up: closing just this submenu leaves the parent open. Because the
        // parent gets true, a parent that is itself a SubMenuBuilder passes the close on up the
        // chain.
        if (allMenusAreClosing) {
            parentMenu.close(true);
        }
    }
}
