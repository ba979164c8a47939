/*
 * Lets the user switch three deductions on or off against a payment: balance, platform money and
 * game money. It shows each remaining amount from the user info beside the amount deducted.
 * setBalance keeps a clone of the caller's PaymentCalculator for the first display, and every
 * checkbox change sends all three flags to the DeductionCallback and redraws from the calculator
 * it returns. The caller should call setBalance and setBackListener before the dialog is shown,
 * since handleBackPress uses both without a null check. The OK button only closes the dialog,
 * because each change has already gone through the callback.
 */
package live.game;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.zalvatra.gamesdk.home.model.UserInfo;

public class DeductionDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static String argKey = "data1";

    public synchronized static DeductionDialog newInstance() {
        DeductionDialog fragment = new DeductionDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView balanceText, platformText, privateMoneyText;
    private CheckBox platformCheck, balanceCheck, privateCheck;
    private UserInfo userInfo;
    private TextView privateDeduct, platformDeduct, balanceDeduct;
    private View balanceLayout, platformLayout, privateLayout, alertView;
    /**
     * Current checkbox states, passed to the callback in the order platform, balance, game money.
     */
    private boolean platformChecked, balanceChecked, privateChecked;
    private GameChargeDialog.PaymentCalculator balance;

    public void setBalance(GameChargeDialog.PaymentCalculator balance) {
        try {
            // Cloning keeps later changes to the caller's calculator out of this dialog; if clone
            // fails, balance keeps its old value, null on a first call, and the views start with
            // all boxes clear.
            this.balance = (GameChargeDialog.PaymentCalculator) balance.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_dialog_other_balance"), null);
        setupView(rootView);
        setTitleText("其它抵扣");
        userInfo = getUserInfo();
        setupViews(inflater.getContext());
        return rootView;
    }

    private void setupViews(Context context) {
        balanceText = (TextView) findViewByName("eyo_tv_remain_balance");
        platformText = (TextView) findViewByName("eyo_tv_remain_platform");
        privateMoneyText = (TextView) findViewByName("eyo_tv_remain_private_money");
        platformCheck = (CheckBox) findViewByName("eyo_cb_platform");
        balanceCheck = (CheckBox) findViewByName("eyo_cb_balance");
        privateCheck = (CheckBox) findViewByName("eyo_cb_private_money");
        platformCheck.setOnCheckedChangeListener(this);
        balanceCheck.setOnCheckedChangeListener(this);
        privateCheck.setOnCheckedChangeListener(this);
        privateDeduct = (TextView) findViewByName("eyo_tv_private_money");
        platformDeduct = (TextView) findViewByName("eyo_tv_platform");
        balanceDeduct = (TextView) findViewByName("eyo_tv_balance");
        balanceLayout = findViewByName("eyo_ll_balance");
        platformLayout = findViewByName("eyo_ll_platform");
        privateLayout = findViewByName("eyo_ll_private_money");
        alertView = findViewByName("eyo_tv_alert");
        findViewByName("eyo_bt_ok").setOnClickListener(this);

        // A row is hidden unless the user holds a positive amount of that kind.
        balanceLayout.setVisibility(userInfo.balance > 0 ? View.VISIBLE : View.GONE);
        platformLayout.setVisibility(userInfo.platformMoney > 0 ? View.VISIBLE : View.GONE);
        privateLayout.setVisibility(userInfo.pGameMoney > 0 ? View.VISIBLE : View.GONE);
        refreshViews(balance);
    }

    private void refreshViews(GameChargeDialog.PaymentCalculator calculator) {
        // Remaining amounts are drawn every time, whether or not a calculator is given.
        balanceText.setText(Html.fromHtml(String.format("(¥%1$s)", FormatUtils.formatMoney(userInfo.balance))));
        platformText.setText(Html.fromHtml(String.format("(¥%1$s)", FormatUtils.formatMoney(userInfo.platformMoney))));
        privateMoneyText.setText(Html.fromHtml(String.format("(¥%1$s)", FormatUtils.formatMoney(userInfo.pGameMoney))));
        if (calculator == null) {
            // CompoundButton.setChecked calls onCheckedChanged only when the state actually
            // changes, so clearing a checked box here runs the callback again with the new flags.
            balanceCheck.setChecked(false);
            platformCheck.setChecked(false);
            privateCheck.setChecked(false);
            balanceDeduct.setText("");
            platformDeduct.setText("");
            privateDeduct.setText("");
        } else {
            // Flags follow the calculator's result, so the boxes are set to whatever it reports
            // even if that differs from the user's click.
            balanceChecked = calculator.useBalance;
            platformChecked = calculator.usePlatform;
            privateChecked = calculator.useGameMoney;
            if (balanceChecked) {
                balanceDeduct.setText(Html.fromHtml(String.format("-¥%1$s", FormatUtils.formatMoney(calculator.balanceDeducted))));
            } else {
                balanceDeduct.setText("");
            }
            if (platformChecked) {
                // Only the platform amount is scaled by pVal before display; balance and game
                // money are formatted as they come.
                platformDeduct.setText(Html.fromHtml(String.format("-¥%1$s", calcDeduction(calculator.platformDeducted))));
            } else {
                platformDeduct.setText("");
            }
            if (privateChecked) {
                privateDeduct.setText(Html.fromHtml(String.format("-¥%1$s", FormatUtils.formatMoney(calculator.gameMoneyDeducted))));
            } else {
                privateDeduct.setText("");
            }
            // The alert shows while game money is used and disVal is under 100.
            if (privateChecked && userInfo.disVal < 100) {
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertView.setVisibility(View.GONE);
            }
            // A box whose state differs from the calculator's flag fires onCheckedChanged, which
            // recomputes once more with the same flags.
            balanceCheck.setChecked(balanceChecked);
            platformCheck.setChecked(platformChecked);
            privateCheck.setChecked(privateChecked);
        }
    }

    private String calcDeduction(int platformDeducted) {
        // Example: platformDeducted 1000 at pVal 80 gives 800.0, plus 0.4 is 800.4, rounded to
        // 800; 114 at pVal 80 gives 91.2, plus 0.4 is 91.6, rounded to 92. Adding 0.4 before
        // Math.round makes a fraction of about 0.1 or more round up.
        double deduct = platformDeducted * (userInfo.pVal / 100f);
        return FormatUtils.formatMoney((long) Math.round(deduct + 0.4));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ids are looked up by resource name on each change to tell which box fired.
        int id = buttonView.getId();
        if (id == ResourceUtils.getIdResId(activity, "eyo_cb_platform")) {
            platformChecked = isChecked;
        } else if (id == ResourceUtils.getIdResId(activity, "eyo_cb_balance")) {
            balanceChecked = isChecked;
        } else if (id == ResourceUtils.getIdResId(activity, "eyo_cb_private_money")) {
            privateChecked = isChecked;
        }
        // Without a callback the flag changes but the views are not redrawn.
        if (callback != null) {
            refreshViews(callback.calculate(platformChecked, balanceChecked, privateChecked));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static interface DeductionCallback {
        GameChargeDialog.PaymentCalculator calculate(boolean platform, boolean balance, boolean privateMoney);
    }

    public void setBackListener(DeductionCallback backListener) {
        this.callback = backListener;
    }

    private DeductionCallback callback;

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public boolean handleBackPress() {
        // Back recomputes with the flags from the clone taken in setBalance, so the callback sees
        // the choices held before the dialog opened; the result is not used here.
        callback.calculate(balance.usePlatform, balance.useBalance, balance.useGameMoney);
        return super.handleBackPress();
    }


    @Override
    public String getPageTag() {
        return "SelectCouponListDialog";
    }
}
