/*
 * Shows a reply box in a popup, with a text field, a counter of the trimmed length and a send
 * button. Pressing send closes the popup, then hands the trimmed non-empty text to the
 * ReplyListener or shows a toast when it is empty. While the popup shows, a layout listener
 * scrolls the content so the anchor area sits above the soft keyboard, and the keyboard is hidden
 * whenever the popup closes.
 */
package live.game;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ReplyPopup extends BasePopup implements View.OnClickListener {

    private EditText inputView;
    private RelativeLayout anchorLayout;
    private ReplyListener listener;
    private TextView countView;

    public interface ReplyListener {
        void onReply(ReplyPopup popup, String content);
    }

    public ReplyPopup(Activity activity, ReplyListener listener) {
        super(activity);
        // Must run before the findView calls below, since findView searches the view set here.
        setContentLayout(R.layout.popup_content_style);
        this.listener = listener;
        // Set before the first show, so the window is built with this animation.
        setAnimStyle(R.style.PopupReplyAnimation);
        inputView = (EditText) findView(R.id.editText);
        countView = (TextView) findView(R.id.vod_reply_count);
        anchorLayout = (RelativeLayout) findView(R.id.anchor_layout);
        findView(R.id.reply_button).setOnClickListener(this);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString().trim();
                // Counts the trimmed text, so typing two spaces, hi and a space shows 2 / 300.
                countView.setText(content.length() + " / 300");
            }
        });
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
    }

    @Override
    public void onPopupCreated(PopupWindow popupWindow) {
        // Asks for the soft keyboard to be visible whenever the popup window has focus.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        keepInputVisible(contentView, anchorLayout);
        // Focusing the field makes it the keyboard's target as soon as the popup appears.
        inputView.requestFocus();
    }

    /**
     * Ignores dismissOnTouch: any touch on the empty content area hides the keyboard and closes
     * the popup.
     */
    @Override
    public void onOutsideTouch() {
        hideKeyboard(inputView);
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // Any click closes the popup first; the reply is then built from the text still in the
        // field.
        onOutsideTouch();
        if (view.getId() == R.id.reply_button) {
            String content = inputView.getText().toString().trim();
            TextFormatter formatter = new TextFormatter(content);
            // The text checked and sent is the result of this replacement on the trimmed input,
            // with the pattern matching runs of three or more whitespace characters.
            content = formatter.replaceMatches("\\s{3,}", "\r\n");
            if (!TextUtils.isEmpty(content)) {
                listener.onReply(this, content);
            } else {
                Toast.makeText(activity, "回复内容不能为空", Toast.LENGTH_SHORT).show();
            }
            // Cleared whether or not anything was sent, so an empty attempt also starts fresh.
            inputView.setText("");
        }
    }

    public void keepInputVisible(View contentView, View anchorView) {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                int keypadHeight = contentView.getRootView().getHeight() - r.bottom;
                // The keyboard counts as open when more than a quarter of the root view lies below
                // the visible frame. With a root 1920 pixels high and a visible bottom of 1100,
                // the hidden part is 820, above 480, so the content scrolls.
                if (keypadHeight > screenHeight / 4) {
                    int[] pos = new int[2];
                    anchorView.getLocationInWindow(pos);
                    // Distance by which the anchor's bottom edge, shifted by the status bar
                    // height, lies below the visible bottom; for an anchor at 1700 with height
                    // 120, a status bar of 60 and a visible bottom of 1100, the content scrolls up
                    // by 780.
                    int offset = pos[1] + anchorView.getHeight() + DensityUtils.getStatusBarHeight(activity) - r.bottom;
                    contentView.scrollTo(0, offset);
                } else {
                    // Once the keyboard closes, the content returns to its unscrolled position.
                    contentView.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Runs through the window's dismiss listener, so the keyboard is also hidden when the window
     * closes without a click.
     */
    @Override
    public void onDismissed() {
        hideKeyboard(inputView);
    }
}
