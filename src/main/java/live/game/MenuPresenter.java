/*
 * Declares what a presenter of a MenuBuilder's items must support: binding to a menu, producing
 * and refreshing its MenuView, submenu and close handling, expanding and collapsing items, and
 * saving and restoring state as a Parcelable. RestrictTo limits its use to the library group.
 */
package live.game;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MenuPresenter {
    void initForMenu(Context context, MenuBuilder menu);

    MenuView getMenuView(ViewGroup root);

    void updateMenuView(boolean cleared);

    void setCallback(Callback cb);

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    boolean refreshItems();

    boolean expandItem(MenuBuilder menu, MenuItemImpl item);

    boolean collapseItem(MenuBuilder menu, MenuItemImpl item);

    int getId();

    Parcelable saveState();

    void restoreState(Parcelable state);

    /**
     * Lets the presenter report to its owner when a submenu opens or a menu closes.
     */
    interface Callback {
        boolean onOpenSubMenu(MenuBuilder subMenu);

        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);
    }
}
