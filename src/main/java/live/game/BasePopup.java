/*
 * Shows a single lazily built PopupWindow over an Activity, either centered on the window's decor
 * view or dropped below an anchor view that a ViewProvider supplies. Subclasses supply the content
 * through setContentView or setContentLayout and adjust behaviour through overridable hooks:
 * createLayoutParams sizes the window, onPopupCreated runs just before every show, onOutsideTouch
 * handles touches on the content, and onDismissed runs after the window closes. The window, its
 * listeners and its animation style are fixed on the first show and reused afterwards. The showing
 * flag is set by show and cleared both by dismiss and by the window's dismiss listener.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Wraps one PopupWindow around contentView. setContentView or setContentLayout must run before
 * show.
 */
public abstract class BasePopup {

    public static final int REQUEST_CODE = 3333;
    public Dialog dialog;

    /**
     * Own record of visibility, read by isShown; it can differ from isPopupShowing, which asks the
     * window itself.
     */
    private boolean showing = false;
    /**
     * Read at touch time by onOutsideTouch, so changing it takes effect even after the window
     * exists.
     */
    private boolean dismissOnTouch = true;
    private TextView titleView;
    private TextView buttonView;
    private ViewGroup rootLayout;
    /**
     * Null until setContentView runs; show dereferences it, so showing without content throws a
     * NullPointerException.
     */
    protected View contentView;
    /**
     * Applied only when the window is built on the first show; later changes through setAnimStyle
     * do not affect an existing window.
     */
    private int animStyle;
    private int enterAnim;
    private int exitAnim;
    /**
     * Created on the first show and never reset to null, so later shows reuse the same window and
     * listeners.
     */
    protected PopupWindow popupWindow;

    protected Activity activity;

    public BasePopup(Activity activity) {
        this.activity = activity;
        this.animStyle = R.style.EfectsPopUpAnimation;
        this.enterAnim = R.anim.popup_dialog_enter;
        this.exitAnim = R.anim.popup_dialog_exit;
    }

    /**
     * When set, show anchors the popup below the view it returns instead of centering it.
     */
    private ViewProvider viewProvider;

    public void setViewProvider(ViewProvider provider) {
        this.viewProvider = provider;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    /**
     * Same as show.
     */
    public void showDialog() {
        show();
    }

    /**
     * Same as show.
     */
    public void showMenu() {
        show();
    }

    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Everything in this block runs once; later calls go straight to onPopupCreated and the
        // show call.
        if (popupWindow == null) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                activity.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ViewGroup.LayoutParams params = createLayoutParams();
            // A subclass that returns null from createLayoutParams gets a window that fills the
            // screen in both directions.
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            popupWindow = new PopupWindow(contentView, params.width, params.height);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // A non-null background lets the PopupWindow handle outside touches and the back key
            // on older platform versions; an empty BitmapDrawable draws nothing.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(animStyle);
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Returning false leaves the key event unconsumed, so other handlers still see
                    // it after the popup closes.
                    if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
                        hideKeyboard(contentView);
                        dismiss();
                    }
                    return false;
                }
            });
            // Touches reach this listener only when no child view consumed them, so taps on the
            // empty area of the content count as outside touches; returning true consumes them.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onOutsideTouch();
                    return true;
                }
            });
            // Also fires when the window closes on its own, such as through an outside touch, so
            // showing stays in step even without a dismiss call.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showing = false;
                    onDismissed();
                }
            });
        }
        // Called on every show, not only the first, so subclasses can adjust the reused window
        // each time.
        onPopupCreated(popupWindow);
        if (viewProvider != null) {
            // The provider is asked for its anchor on each show, so it may return a different view
            // every time.
            showAnchored(popupWindow, viewProvider.provideView(), 0, 0);
        } else {
            popupWindow.showAtLocation(decor, Gravity.CENTER, 0, 0);
        }
        showing = true;
    }

    /**
     * From API 24 the height is reset to the space between the anchor's visible bottom edge and
     * the bottom of the display, overriding the height given at creation. For example, a display
     * 1920 pixels tall and an anchor whose visible frame ends at 600 give a popup 1320 pixels
     * tall. Earlier versions keep the existing height.
     */
    public void showAnchored(PopupWindow popup, View anchor, int offx, int offy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            popup.setHeight(height);
            popup.showAsDropDown(anchor, offx, offy);
        } else {
            popup.showAsDropDown(anchor, offx, offy);
        }
    }

    /**
     * Default reaction to a touch on the content's empty area; it dismisses only while
     * dismissOnTouch is true.
     */
    public void onOutsideTouch() {
        if (dismissOnTouch)
            dismiss();
    }

    public void onPopupCreated(PopupWindow popupWindow) {

    }

    public void onShow() {

    }

    public ViewGroup.LayoutParams createLayoutParams() {
        return null;
    }

    public void onDismissed() {

    }

    public void onDetach() {

    }

    public void setContentLayout(int layoutRes) {
        // Inflates without a parent, so the layout params on the root of the resource are not
        // applied.
        View view = View.inflate(activity, layoutRes, null);
        setContentView(view);
    }

    public void setContentView(View view) {
        contentView = view;
        // rootLayout stays null when the content has no view with this id. onViewCreated runs
        // after contentView is set, so subclasses can use findView in it.
        rootLayout = (ViewGroup) findView(R.id.root_layout);
        onViewCreated();
    }

    public void onViewCreated() {
    }

    public View findView(int id) {
        // Only valid after setContentView; before that contentView is null.
        return contentView.findViewById(id);
    }

    /**
     * Changes the host Activity's window flags, not the popup's, and writes them back with
     * setAttributes.
     */
    public void setFullscreen(boolean isFullScreen) {
        if (isFullScreen) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);
        } else {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(params);
        }
    }

    public boolean isPopupShowing() {
        // False before the first show.
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    /**
     * show must have run first, since popupWindow is null until then.
     */
    public void dismiss() {
        popupWindow.dismiss();
        showing = false;
    }

    public void setAnimStyle(int res) {
        animStyle = res;
    }

    public boolean isShown() {
        // Reports the local flag, which becomes true as soon as show returns.
        return showing;
    }

    public void hideKeyboard(View v) {
        // The view only supplies the window token, so any view in the popup's window works.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Supplies the anchor view for dropdown placement; see setViewProvider.
     */
    public interface ViewProvider {
        View provideView();
    }
}
