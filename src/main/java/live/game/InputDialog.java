/*
 * Collects text in a centered popup with a title, a hint, initial text, a character cap and a live
 * "count / max" label. When the popup window is created, it sets the soft input mode, installs a
 * layout listener that scrolls the content so the input container stays above the keyboard, and
 * focuses the field. Either button or an outside touch hides the keyboard and dismisses. The
 * buttons then hand the current text to the callback together with ACTION_CONFIRM or
 * ACTION_CANCEL.
 */
package live.game;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InputDialog extends BasePopup implements View.OnClickListener {

    /**
     * Action codes for InputCallback.onResult: confirm is 0 and cancel is 1.
     */
    public final static int ACTION_CANCEL = 1;
    public final static int ACTION_CONFIRM = 0;

    /**
     * The view that keepInputVisible keeps above the keyboard.
     */
    private RelativeLayout container;

    private InputCallback callback;
    private EditText inputView;
    private TextView countView;

    /**
     * Upper bound shown in the counter and enforced by the LengthFilter.
     */
    private int maxLength;

    public InputDialog(Activity activity, String txt, String hint, final int maxLength, String title, int height, InputCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_input_dialog);
        this.callback = callback;
        setAnimStyle(R.style.CenterAnimStyle);

        inputView = (EditText) findView(R.id.et_edit);
        container = (RelativeLayout) findView(R.id.rl_container);
        TextView head = (TextView) findView(R.id.tv_head);
        countView = (TextView) findView(R.id.tv_count);
        FrameLayout contentView = (FrameLayout) findView(R.id.fl_container);
        // The height argument is applied through LinearLayout params, so this frame's parent must
        // be a LinearLayout or the cast fails.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        params.height = height;
        contentView.setLayoutParams(params);

        inputView.setHint(hint);
        inputView.setText(txt);
        head.setText(title);
        this.maxLength = maxLength;
        // The counter starts from the initial text; for example "abc" with maxLength 20 shows "3 /
        // 20".
        countView.setText(inputView.getText().toString().length() + " / " + maxLength);
        // The LengthFilter rejects typing or pasting beyond maxLength characters.
        inputView.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(maxLength)});

        findView(R.id.btn_cancel).setOnClickListener(this);
        findView(R.id.btn_confirm).setOnClickListener(this);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Later updates count the trimmed text, so "  ab " with maxLength 10 shows "2 /
                // 10".
                String trimmed = s.toString().trim();
                countView.setText(trimmed.length() + " / " + maxLength);
            }
        });
    }

    @Override
    public void onPopupCreated(PopupWindow popup) {
        popup.setSoftInputMode(5);
        // Registers the scroll-adjusting listener each time the popup window is created.
        keepInputVisible(contentView, container);
        // Focus goes to the field so typing can begin without a tap.
        inputView.requestFocus();
    }

    @Override
    public void onOutsideTouch() {
        // The keyboard is hidden before the popup closes.
        hideKeyboard(inputView);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Closes the popup first. The field's text is read afterwards and still holds what was
        // typed, so the callback receives it.
        onOutsideTouch();
        switch (v.getId()) {
            case R.id.btn_cancel:
                callback.onResult(this, ACTION_CANCEL, inputView.getText().toString());
                break;
            case R.id.btn_confirm:
                callback.onResult(this, ACTION_CONFIRM, inputView.getText().toString());
                break;
        }
    }

    public interface InputCallback {
        void onResult(InputDialog dialog, int action, String input);
    }


    /**
     * 拉起输入法遮挡
     *
     * @param root 最外层布局，需要调整的布局
     * @param need 需要保持可见的布局
     */
    public void keepInputVisible(final View root, final View need) {
        // Runs on every global layout pass of root and recomputes the offset each time.
        root.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Worked example: a root view 2000 px tall with a visible frame ending at
                        // r.bottom 1200 has 800 px hidden. Since 800 exceeds 2000 / 4 = 500, the
                        // keyboard counts as shown.
                        Rect r = new Rect();
                        //获取root在窗体的可视区域
                        root.getWindowVisibleDisplayFrame(r);
                        //获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                        int rootInvisibleHeight = root.getRootView().getHeight() - r.bottom;
                        //若不可视区域高度大于root高度的1/4,说明键盘弹起了
                        if (rootInvisibleHeight > root.getRootView().getHeight() / 4) {
                            //获取need在窗体中的位置
                            int[] location = new int[2];
                            need.getLocationInWindow(location);
                            //计算root滚动高度，使need底部与键盘顶部对齐
                            int scrollHeight = (location[1] + need.getHeight()) + DensityUtils.getNavigationBarHeight(activity) - r.bottom;
                            // Example: need at y 900 and 400 px tall, a navigation bar of 100 px
                            // and r.bottom 1200 give 900 + 400 + 100 - 1200 = 200, so root scrolls
                            // up 200 px.
                            root.scrollTo(0, scrollHeight);
                        } else {
                            //键盘收起
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }


    @Override
    public void onDismissed() {
        // The keyboard is hidden on every dismissal path, including ones that bypass
        // onOutsideTouch.
        hideKeyboard(inputView);
    }
}
