/*
 * Shows a payment result: a pay-method label, an amount formatted from an integer, and an optional
 * description row. Construction only stores the values; the views are found and filled in
 * onViewCreated. Any dismissal that reaches onDismissed finishes the host activity and broadcasts
 * an "updateBalance" event through CallbackDispatcher.
 */
package live.game;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

// 支付结果弹窗
public class PaymentDialog extends BasePopup implements View.OnClickListener {
    /**
     * The activity that is finished when the popup is dismissed.
     */
    private Activity hostActivity;

    /**
     * The values 1 and 2 each select one of two payment-method labels; any other value leaves the
     * layout's default text.
     */
    private int payType;
    private int amountCents;
    private String description;

    private TextView payTypeView;
    private TextView amountView;
    private TextView statusView;
    private TextView descView;

    public PaymentDialog(Activity activity, int payType, int amountCents, String description) {
        super(activity);
        this.hostActivity = activity;
        this.payType = payType;
        this.amountCents = amountCents;
        this.description = description;
        setContentLayout(R.layout.layout_payment);
    }

    @Override
    public void onViewCreated() {
        payTypeView = (TextView) findView(R.id.tv_pay_type);
        amountView = (TextView) findView(R.id.tv_amount);
        descView = (TextView) findView(R.id.tv_pay_desc);
        statusView = (TextView) findView(R.id.tv_ok);
        statusView.setOnClickListener(this);

        View view = findView(R.id.ll_desc);
        View descDivider = findView(R.id.v_desc);
        // The description row and its divider are both hidden when the description is null or
        // empty; for example "" hides both.
        view.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        descDivider.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        descView.setText(description);

        // The int is widened to double before formatting; for example 1990 is passed as 1990.0.
        amountView.setText("¥"+ NumberFormatter.formatMoney((double) Integer.valueOf(amountCents).intValue()));

        if (payType == 1) { // 微信支付
            payTypeView.setText("微信支付");
        }else if (payType == 2) { // 支付宝支付
            payTypeView.setText("支付宝支付");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            dismiss();
        }
    }

    @Override
    public void onDismissed() {
        // The host activity is finished first, then every listener registered for "updateBalance"
        // is invoked with true.
        hostActivity.finish();
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateBalance", true);
    }
}
