/*
 * Holds the views of a page's title bar and state panel: bindTitleBar and bindStateView look them
 * up inside a given root, and the other methods then change their visibility, text, alpha and
 * color. Clicks on these views go to the ViewClickListener, to the download manager screen, or,
 * for a tagged state action, to CallbackDispatcher. Binding must come first, since the show, alpha
 * and translation methods use the stored views without null checks, apart from badgeText and
 * overlay. titleFlags and backgroundColor are shared state read later by setBadgeCount and the
 * alpha methods.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;

public class PageViewHelper {
    public Context context;
    //view
    public RelativeLayout backLayout;
    public ImageView iconFront;

    public ImageView leftButton;
    private ImageView closeIcon;
    public ImageView rightButton;
    public ImageView rightIcon;
    private ImageView helpIcon;

    public RelativeLayout downloadEntry;
    public TextView badgeText;

    public ImageView iconBack;

    public RelativeLayout titleLayout;
    public RelativeLayout searchLayout;

    public FrameLayout contentFrame;
    public LinearLayout searchBar;
    public LinearLayout searchContainer;

    public TextView titleText;
    public TextView subtitleText;
    public TextView bannerText;
    public EditText searchInput;
    public ImageView clearButton;

    public View overlay;
    public View headerBackground;
    public View contentView;

    public View placeholderView;
    public View stateView;

    public ImageView stateImage;
    public TextView stateText;
    public TextView stateAction;


    /**
     * Holds the flags from the first bindTitleBar call only; setBadgeCount shows the badge only
     * when these contain the 0x10 bit.
     */
    private int titleFlags;

    //listener
    public ViewClickListener listener;
    /**
     * Attached to the download entry; it checks the id, so only a view with id download_entry
     * opens DownloadManagerActivity.
     */
    public View.OnClickListener downloadClickListener;


    public PageViewHelper(Context context) {
        this(context, null);
    }

    public PageViewHelper(Context context, ViewClickListener listener) {
        this.context = context;
        this.listener = listener;

        this.downloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.download_entry:
                        PageViewHelper.this.context.startActivity(new Intent(PageViewHelper.this.context, DownloadManagerActivity.class));
                        break;
                }
            }
        };
    }

    /**
     * Views are looked up and click listeners attached only on the first call. Later calls reuse
     * them and only reapply the flags and texts. The TextWatcher on searchInput is also added
     * only on the first call.
     */
    public void bindTitleBar(View view, String title, String searchKeyword, String subTitle, int flags) {
        // firstBind is captured before the lookups below set titleLayout, so the TextWatcher
        // further down is added only once.
        final boolean firstBind = titleLayout == null;
        if (titleLayout == null) {
            titleFlags = flags;
            titleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
            headerBackground = view.findViewById(R.id.header_background);
            titleText = (TextView) view.findViewById(R.id.title_text);
            subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
            leftButton = (ImageView) view.findViewById(R.id.button_left);
            rightIcon = (ImageView) view.findViewById(R.id.iv_right_button);
            backLayout = (RelativeLayout) view.findViewById(R.id.back);
            downloadEntry = (RelativeLayout) view.findViewById(R.id.download_entry);
            iconFront = (ImageView) view.findViewById(R.id.icon_front);
            iconBack = (ImageView) view.findViewById(R.id.icon_back);
            badgeText = (TextView) view.findViewById(R.id.badge_text);
            rightButton = (ImageView) view.findViewById(R.id.button_right);

            contentFrame = (FrameLayout) view.findViewById(R.id.content_frame);
            searchBar = (LinearLayout) view.findViewById(R.id.search_bar);
            bannerText = (TextView) view.findViewById(R.id.banner_text);

            searchInput = (EditText) view.findViewById(R.id.et_search);
            searchContainer = (LinearLayout) view.findViewById(R.id.search_container);
            clearButton = (ImageView) view.findViewById(R.id.clear_text);
            searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
            closeIcon = (ImageView) view.findViewById(R.id.icon_close);
            helpIcon = (ImageView) view.findViewById(R.id.icon_help);

            overlay = (View) view.findViewById(R.id.title_overlay);

            // The listener receives these six views' clicks by view; BaseFragment acts only on
            // R.id.back among them.
            downloadEntry.setOnClickListener(downloadClickListener);
            bindBackListener(subtitleText);
            bindBackListener(rightButton);
            bindBackListener(searchBar);
            bindBackListener(backLayout);
            bindBackListener(clearButton);
            bindBackListener(searchLayout);

        }
        // Flags 0 leaves every visibility as it is. Bits: 0x01 left button and right icon, 0x04
        // search container instead of title, 0x08 right button, 0x10 download entry, 0x20 search
        // bar mode, 0x40 subtitle, 0x80 search layout. Example 0x19 = 0x01|0x08|0x10: left button,
        // right icon, right button and download entry visible, title shown, subtitle, search views
        // and badge hidden.
        if (flags != 0) {
            //left button
            leftButton.setVisibility((flags & 0x01) == 1 ? View.VISIBLE : View.GONE);
            rightIcon.setVisibility((flags & 0x01) == 1 ? View.VISIBLE : View.GONE);

            // With 0x20 the search bar replaces both the title and the search container,
            // contentFrame shows, and searchKeyword becomes the banner text; bits 0x04 and 0x40
            // are not read in this branch.
            if ((flags & 0x20) == 32) {
                searchContainer.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                contentFrame.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                bannerText.setText(searchKeyword);
            } else {
                searchBar.setVisibility(View.GONE);
                searchContainer.setVisibility((flags & 0x04) == 4 ? View.VISIBLE : View.GONE);
                titleText.setVisibility((flags & 0x04) == 4 ? View.GONE : View.VISIBLE);
                subtitleText.setVisibility((flags & 0x40) == 64 ? View.VISIBLE : View.GONE);
                contentFrame.setVisibility((flags & 0x04) == 4 ? View.VISIBLE : View.GONE);
            }
            searchLayout.setVisibility((flags & 0x80) == 128 ? View.VISIBLE : View.GONE);
            rightButton.setVisibility((flags & 0x08) == 8 ? View.VISIBLE : View.GONE);
            downloadEntry.setVisibility((flags & 0x10) == 16 ? View.VISIBLE : View.GONE);
            // The badge is hidden here on every flagged bind; setBadgeCount shows it again once a
            // positive count arrives.
            badgeText.setVisibility(View.GONE);
        }
        if (firstBind) searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is empty after trimming hides the clear button; any other text shows
                // it.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // Texts are applied on every call, even when flags is 0.
        titleText.setText(title);
        subtitleText.setText(subTitle);


    }


    public void bindTitleBar(BaseActivity activity, String title, String searchKeyword, String subTitle, int flags) {
        // Binds against the activity's android.R.id.content view, so the title bar views must sit
        // inside the activity's content layout.
        View view = activity.findViewById(android.R.id.content);
        bindTitleBar(view, title, searchKeyword, subTitle, flags);
    }


    /**
     * Color that the alpha methods combine with a new alpha byte; starts as white and changes only
     * through setBackgroundColor.
     */
    private int backgroundColor = Color.WHITE;


    /**
     * Does nothing when root has no R.id.state_view; the state, placeholder and translation
     * methods need these views to have been found here.
     */
    public void bindStateView(View root) {
        stateView = root.findViewById(R.id.state_view);
        if (stateView != null) {
            placeholderView = stateView.findViewById(R.id.placeholder_view);
            contentView = stateView.findViewById(R.id.content_view);
            stateImage = (ImageView) stateView.findViewById(R.id.img_state);
            stateText = (TextView) stateView.findViewById(R.id.state_text);
            stateAction = (TextView) stateView.findViewById(R.id.state_action);
            stateAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set by showStateWithAction selects the path: empty or null goes to
                    // the listener (onRetry in BaseFragment), non-empty is passed as the key to
                    // CallbackDispatcher.invokeCallbacksOnThread with true.
                    String tag = (String) v.getTag();
                    if (TextUtils.isEmpty(tag)) {
                        if (listener != null)
                            listener.onViewClickListener(v);
                    } else {

                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(tag, true);
                    }
                }
            });
        }


    }

    private void bindBackListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onViewClickListener(v);
            }
        });


    }


    public void bindStateView(BaseActivity activity) {
        View root = activity.findViewById(android.R.id.content);
        bindStateView(root);
    }

    public void applyHeaderOffset(BaseActivity activity, boolean isTransparent) {

        View root = activity.findViewById(android.R.id.content);

        applyStatusBarOffset(root, activity, isTransparent);


    }

    /**
     * Watches root's layout passes. While root's top edge sits at screen y 0, headerBackground is
     * sized to the status bar height and shown when isTransparent is true, or hidden when false.
     * Once root is placed lower, the header is hidden and the listener is removed on the next
     * pass; the eighth pass removes it in any case. Example: y 0 for three passes then 72 gives
     * three resizes, a hide on pass four and removal on pass five.
     */
    public void applyStatusBarOffset(final View root, final Context context, final boolean isTransparent) {
        final int statusBarHeight = DensityUtils.getStatusBarHeight(context);
        final int[] location = new int[2];

        // Looked up again from root rather than taken from the field set by bindTitleBar, so this
        // works without a title bar bind; it may be null, which both branches below allow.
        final View headerBackground = root.findViewById(R.id.header_background);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean continueCard = true;
            int count = 0;

            @Override
            public void onGlobalLayout() {
                count++;
                root.getLocationOnScreen(location);

                LogUtils.debug("fragment:loacl:" + this + "____" + location[1]);
                if (!continueCard || count >= 8) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    if (location[1] == 0) {
                        setHeightAndVisible(headerBackground, statusBarHeight, isTransparent);
                    } else {
                        if (headerBackground != null) {
                            headerBackground.setVisibility(View.GONE);
                        }
                        continueCard = false;
                    }
                }
            }
        });
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }


    /**
     * Needs bindTitleBar first. true makes the bar background fully transparent and shows the
     * front, left and close icons while hiding the back, right and help icons, the title, header
     * background and overlay; false reverses every alpha and restores backgroundColor.
     */
    public void setTransparentMode(boolean showTransparent) {
        titleLayout.setBackgroundColor(showTransparent ? Color.parseColor("#00ffffff") : backgroundColor);
        headerBackground.setAlpha(showTransparent ? 0.0f : 1.0f);
        iconFront.setAlpha(showTransparent ? 1.0f : 0.0f);
        iconBack.setAlpha(showTransparent ? 0.0f : 1.0f);
        leftButton.setAlpha(showTransparent ? 1.0f : 0.0f);
        rightIcon.setAlpha(showTransparent ? 0.0f : 1.0f);

        closeIcon.setAlpha(showTransparent ? 1.0f : 0.0f);
        helpIcon.setAlpha(showTransparent ? 0.0f : 1.0f);

        titleText.setAlpha(showTransparent ? 0.0f : 1.0f);
        if (overlay != null) {
            overlay.setAlpha(showTransparent ? 0.0f : 1.0f);
        }


    }

    /**
     * alpha is expected in 0..1, from the transparent look (0) to the opaque one (1). Its byte
     * replaces the top byte of backgroundColor: for white and alpha 0.5, (int) 127.5 = 127 gives
     * 0x7FFFFFFF.
     */
    public void setScrollAlpha(float alpha) {

        int colorValueWithoutAlpha = backgroundColor & 0x00ffffff;
        int alphaValue = (int) (alpha * 255);
        int colorWithAlpha = colorValueWithoutAlpha | alphaValue << 24;
        LogUtils.debug("一:" + Integer.toHexString(colorWithAlpha));
        LogUtils.debug("一:" + Integer.toHexString(alphaValue));
        titleLayout.setBackgroundColor(colorWithAlpha);
        // Each pair cross-fades: front, left and close icons fade out while back, right and help
        // icons fade in.
        iconFront.setAlpha(1 - alpha);
        iconBack.setAlpha(alpha);
        leftButton.setAlpha(1 - alpha);
        rightIcon.setAlpha(alpha);

        closeIcon.setAlpha(1 - alpha);
        helpIcon.setAlpha(alpha);


        titleText.setAlpha(alpha);
        // Header background and overlay stay hidden until alpha exceeds 0.9, then take that alpha
        // directly, e.g. 0.95.
        headerBackground.setAlpha(alpha > 0.9f ? alpha : 0.0f);
        if (overlay != null) {
            overlay.setAlpha(alpha > 0.9f ? alpha : 0.0f);
        }
    }

    /**
     * Same color blend as setScrollAlpha, but icons, title and header background are left
     * untouched; only the bar color and overlay follow alpha.
     */
    public void setOverlayAlpha(float alpha) {

        int colorValueWithoutAlpha = backgroundColor & 0x00ffffff;
        int alphaValue = (int) (alpha * 255);
        int colorWithAlpha = colorValueWithoutAlpha | alphaValue << 24;
        LogUtils.debug("一:" + Integer.toHexString(colorWithAlpha));
        LogUtils.debug("一:" + Integer.toHexString(alphaValue));
        titleLayout.setBackgroundColor(colorWithAlpha);
        if (overlay != null) {
            overlay.setAlpha(alpha);
        }
    }


    public void setTransparentOverlay(boolean showTransparent) {
        titleLayout.setBackgroundColor(showTransparent ? Color.parseColor("#00ffffff") : backgroundColor);
        if (overlay != null) {
            overlay.setAlpha(showTransparent ? 0.0f : 1.0f);
        }


    }

    /**
     * visible false hides the view without resizing it; a null view is ignored in both branches.
     */
    private void setHeightAndVisible(View view, int height, boolean visible) {
        if (visible) {
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();

                lp.height = height;
                view.setLayoutParams(lp);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }


    public void showError(String msg) {
        // A null tag sends the action's clicks to the listener rather than to CallbackDispatcher.
        showStateWithAction(R.mipmap.ic_state_error, msg, true, "点击刷新", null);
    }

    /**
     * Keeps the action's text and tag from any earlier showStateWithAction call, so a click still
     * follows the last tag set.
     */
    public void showState(int imgResId, String msg, boolean actionVisible) {
        stateImage.setImageResource(imgResId);
        stateText.setText(msg);
        stateAction.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
        showContent(true);

    }

    public void showStateWithAction(int imgResId, String msg, boolean actionVisible, String actionText, String tag) {
        stateImage.setImageResource(imgResId);
        stateText.setText(msg);
        stateAction.setText(actionText);
        stateAction.setTag(tag);
        stateAction.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
        showContent(true);

    }

    /**
     * Shows or hides the state panel together with its content view; the placeholder is hidden
     * either way.
     */
    public void showContent(boolean visible) {
        stateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        placeholderView.setVisibility(View.GONE);
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirror of showContent: the placeholder follows visible and the content view is always
     * hidden.
     */
    public void showPlaceholder(boolean visible) {
        stateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.setVisibility(View.GONE);
        placeholderView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBadgeCount(int count) {
        if (badgeText != null) {
            if (count > 0) {
                // Counts of 10 or more read "9+", e.g. 12 gives "9+" and 9 gives "9"; zero or a
                // negative count hides the badge.
                badgeText.setText(count >= 10 ? "9+" : (count + ""));
                if ((titleFlags & 0x10) == 16) {
                    badgeText.setVisibility(View.VISIBLE);
                }
            } else {
                badgeText.setVisibility(View.GONE);
            }
        }
    }

    public boolean isLoggedIn() {
        // Logged in means a "UserInfo" entry exists in DataCache; its contents are not checked.
        return DataCache.getInstance().get("UserInfo") != null;
    }

    public void setTranslationY(int offSet) {

        contentView.setTranslationY(offSet);
    }


    public void reset() {
    }


    public interface ViewClickListener {
        void onViewClickListener(View view);
    }
}
