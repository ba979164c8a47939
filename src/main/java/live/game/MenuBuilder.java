/*
 * Items live in one list sorted by their order value, and items with equal order stay in the order
 * they were added. Each add, remove, clear and header change calls onItemsChanged, which asks
 * every presenter still reachable to redraw. Presenters are held weakly and pruned whenever the
 * list is walked. An item that carries a submenu holds a SubMenuBuilder, so findItem and
 * performItemAction reach into nested menus through that item. Key shortcuts match alphabetic or
 * numeric shortcuts depending on qwertyMode.
 */
package live.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu of MenuItemImpl items, kept in their order, with an optional header title and the
 * presenters that show it. Changes to the items are passed to the presenters; running
 * an item goes through performItemAction.
 */
public class MenuBuilder implements Menu {

    /** performItemAction flag: keep the menu open after running an item. */
    public static final int FLAG_PERFORM_NO_CLOSE = Menu.FLAG_PERFORM_NO_CLOSE;

    /**
     * Used for string resources, the package manager and each submenu built here.
     */
    private final Context context;
    /**
     * Kept sorted by ascending order value by addInternal; getItem(int) and size() index this full
     * list, hidden items included.
     */
    private final List<MenuItemImpl> items = new ArrayList<>();
    /**
     * Weak references let a presenter be collected while this menu is still alive; livePresenters
     * drops the cleared ones.
     */
    private final List<WeakReference<MenuPresenter>> presenters = new ArrayList<>();
    private CharSequence headerTitle;
    /**
     * False by default, which means numeric shortcuts are matched.
     */
    private boolean qwertyMode;

    public MenuBuilder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /* --------------------------------------- presenters --------------------------------------- */

    public void addMenuPresenter(MenuPresenter presenter, Context menuContext) {
        presenters.add(new WeakReference<>(presenter));
        // The presenter is initialised with the context it was given, which may differ from this
        // menu's own context.
        presenter.initForMenu(menuContext, this);
    }

    private List<MenuPresenter> livePresenters() {
        List<MenuPresenter> list = new ArrayList<>();
        // Walks backwards so remove(i) never shifts an entry not yet visited; add(0, p) keeps the
        // original order, so references [A, cleared, B] yield [A, B] and leave [A, B] stored.
        for (int i = presenters.size() - 1; i >= 0; i--) {
            MenuPresenter p = presenters.get(i).get();
            if (p == null) {
                presenters.remove(i);
            } else {
                list.add(0, p);
            }
        }
        return list;
    }

    /**
     * The items changed; every presenter redraws.
     */
    public void onItemsChanged() {
        // Iterates a snapshot list, so changes to the presenter list during a redraw do not
        // disturb the loop.
        for (MenuPresenter p : livePresenters()) {
            p.updateMenuView(false);
        }
    }

    /**
     * Closes the menu in every presenter; allMenusAreClosing tells whether its parents close too.
     */
    public void close(boolean allMenusAreClosing) {
        for (MenuPresenter p : livePresenters()) {
            p.onCloseMenu(this, allMenusAreClosing);
        }
    }

    @Override
    public void close() {
        // The Menu interface's close() always closes every level.
        close(true);
    }

    /**
     * Runs an item: an item with a submenu opens it through the presenters (the given one first);
     * other items run and then close the menu unless FLAG_PERFORM_NO_CLOSE is set. True when the
     * item was handled.
     */
    public boolean performItemAction(MenuItem item, MenuPresenter preferred, int flags) {
        MenuItemImpl impl = (MenuItemImpl) item;
        // Null comes from performIdentifierAction when no item has the id. A disabled item does
        // nothing and leaves the menu open.
        if (impl == null || !impl.isEnabled()) {
            return false;
        }
        // The item's own action runs first, even when it has a submenu, and its result seeds
        // handled.
        boolean handled = impl.invoke();
        if (impl.hasSubMenu()) {
            SubMenuBuilder subMenu = (SubMenuBuilder) impl.getSubMenu();
            if (preferred != null) {
                // The preferred presenter gets the first chance; |= keeps a true from invoke().
                handled |= preferred.onSubMenuSelected(subMenu);
            }
            for (MenuPresenter p : livePresenters()) {
                // Once one presenter opens the submenu, the rest are skipped, and the preferred
                // one is not asked a second time.
                if (!handled && p != preferred) {
                    handled = p.onSubMenuSelected(subMenu);
                }
            }
            // Closes the whole menu only if neither the item nor any presenter handled the
            // submenu.
            if (!handled) {
                close(true);
            }
        } else if ((flags & FLAG_PERFORM_NO_CLOSE) == 0) {
            // A plain item closes the menu whether or not it was handled, unless
            // FLAG_PERFORM_NO_CLOSE is set.
            close(true);
        }
        return handled;
    }

    /* ----------------------------------------- header ----------------------------------------- */

    public CharSequence getHeaderTitle() {
        return headerTitle;
    }

    public MenuBuilder setHeaderTitle(CharSequence title) {
        headerTitle = title;
        // Presenters redraw because the header is part of what they show.
        onItemsChanged();
        return this;
    }

    public MenuBuilder setHeaderTitle(int titleRes) {
        return setHeaderTitle(context.getString(titleRes));
    }

    /**
     * Only the header title shows; an icon or a view given for the header is not drawn.
     */
    public MenuBuilder setHeaderIcon(Drawable icon) {
        return this;
    }

    public MenuBuilder setHeaderIcon(int iconRes) {
        return this;
    }

    public MenuBuilder setHeaderView(View view) {
        return this;
    }

    public void clearHeader() {
        headerTitle = null;
        onItemsChanged();
    }

    /**
     * The item this menu opens from; null for a top-level menu.
     */
    public MenuItem getItem() {
        // Because this returns null, both setIcon overloads below change nothing on a top-level
        // menu.
        return null;
    }

    /**
     * Sets the icon of the item this menu opens from, if any.
     */
    public MenuBuilder setIcon(Drawable icon) {
        MenuItem item = getItem();
        if (item != null) {
            item.setIcon(icon);
        }
        return this;
    }

    public MenuBuilder setIcon(int iconRes) {
        MenuItem item = getItem();
        if (item != null) {
            item.setIcon(iconRes);
        }
        return this;
    }

    /* ------------------------------------------ items ------------------------------------------ */

    /**
     * The visible items in order.
     */
    public List<MenuItemImpl> getVisibleItems() {
        // A new list on each call, so callers may keep or change it without touching the menu.
        List<MenuItemImpl> visible = new ArrayList<>();
        for (MenuItemImpl item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    private MenuItemImpl addInternal(int groupId, int id, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(this, groupId, id, order, title);
        int index = items.size();
        // Steps back from the end past every item with a larger order. Adding order 2 to orders
        // [0, 0, 2, 5] stops at index 3, after the existing 2, so equal orders keep their
        // insertion order.
        while (index > 0 && items.get(index - 1).getOrder() > order) {
            index--;
        }
        items.add(index, item);
        onItemsChanged();
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Menu.NONE is 0, so a plain add gets group 0, id 0 and order 0.
        return addInternal(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = addInternal(groupId, itemId, order, title);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, this, item);
        // The item keeps its submenu, which is how findItem and performItemAction reach it.
        item.setSubMenu(subMenu);
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        PackageManager pm = context.getPackageManager();
        // Flags are passed as 0 to the package manager; the method's own flags only decide the
        // group handling below.
        List<ResolveInfo> infos = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        // Without FLAG_APPEND_TO_GROUP the group's earlier items are removed first, so a repeated
        // call replaces them.
        if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
            removeGroup(groupId);
        }
        for (int i = 0; i < infos.size(); i++) {
            ResolveInfo info = infos.get(i);
            // A negative specificIndex means the activity matched the general intent; otherwise a
            // copy of the matching specific intent is used. Either way the copy is aimed at the
            // resolved activity.
            Intent target = new Intent(info.specificIndex < 0 ? intent : specifics[info.specificIndex]);
            target.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name));
            MenuItem item = add(groupId, itemId, order, info.loadLabel(pm)).setIcon(info.loadIcon(pm)).setIntent(target);
            if (outSpecificItems != null && info.specificIndex >= 0) {
                // Only the slots of specific intents that matched are filled; the others keep
                // their previous value.
                outSpecificItems[info.specificIndex] = item;
            }
        }
        // Returns the number of activities found; one item was added for each.
        return infos.size();
    }

    @Override
    public void removeItem(int id) {
        // Searches from the end and stops at the first hit, so only the last item with that id is
        // removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getItemId() == id) {
                items.remove(i);
                break;
            }
        }
        onItemsChanged();
    }

    @Override
    public void removeGroup(int groupId) {
        // Walking backwards lets every matching item be removed without skipping the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
        onItemsChanged();
    }

    @Override
    public void clear() {
        items.clear();
        onItemsChanged();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (MenuItemImpl item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (MenuItemImpl item : items) {
            // An item's own id is checked before its submenu's, so the first match in menu order
            // wins, searching depth-first.
            if (item.getItemId() == id) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = item.getSubMenu().findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return items.get(index);
    }

    private MenuItemImpl findShortcut(int keyCode, KeyEvent event) {
        // In qwerty mode the typed character is lowercased; otherwise the key's number character
        // is used.
        char key = qwertyMode ? Character.toLowerCase((char) event.getUnicodeChar()) : (char) event.getNumber();
        for (MenuItemImpl item : items) {
            char shortcut = qwertyMode ? item.getAlphabeticShortcut() : item.getNumericShortcut();
            // A shortcut of 0 means none is set and never matches; disabled items are skipped, and
            // the first match in order wins.
            if (shortcut != 0 && shortcut == key && item.isEnabled()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        MenuItemImpl item = findShortcut(keyCode, event);
        // Runs with no preferred presenter, so any presenter may open a submenu.
        return item != null && performItemAction(item, null, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findShortcut(keyCode, event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // A missing id gives null, which performItemAction turns into false.
        return performItemAction(findItem(id), null, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        qwertyMode = isQwerty;
    }
}
