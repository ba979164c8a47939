/*
 * Shows a MenuBuilder's items as a drop-down list popup anchored to a view and acts as that menu's
 * presenter. show() builds the popup: it measures the content width, may add a title header and
 * hooks the anchor's layout and attach events. Those hooks re-show the popup as the anchor moves
 * or dismiss it when the anchor is gone, and they are removed on detach or dismissal. onDismiss
 * closes the menu and notifies the dismiss listener, while choosing a submenu hands the callback
 * and dismiss listener to a new SubMenuPopup at the same offsets.
 */
package live.game;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

final class StandardMenuPopup extends BaseMenuPopup implements android.view.View.OnKeyListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, MenuPresenter {
    private static final int POPUP_ITEM_LAYOUT;
    /**
     * The list popup that is actually displayed; this class configures it and forwards calls to
     * it.
     */
    final MenuListPopup popup;
    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * anchorView is the anchor captured at show time and is what the listeners and onDismiss use.
     * anchor is the current setting, read on the next show and for submenu offsets.
     */
    View anchorView;
    /**
     * The observer holding the layout listener. Null means the listener is not registered, which
     * showPopup uses to add it only once.
     */
    ViewTreeObserver treeObserver;
    private PopupWindow.OnDismissListener dismissListener;
    private final android.view.View.OnAttachStateChangeListener attachStateListener;
    private final Context context;
    private final MenuBuilder menuBuilder;
    private final boolean overflowMode;
    private final int popupStyleAttr;
    private final int popupStyleRes;
    private final int contentWidth;
    private final MenuAdapter menuAdapter;
    private int dropDownGravity;
    private boolean forceShowIcons;
    private MenuPresenter.Callback callback;
    private View anchor;
    /**
     * Set when the popup reports a dismissal and never cleared here. It makes isShowing false and
     * makes any later show() throw.
     */
    private boolean dismissed;
    /**
     * menuMeasured and popupWidth cache the measured width until updateMenuView marks the menu as
     * changed.
     */
    private boolean menuMeasured;
    private int popupWidth;

    static {
        POPUP_ITEM_LAYOUT = R.layout.abc_popup_menu_item_layout;
    }

    public StandardMenuPopup(Context context, MenuBuilder menuBuilder, View anchor, int popupStyleAttr, int popupStyleRes, boolean overflowMode) {
        this.dropDownGravity = 0;
        // While showing and not modal, each global layout re-shows the popup to follow the anchor,
        // or dismisses it once the anchor is null or not shown.
        this.globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (StandardMenuPopup.this.isShowing() && !StandardMenuPopup.this.popup.isModal()) {
                    View anchor = StandardMenuPopup.this.anchorView;
                    if (anchor != null && anchor.isShown()) {
                        StandardMenuPopup.this.popup.show();
                    } else {
                        StandardMenuPopup.this.dismiss();
                    }
                }

            }
        };
        this.attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A dead observer cannot unregister, so a fresh one is taken from the detaching
                // view before the layout listener is removed; this listener then removes itself.
                if (StandardMenuPopup.this.treeObserver != null) {
                    if (!StandardMenuPopup.this.treeObserver.isAlive()) {
                        StandardMenuPopup.this.treeObserver = v.getViewTreeObserver();
                    }

                    StandardMenuPopup.this.treeObserver.removeGlobalOnLayoutListener(StandardMenuPopup.this.globalLayoutListener);
                }

                v.removeOnAttachStateChangeListener(this);
            }
        };
        this.context = context;
        this.menuBuilder = menuBuilder;
        this.overflowMode = overflowMode;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.menuAdapter = new MenuAdapter(menuBuilder, inflater, this.overflowMode, POPUP_ITEM_LAYOUT);
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
        Resources res = context.getResources();
        // contentWidth, passed to the measurement, is the larger of half the screen width and the
        // preference dialog width dimension: a 1080-pixel screen with a 600-pixel dimension gives
        // max(540, 600) = 600.
        this.contentWidth = Math.max(res.getDisplayMetrics().widthPixels / 2, res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
        this.anchor = anchor;
        this.popup = new MenuListPopup(this.context, null, popupStyleAttr, popupStyleRes);
        menuBuilder.addMenuPresenter(this, context);
    }

    @Override
    public void setForceShowIcon(boolean forceShow) {
        this.menuAdapter.setForceShowIcon(forceShow);
    }

    @Override
    public void setDropDownGravity(int gravity) {
        this.dropDownGravity = gravity;
    }

    /**
     * Returns true if the popup is already showing or is shown now. Returns false when the popup
     * was dismissed before or no anchor is set, which show() turns into an exception.
     */
    private boolean showPopup() {
        if (this.isShowing()) {
            return true;
        } else if (!this.dismissed && this.anchor != null) {
            this.anchorView = this.anchor;
            this.popup.setOnDismissListener(this);
            this.popup.setOnItemClickListener(this);
            this.popup.setModal(true);
            View anchorView = this.anchorView;
            boolean addGlobalListener = this.treeObserver == null;//第一次
            this.treeObserver = anchorView.getViewTreeObserver();
            if (addGlobalListener) {
                this.treeObserver.addOnGlobalLayoutListener(this.globalLayoutListener);
            }
            // The attach listener is added on every show; it removes itself on detach and is
            // removed again in onDismiss.
            anchorView.addOnAttachStateChangeListener(this.attachStateListener);
            this.popup.setAnchorView(anchorView);
            this.popup.setDropDownGravity(this.dropDownGravity);
            // 内容宽度只测量一次，菜单更新后重新测量
            if (!this.menuMeasured) {
                this.popupWidth = measureContentWidth(this.menuAdapter, null, this.context, this.contentWidth);
                this.menuMeasured = true;
            }

            this.popup.setContentWidth(this.popupWidth);
            this.popup.setInputMethodMode(2);
            this.popup.setEpicenterBounds(this.getEpicenterBounds());
            // The first show comes before getListView(), whose result is used without a null
            // check. The second show, after setAdapter, displays the menu items.
            this.popup.show();
            ListView listView = this.popup.getListView();
            listView.setOnKeyListener(this);//绑定到listview，调用onkey
            // The header title is added only when forceShowIcons is true and the menu has a header
            // title. It is disabled and not selectable, so it cannot be clicked like an item.
            if (this.forceShowIcons && this.menuBuilder.getHeaderTitle() != null) {
                FrameLayout titleItemView = (FrameLayout)LayoutInflater.from(this.context).inflate(R.layout.abc_popup_menu_header_item_layout, listView, false);
                TextView textView = (TextView)titleItemView.findViewById(android.R.id.title);
                if (textView != null) {
                    textView.setText(this.menuBuilder.getHeaderTitle());
                }

                titleItemView.setEnabled(false);
                listView.addHeaderView(titleItemView, null, false);
            }

            this.popup.setAdapter(this.menuAdapter);
            this.popup.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void show() {
        if (!this.showPopup()) {
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
        }
    }

    @Override
    public void dismiss() {
        // Dismissing only while showing avoids a second dismissal. The popup's dismissal reaches
        // onDismiss through the listener that showPopup set.
        if (this.isShowing()) {
            this.popup.dismiss();
        }

    }

    @Override
    public boolean isShowing() {
        return !this.dismissed && this.popup.isShowing();
    }

    @Override
    public void onDismiss() {
        // Steps run in order: mark dismissed, close the menu, remove the layout listener (taking a
        // fresh observer from anchorView if the old one is dead), clear treeObserver, drop the
        // attach listener, then notify the outside listener. anchorView is non-null here because
        // only showPopup makes this class the popup's dismiss listener, and it assigns anchorView
        // first.
        this.dismissed = true;
        this.menuBuilder.close();
        if (this.treeObserver != null) {
            if (!this.treeObserver.isAlive()) {
                this.treeObserver = this.anchorView.getViewTreeObserver();
            }

            this.treeObserver.removeGlobalOnLayoutListener(this.globalLayoutListener);
            this.treeObserver = null;
        }

        this.anchorView.removeOnAttachStateChangeListener(this.attachStateListener);
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }

    }

    @Override
    public void updateMenuView(boolean cleared) {
        // Forces the next showPopup to remeasure; a popup that is already showing keeps its width.
        this.menuMeasured = false;
        if (this.menuAdapter != null) {
            this.menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setCallback(MenuPresenter.Callback cb) {
        this.callback = cb;
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        // A submenu without visible items is not opened, and false is returned.
        if (subMenu.hasVisibleItems()) {

            SubMenuPopup subPopup = new SubMenuPopup(this.context, subMenu, this.anchorView, this.overflowMode, this.popupStyleAttr, this.popupStyleRes);
            subPopup.setCallback(this.callback);
            subPopup.setParentMenuItem(BaseMenuPopup.findParentMenuItem(subMenu));
            // The dismiss listener moves to the submenu and is cleared here, so closing this menu
            // does not report a dismissal to it.
            subPopup.setOnDismissListener(this.dismissListener);
            this.dismissListener = null;
            this.menuBuilder.close(false);
            int horizontalOffset = this.popup.getHorizontalOffset();
            int verticalOffset = this.popup.getVerticalOffset();
            // When the resolved drop-down gravity's bits under mask 7 equal 5, the submenu's x
            // offset is moved by the anchor's width: offset 0 with a 200-pixel anchor gives 200.
            if ((Gravity.getAbsoluteGravity(this.dropDownGravity, ViewCompat.getLayoutDirection(this.anchor)) & 7) == 5) {
                horizontalOffset += this.anchor.getWidth();
            }

            // The callback hears about the submenu only when it was actually shown.
            if (subPopup.tryShow(horizontalOffset, verticalOffset)) {
                if (this.callback != null) {
                    this.callback.onOpenSubMenu(subMenu);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Close events for any other menu are ignored.
        if (menu != this.menuBuilder) {
            return;
        }

        this.dismiss();
        if (this.callback != null) {
            this.callback.onCloseMenu(menu, allMenusAreClosing);
        }

    }

    @Override
    public boolean flagActionItems() {
        return false;
    }

    @Override
    public Parcelable onSaveState() {
        return null;
    }

    @Override
    public void onRestoreState(Parcelable state) {
    }

    @Override
    public void addMenu(MenuBuilder menu) {
    }

    @Override
    public void setAnchorView(View anchor) {
        // Takes effect on the next show and on submenu offsets; a popup that is already showing is
        // not moved.
        this.anchor = anchor;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A key-up event (action 1) with key code 82 dismisses the popup and consumes the event;
        // any other key falls through to the list.
        if (event.getAction() == 1 && keyCode == 82) {
            this.dismiss();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public ListView getListView() {
        return this.popup.getListView();
    }

    @Override
    public void setHorizontalOffset(int x) {
        this.popup.setHorizontalOffset(x);
    }

    @Override
    public void setVerticalOffset(int y) {
        this.popup.setVerticalOffset(y);
    }

    @Override
    public void setShowTitle(boolean showTitle) {
        this.forceShowIcons = showTitle;
    }
}
