package live.game;

import android.graphics.drawable.Drawable;

import androidx.annotation.RestrictTo;

/**
 * The androidx RestrictTo annotation limits use to its own library group.
 */
@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public interface MenuView {

    /**
     * 初始化菜单布局
     */
    void setMenu(MenuBuilder menu);

    int getWindowAnimations();

    // A single menu row, bound to its MenuItemData through initialize.
    public interface MenuItemView {
        /**
         * 初始化子项布局
         * @param itemData 菜单项
         * @param overflow 菜单项类型
         */
        void initialize(MenuItemImpl itemData, int overflow);

        /**
         * 返回菜单项
         * @return 菜单项
         */
        MenuItemImpl getItemData();

        /**
         * 设置标题
         * @param title 标题
         */
        void setTitle(CharSequence title);

        /**
         * 菜单项是否支持多选
         * @param checkable true 支持多选 false 不支持多选
         */
        void setCheckable(boolean checkable);

        /**
         * 菜单项是否被选择
         * @param checked true 选择了 false 没选中
         */
        void setChecked(boolean checked);



        /**
         * 设置快捷键
         * @param showShortcut 是否显示
         * @param shortcutKey 快捷键
         */
        void setShortcut(boolean showShortcut, char shortcutKey);

        /**
         * 设置图标
         * @param icon 菜单项的图标
         */
        void setIcon(Drawable icon);

        /**
         * Counterpart of setCheckable.
         */
        boolean isCheckable();



        /**
         * 设置菜单项是否可用
         * @param enabled 可用则为true
         */
        void setEnabled(boolean enabled);

        /**
         * Counterpart of setEnabled.
         */
        boolean isEnabled();
    }
}
