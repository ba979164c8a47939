/*
 * Presents a MenuBuilder through the SubMenu interface. The header and icon setters are forwarded
 * to the wrapped menu and return this wrapper, so calls can be chained.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class SubMenuWrapper extends MenuItemWrapper implements SubMenu {
    private final MenuBuilder menu;

    /**
     * The builder is passed to the superclass and is also kept here as the target of every
     * forwarded call.
     */
    SubMenuWrapper(Context context, MenuBuilder menuBuilder) {
        super(context,menuBuilder);
        this.menu = menuBuilder;
    }

    @Override
    public SubMenu setHeaderTitle(int i) {
        this.menu.setHeaderTitle(i);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        this.menu.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int i) {
        this.menu.setHeaderIcon(i);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        this.menu.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        this.menu.setHeaderView(view);
        return this;
    }

    @Override
    public void clearHeader() {
        this.menu.clearHeader();
    }

    @Override
    public SubMenu setIcon(int i) {
        this.menu.setIcon(i);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        this.menu.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        // The item comes from the wrapped menu and is returned after passing through the inherited
        // a.
        return a(this.menu.getItem());
    }

}
