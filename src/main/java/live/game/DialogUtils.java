package live.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A Util for create some normal Dialog
 * 各种通用 dialog
 */
public class DialogUtils {

    /**
     * These are the `which` values passed to the listener: CONFIRM for the right button and CANCEL
     * for the left. They are not DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), so
     * listeners must compare against these two.
     */
    public static final int CONFIRM = 0; // about instance of onClickListener send int
    public static final int CANCEL = 1;

    /**
     * 创建一个Loading Dialog
     *
     * @param context 初始化的Context
     * @param msg     加载的信息
     * @return 生存的自定义Dialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.common_loading_dialog, null);// 得到加载view
        LinearLayout layout = v
                .findViewById(R.id.longto_loading_dialog_layout);
        // 加载图标
        ImageView spaceshipImage = v
                .findViewById(R.id.longto_loading_dialog_img);
        TextView tipTextView = v
                .findViewById(R.id.longto_loading_dialog_title);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils
                .loadAnimation(context, R.anim.loading_animation);

        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // A null or empty msg hides the text line, leaving only the animated icon.
        if (TextUtils.isEmpty(msg))
            tipTextView.setVisibility(View.GONE);
        else
            tipTextView.setText(msg);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.longto_loading_dialog);
        // With both back key and outside touch disabled, the loading dialog closes only when the
        // caller dismisses it.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        return loadingDialog;
    }

    /**
     * show a ConfirmDialog
     *
     * @param context            the context be pass
     * @param title              title display on the dialog
     * @param btnTextLeft        cancel button
     * @param btnTextRight       ok button
     * @param cancelable         can press back key
     * @param onClickEventHandle Click event handle
     */
    public static Dialog createConfirmDialog(Context context, String title, String btnTextLeft,
                                             String btnTextRight, boolean cancelable, final DialogInterface.OnClickListener onClickEventHandle) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.common_confirm_dialog, null);
        TextView tvTitle = v.findViewById(R.id.longto_confirm_dialog_title);

        // An empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        final Dialog confirmDialog = new Dialog(context, R.style.longto_loading_dialog);
        TextView btnLeft = v.findViewById(R.id.longto_confirm_dialog_cancle);
        btnLeft.setText(btnTextLeft);
        // Empty left text hides the cancel button and gives a single-button dialog; the right
        // button is always shown.
        btnLeft.setVisibility(TextUtils.isEmpty(btnTextLeft) ? View.GONE : View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the listener, so the listener sees a closed dialog. Showing
                // it again needs an explicit show call.
                confirmDialog.dismiss();
                if (onClickEventHandle != null)
                    onClickEventHandle.onClick(confirmDialog, CANCEL);
            }
        });

        TextView btnRight = v.findViewById(R.id.longto_confirm_dialog_ok);
        btnRight.setText(btnTextRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                if (onClickEventHandle != null)
                    onClickEventHandle.onClick(confirmDialog, CONFIRM);
            }
        });
        // cancelable controls both the back key and outside touches. Closing the dialog that way
        // never reaches the listener, since only the two buttons call it.
        confirmDialog.setCancelable(cancelable);// 是否可以用“返回键”取消
        confirmDialog.setCanceledOnTouchOutside(cancelable);
        confirmDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        return confirmDialog;
    }

    /**
     * play the loading icon animation on the dialog
     *
     * @param dialog  a loading Dialog
     * @param context the context of component
     */
    public static void playIconAnimation(Dialog dialog, Context context) {
        // 加载图标
        ImageView spaceshipImage = dialog
                .findViewById(R.id.longto_loading_dialog_img);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils
                .loadAnimation(context, R.anim.loading_animation);

        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
    }

    /**
     * 创建一个通用的确认dialog
     *
     * @param context            初始化的Context
     * @param message            显示的信息
     * @param canCancel          是否可以取消
     * @param onClickEventHandle 点击事件处理
     * @return 确认Dialog
     */
    public static Dialog createDefaultDialog(Context context, String message, boolean canCancel, final DialogInterface.OnClickListener onClickEventHandle) {
        // The message goes into the title view, with fixed cancel and confirm labels on the left
        // and right buttons.
        return createConfirmDialog(context, message, "取消", "确定", canCancel, onClickEventHandle);
    }
}
