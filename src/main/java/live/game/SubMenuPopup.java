package live.game;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Opens a submenu in its own dropdown (a StandardMenuPopup) at the anchor of the menu it came
 * from.
 */
public class SubMenuPopup {

    private final Context context;
    private final SubMenuBuilder menu;
    private final View anchor;
    private final boolean overflowOnly;
    private final int popupStyleAttr;
    private final int popupStyleRes;
    private MenuPresenter.Callback callback;
    private boolean forceShowIcon;
    private PopupWindow.OnDismissListener dismissListener;
    private StandardMenuPopup popup;

    public SubMenuPopup(Context context, SubMenuBuilder menu, View anchor, boolean overflowOnly,
                        int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchor = anchor;
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    /**
     * Whether the rows keep room for icons.
     */
    public void setParentMenuItem(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Shows the submenu at the given offsets from the anchor; false when there is no anchor.
     */
    public boolean tryShow(int x, int y) {
        if (anchor == null) {
            return false;
        }
        popup = new StandardMenuPopup(context, menu, anchor, popupStyleAttr, popupStyleRes, overflowOnly);
        popup.setCallback(callback);
        popup.setForceShowIcon(forceShowIcon);
        popup.setOnDismissListener(dismissListener);
        popup.setHorizontalOffset(x);
        popup.setVerticalOffset(y);
        popup.show();
        return true;
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
