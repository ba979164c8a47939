/*
 * Builds loading, two-button and password dialogs by inflating layouts and finding views whose ids
 * ResourceUtils looks up by name at run time. Each layout must therefore contain the expected ids;
 * otherwise findViewById returns null and the next call on that view fails. Button clicks reach
 * callers through a DialogInterface.OnClickListener or a PasswordConfirmListener, with BUTTON_OK
 * or BUTTON_CANCEL as the which value. None of the methods shows a dialog; callers call show()
 * themselves.
 */
package live.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogUtils2 {


    /**
     * 密码对话框按钮点击回调
     */
    public interface PasswordConfirmListener {
        /**
         * which is BUTTON_OK or BUTTON_CANCEL; the EditText is passed so the callback can read the
         * entered digits.
         */
        void onConfirm(EditText editText, int which);
    }


    /**
     * These values, 0 and 1, are what listeners receive as which; they differ from
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, so callers must compare against these
     * constants.
     */
    public static final int BUTTON_OK = 0;

    public static final int BUTTON_CANCEL = 1;


    public static Dialog createLoadingDialogById(final Context context, final int stringId) {
        // Resolves the string resource and delegates; an unknown id makes getString throw.
        return createLoadingDialog(context, context.getString(stringId));
    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(final Context context, String msg) {
        ContextThemeWrapper lContext = new ContextThemeWrapper(context, 0);

        LayoutInflater inflater = LayoutInflater.from(lContext);
        View v = inflater.inflate(ResourceUtils.getLayoutId(context, "eyo_loading_dialog"), null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(ResourceUtils.getIdResId(context, "dialog_view"));// 加载布局
        TextView tv = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "tipTextView"));// 提示文字
        // An empty or null message hides the text view, so only the animated image shows.
        if (TextUtils.isEmpty(msg)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(msg);// 设置加载信息
        }

        Dialog loadingDialog = new Dialog(lContext, ResourceUtils.getStyleId(context, "eyo_loading_dialog"));// 创建自定义样式dialog

        ImageView loadingImage = (ImageView) v.findViewById(ResourceUtils.getIdResId(context, "img"));// 是个image
        Animation loadingAnimation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context, "eyo_loading_animation"));
        // The animation starts before the dialog is shown; startLoadingAnimation can restart it
        // later on the same dialog.
        loadingImage.startAnimation(loadingAnimation);


        // Not cancelable, so back does not close it; the caller must dismiss it when the work
        // finishes.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // The view with id dialog_view, found inside the inflated tree, becomes the content; the
        // cast above requires it to be a LinearLayout.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        return loadingDialog;

    }

    public static void startLoadingAnimation(Dialog dialog, Context context) {
        // Searches the dialog's own content, so the dialog must come from createLoadingDialog or
        // otherwise contain a view with id img; if it does not, loadingImage is null and
        // startAnimation throws.
        ImageView loadingImage = (ImageView) dialog.findViewById(ResourceUtils.getIdResId(context, "img"));// 是个image
        Animation loadingAnimation = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context, "eyo_loading_animation"));
        loadingImage.startAnimation(loadingAnimation);
    }


    /**
     * 两个按钮的选择对话框
     */
    public static Dialog createCustomDialog(final Context context, CharSequence tip, String cancelString, String okString, final DialogInterface.OnClickListener listener) {
        // Same as createConfirmDialog: both use the same layout with an empty detail line.
        return createTwoButtonDialog(context, "eyo_custom_dialog", tip, "", cancelString, okString, listener);
    }

    /**
     * 一个确定和一个取消按钮的对话框。
     *
     * @param context      上下文
     * @param tip          题目,可空,如果空,则不显示
     * @param cancelString 取消上的文字
     * @param okString     OK上的文字
     * @param listener     监听器
     * @return 对话框
     */
    public static Dialog createConfirmDialog(final Context context, CharSequence tip, String cancelString, String okString, DialogInterface.OnClickListener listener) {
        return createTwoButtonDialog(context, "eyo_custom_dialog", tip, "", cancelString, okString, listener);
    }

    /**
     * 界面创建两个按钮的dialog
     *
     * @param context      上下文
     * @param layoutId     界面
     * @param tip          题目
     * @param cancelString 取消
     * @param okString     OK
     * @param listener     监听器
     * @return 对话框
     */
    public static Dialog createTwoButtonDialog(final Context context, String layoutId, CharSequence tip, String detail, String cancelString, String okString, final DialogInterface.OnClickListener listener) {

        ContextThemeWrapper lContext = new ContextThemeWrapper(context, 0);
        LayoutInflater inflater = LayoutInflater.from(lContext);
        // The layout named by layoutId must hold the title, detail, cancel and OK ids looked up
        // below.
        View v = inflater.inflate(ResourceUtils.getLayoutId(context, layoutId), null);// 得到加载view

        TextView tipTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "eyo_tiptitle"));
        // An empty or null tip hides the title row instead of showing a blank line.
        if (!TextUtils.isEmpty(tip)) {
            tipTextView.setText(tip);
            tipTextView.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setVisibility(View.GONE);
        }

        TextView detailTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "eyo_tipTextView"));
        // Unlike the title, the detail view is not hidden when the text is empty.
        detailTextView.setText(detail);


        final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(context, "eyo_loading_dialog"));// 创建自定义样式dialog

        TextView cancelTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "eyo_bt_cancel"));
        cancelTextView.setText(cancelString);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback means the listener sees an already dismissed
                // dialog; it receives BUTTON_CANCEL.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, BUTTON_CANCEL);
                }
            }
        });

        TextView okTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "eyo_bt_ok"));
        okTextView.setText(okString);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, BUTTON_OK);
                }

            }
        });


        // Back closes the dialog by cancelling it, which calls neither click listener, so a back
        // press reports no button; touches outside are ignored.
        dialog.setCancelable(true);//返回能取消
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

        return dialog;
    }

    /**
     * 密码界面的
     *
     * @param title   标题 可空
     * @param cancel  取消键
     * @param ok      确定键
     */
    public static Dialog createPasswordDialog(final Context context, String title, String cancel, String ok, final PasswordConfirmListener listener) {
        ContextThemeWrapper lContext = new ContextThemeWrapper(context, 0);
        LayoutInflater inflater = LayoutInflater.from(lContext);
        View v = inflater.inflate(ResourceUtils.getLayoutId(context, "eyo_dialog_pwd"), null);// 得到加载view

        final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(context, "eyo_loading_dialog"));// 创建自定义样式dialog
        final EditText pwdEditText = (EditText) v.findViewById(ResourceUtils.getIdResId(context, "ed_pwd"));
        CheckBox pwdShowCheckBox = (CheckBox) v.findViewById(ResourceUtils.getIdResId(context, "ib_pwd_show"));
        pwdEditText.setHint("请输入6位数字支付密码");

        // Two filters run in order: the first accepts an inserted chunk only if every character is
        // a digit, and the second caps the text at six characters. Typing or pasting "12a" is
        // rejected whole: the filter returns an empty replacement and shows a toast. A deletion
        // passes, because its empty source matches the zero-or-more pattern.
        pwdEditText.setFilters(new InputFilter[]{new InputFilter() {


            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // matches() needs the whole inserted text to be digits; in Java's default mode
                // \p{Digit} means ASCII 0-9.
                Pattern compile = Pattern.compile("\\p{Digit}*");
                Matcher matcher = compile.matcher(source);
                if (matcher.matches()) {
                    return source;
                } else {
                    Toast.makeText(context, "只能输入数字", Toast.LENGTH_SHORT).show();
                    return "";
                }

            }
        }, new InputFilter.LengthFilter(6)});


        pwdShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Checked shows the digits as visible text and unchecked masks them; after each
                // type change the cursor moves to the end, so typing continues after the last
                // digit.
                if (isChecked) {
                    pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable etext = pwdEditText.getEditableText();
                    pwdEditText.setSelection(etext.length());
                } else {
                    pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable etext = pwdEditText.getEditableText();
                    pwdEditText.setSelection(etext.length());
                }
            }
        });

        // setChecked notifies only on a real change, so turning it on and then off forces the
        // listener to run twice. The field then ends masked with the cursor at the end, even
        // though the box started unchecked.
        pwdShowCheckBox.setChecked(true);
        pwdShowCheckBox.setChecked(false);

        TextView cancelTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "bt_cancel"));
        TextView tipTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "tiptitle"));
        if (!TextUtils.isEmpty(title)) {
            tipTextView.setText(title);
            tipTextView.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setVisibility(View.GONE);
        }

        // With no cancel text the cancel button is hidden; since the dialog is not cancelable
        // either, only the OK callback can close it then.
        if (!TextUtils.isEmpty(cancel)) {
            cancelTextView.setText(cancel);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm(pwdEditText, BUTTON_CANCEL);
                    }
                }
            });
        } else {
            cancelTextView.setVisibility(View.GONE);
        }


        TextView okTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(context, "bt_ok"));
        okTextView.setText(ok);
        // Unlike cancel, OK does not dismiss: the listener must check the input and call dismiss
        // itself, for example once six digits are entered.
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onConfirm(pwdEditText, BUTTON_OK);
                }

            }
        });


        // Back cannot close the password dialog, so closing goes through the buttons.
        dialog.setCancelable(false);
        dialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

        return dialog;
    }


}
