/*
 * Holds the state of one menu entry and answers the framework MenuItem calls on it. Setters that
 * change how the entry looks store the new value and then go through changed(), which tells the
 * owning MenuBuilder its items changed and returns this item so calls can be chained. The setters
 * for the intent, the click listener, the action provider and the expand listener only store their
 * value. invoke() runs the entry when it is chosen, and the action-view pair keeps an expanded
 * flag that an expand listener may veto.
 */
package live.game;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * One item of a MenuBuilder. Changes that alter how the item shows are reported to its menu,
 * which tells its presenters.
 */
public final class MenuItemImpl implements MenuItem {

    /**
     * The owning menu supplies the Context for string and drawable lookups, inflation and starting
     * the intent, and it receives every change report.
     */
    private final MenuBuilder menu;
    private final int id;
    private final int groupId;
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    private boolean visible = true;
    private boolean enabled = true;
    private SubMenuBuilder subMenu;
    private OnMenuItemClickListener clickListener;
    private View actionView;
    private ActionProvider actionProvider;
    private OnActionExpandListener expandListener;
    /**
     * Changed only by expandActionView and collapseActionView.
     */
    private boolean actionViewExpanded;

    MenuItemImpl(MenuBuilder menu, int groupId, int id, int order, CharSequence title) {
        this.menu = menu;
        this.groupId = groupId;
        this.id = id;
        this.order = order;
        this.title = title;
    }

    /**
     * Runs the item: its click listener, else its intent, else the menu's action for it. True when
     * something handled it.
     */
    public boolean invoke() {
        // A listener that returns false does not stop the item: the intent, if one is set, still
        // runs, so both can act on one click.
        if (clickListener != null && clickListener.onMenuItemClick(this)) {
            return true;
        }
        if (intent != null) {
            menu.getContext().startActivity(intent);
            return true;
        }
        // No listener accepted the item and no intent is set, so the caller learns that nothing
        // handled it.
        return false;
    }

    void setSubMenu(SubMenuBuilder subMenu) {
        this.subMenu = subMenu;
        // The submenu's header starts as this item's title, and setTitle keeps the two in step
        // afterwards.
        subMenu.setHeaderTitle(title);
    }

    private MenuItem changed() {
        // Every look-changing setter goes through here, so the menu gets one report for each
        // single change.
        menu.onItemsChanged();
        return this;
    }

    @Override public int getItemId() { return id; }
    @Override public int getGroupId() { return groupId; }
    @Override public int getOrder() { return order; }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        if (subMenu != null) {
            subMenu.setHeaderTitle(title);
        }
        return changed();
    }

    @Override
    public MenuItem setTitle(int title) {
        return setTitle(menu.getContext().getString(title));
    }

    @Override public CharSequence getTitle() { return title; }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return changed();
    }

    /**
     * With no condensed title set, or after it is set to null, the full title is returned, so this
     * gives null only when both are null.
     */
    @Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return changed();
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // Resource id 0 clears the icon instead of being looked up.
        return setIcon(iconRes == 0 ? null : ContextCompat.getDrawable(menu.getContext(), iconRes));
    }

    @Override public Drawable getIcon() { return icon; }

    @Override
    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    @Override public Intent getIntent() { return intent; }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        this.numericShortcut = numericChar;
        // Letters are stored in lower case, so setShortcut('1', 'Q') keeps '1' and 'q', and
        // getAlphabeticShortcut then returns 'q'.
        this.alphabeticShortcut = Character.toLowerCase(alphaChar);
        return changed();
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        this.numericShortcut = numericChar;
        return changed();
    }

    @Override public char getNumericShortcut() { return numericShortcut; }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        this.alphabeticShortcut = Character.toLowerCase(alphaChar);
        return changed();
    }

    @Override public char getAlphabeticShortcut() { return alphabeticShortcut; }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return changed();
    }

    @Override public boolean isCheckable() { return checkable; }

    @Override
    public MenuItem setChecked(boolean checked) {
        this.checked = checked;
        return changed();
    }

    @Override public boolean isChecked() { return checked; }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return changed();
    }

    @Override public boolean isVisible() { return visible; }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return changed();
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public boolean hasSubMenu() { return subMenu != null; }
    @Override public SubMenu getSubMenu() { return subMenu; }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /**
     * These items carry no context-menu details.
     */
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }

    @Override
    public void setShowAsAction(int actionEnum) {
        // Popup menus show every item in their list; there is no action bar to place items in.
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        // As with setShowAsAction, the flags are dropped, and the item is returned for chaining.
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        this.actionView = view;
        return changed();
    }

    @Override
    public MenuItem setActionView(int resId) {
        // The layout is inflated without a parent, so its root view gets no layout params from one
        // before it is stored.
        return setActionView(android.view.LayoutInflater.from(menu.getContext()).inflate(resId, null));
    }

    @Override public View getActionView() { return actionView; }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        this.actionProvider = actionProvider;
        return this;
    }

    @Override public ActionProvider getActionProvider() { return actionProvider; }

    @Override
    public boolean expandActionView() {
        // With nothing to expand, or when the view is already expanded, the result is false and
        // the listener is not asked.
        if (actionView == null || actionViewExpanded) {
            return false;
        }
        // The listener is asked before the flag changes, and returning false leaves the item
        // collapsed.
        if (expandListener != null && !expandListener.onMenuItemActionExpand(this)) {
            return false;
        }
        actionViewExpanded = true;
        return true;
    }

    @Override
    public boolean collapseActionView() {
        // Collapsing a collapsed item returns false without calling the listener.
        if (!actionViewExpanded) {
            return false;
        }
        if (expandListener != null && !expandListener.onMenuItemActionCollapse(this)) {
            return false;
        }
        actionViewExpanded = false;
        return true;
    }

    @Override public boolean isActionViewExpanded() { return actionViewExpanded; }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        this.expandListener = listener;
        return this;
    }

    @Override
    public String toString() {
        // A null title prints as an empty text rather than as "null".
        return title != null ? title.toString() : "";
    }
}
