/*
 * Lets the user top up their balance. The amount comes from a preset radio button or typed input,
 * and the channel comes from the WeChat or Alipay row. The submit button hands both to
 * PayController. PayController reports back through the "successPay" and "errorPay" callback ids,
 * which reach this activity because it registers with CallbackDispatcher in onCreate and
 * unregisters in onDestroy. The header texts read the cached UserInfo and the cached lucky-draw
 * base to show totals and how much more must be paid for the next draw. Touch handling hides the
 * soft keyboard when a press lands outside the focused input field.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;

import com.drararia.custom_library.callback.CallbackMethod;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.PayController;
import live.game.DialogUtils;
import live.game.PaymentDialog;
import live.game.NumberFormatter;

public class RechargeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView nextRechargeHintText;//下次充值提醒文本
    private TextView totalRechargeText;//累计充值文本
    private TextView luckDrawText;//剩余抽奖文本
    private RadioGroup smallAmountGroup;//小额组
    private RadioGroup largeAmountGroup;//大额组
    private EditText amountEdit;//输入金额文本
    private LinearLayout wechatLayout;//微信支付选项容器
    private LinearLayout alipayLayout;//支付宝支付选项容器
    private CheckBox wechatCheckBox;//微信选择框
    private CheckBox alipayCheckBox;//支付宝选择框
    private TextView submitButton;//提交支付按钮
    /**
     * Changed only by the two channel rows in onClick; until one is tapped it stays 1.
     */
    private int payType = 1;//支付类型（1：微信，2：支付宝）
    /**
     * A copy of payType taken at submit, so the success dialog reports the channel used for this
     * payment even if the user taps the other row while it is running.
     */
    private int submittedPayType = 0;//已提交支付类型
    /**
     * Holds the trimmed input in whole units; both the request and the success dialog multiply it
     * by 100.
     */
    private String rechargeAmount;//充值金额
    /**
     * Created anew on each submit and handed to PayController; both payment callbacks dismiss it.
     */
    private Dialog loadingDialog;//加载对话框

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        CallbackDispatcher.getInstance().register(this);
        showMessageWithTitle("零钱充值","",1);
        initViews();
    }

    /*开启支付*/
    private void startPayment(int troveStatus, int amount) {
        // troveStatus is copied into type unchanged; the submit path passes 1.
        PayController.PayParams payParams = new PayController.PayParams();
        payParams.type = troveStatus;
        payParams.payType = payType;
        payParams.txAmount = amount;
        payParams.successEvent = "successPay";
        payParams.failEvent = "errorPay";
        payParams.activity = this;
        payParams.target = this;
        // The dialog is given to the controller before pay starts, so the controller works with
        // the dialog shown for this submit.
        PayController.getInstance(this).setDialog(loadingDialog);
        PayController.getInstance(this).pay(payParams);
    }

    /*支付成功*/
    @CallbackMethod(id = "successPay")
    private void onPaySuccess(Object... params){
        loadingDialog.dismiss();
        // Rebuilds the scaled amount from rechargeAmount, so "30" becomes 3000, the same value
        // sent to startPayment.
        new PaymentDialog(this,submittedPayType,Integer.valueOf(rechargeAmount) * 100,"").show();
    }

    @CallbackMethod(id = "errorPay")
    private void onPayError(Object... params){
        loadingDialog.dismiss();
        // params[1] is read as the failure message, so the error callback must supply at least two
        // arguments.
        Toast.makeText(this,params[1].toString(),Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        nextRechargeHintText = findViewById(R.id.tv_next_recharge_hint);
        totalRechargeText = (TextView) findViewById(R.id.tv_total_recharge);
        luckDrawText = (TextView) findViewById(R.id.tv_lucky_draw);
        smallAmountGroup = (RadioGroup) findViewById(R.id.rg_small_amount);
        largeAmountGroup = (RadioGroup) findViewById(R.id.rg_large_amount);
        smallAmountGroup.setOnCheckedChangeListener(this);
        largeAmountGroup.setOnCheckedChangeListener(this);
        amountEdit = (EditText) findViewById(R.id.et_amount);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_wechat_pay);
        alipayLayout = (LinearLayout) findViewById(R.id.ll_alipay_pay);
        wechatCheckBox = (CheckBox) findViewById(R.id.cb_wechat_pay);
        alipayCheckBox = (CheckBox) findViewById(R.id.cb_alipay_pay);
        submitButton = (TextView) findViewById(R.id.tv_pay_submit);
        wechatLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips one leading zero per pass, so "05" becomes "5". A lone "0" has length 1
                // and is kept, to be rejected at submit.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {//屏蔽无效的0
                    String numbers = s.toString().substring(1);//从下标1开始截取，去掉开头的0
                    // setText fires this watcher again from inside itself, so "005" is reduced to
                    // "05" and then to "5" before control returns here.
                    amountEdit.setText(numbers);
                    amountEdit.setSelection(amountEdit.length());// the inner pass may have shortened the text again
                }
            }
        });
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Typing a custom amount deselects both preset groups. Returning false lets the
                // input field still handle the touch and take focus.
                smallAmountGroup.clearCheck();
                largeAmountGroup.clearCheck();
                return false;
            }
        });
        refreshRechargeInfo();
    }

    private void refreshRechargeInfo() {
        // Expects a UserInfo already stored under "UserInfo" in DataCache; the field reads below
        // depend on it.
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        luckDrawText.setText(Html.fromHtml("剩余抽奖：<font color='#FF4C4C'>" + userInfo.luckDrawTimes + "</font>次"));//剩余抽奖次数
        totalRechargeText.setText(Html.fromHtml("累积充值：<font color='#FF4C4C'>¥" + NumberFormatter.formatMoneyWithComma(userInfo.totalRecharge) + "</font>"));//累计充值金额总数

        // The cast unboxes the cached value, so "luckDrawBase" must be present and non-zero for
        // the modulo below.
        int luckDrawBase = (int) DataCache.getInstance().get("luckDrawBase");//抽奖机会充值金额单位
        //根据每抽奖充值基准，计算下次充值的金额
        int nextRechargeAmount = luckDrawBase - userInfo.totalRecharge % luckDrawBase;
        nextRechargeHintText.setText(Html.fromHtml("再充值<font color='#FF4C4C'>" + "¥" + NumberFormatter.formatMoneyPrecise(nextRechargeAmount) + "</font>可获得1次抽奖机会"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wechat_pay://微信支付
                wechatCheckBox.setChecked(true);
                alipayCheckBox.setChecked(false);
                payType = 1;
                break;
            case R.id.ll_alipay_pay://支付宝支付
                wechatCheckBox.setChecked(false);
                alipayCheckBox.setChecked(true);
                payType = 2;
                break;
            case R.id.tv_pay_submit://提交支付渠道
                // Only a non-empty value other than "0" reaches payment. Because the watcher has
                // already turned "00" into "0", that case is caught here as well.
                rechargeAmount = amountEdit.getText().toString().trim();
                if (TextUtils.isEmpty(rechargeAmount)) {
                    Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
                } else if("0".equals(rechargeAmount)){
                    Toast.makeText(this, "充值金额最低为1元", Toast.LENGTH_SHORT).show();
                } else {
                    KeyboardUtils.hideSoftInput(this, amountEdit);//关闭键盘
                    // Copies the channel at submit time for onPaySuccess.
                    submittedPayType = payType;
                    loadingDialog = DialogUtils.createLoadingDialog(this,"正在下单");
                    loadingDialog.show();
                    // The amount is scaled by 100, so "50" is sent as 5000. The 1 becomes the type
                    // field in startPayment.
                    startPayment(1,Integer.valueOf(rechargeAmount) * 100);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each preset fills the amount field and clears the other group, so at most one preset is
        // checked across both groups. 10, 30 and 50 belong to the small group; 100, 500 and 1000
        // belong to the large group.
        switch (checkedId) {
            case R.id.rb_amount_ten:
                amountEdit.setText("10");
                // clearCheck calls this listener again for the other group with no matching id,
                // and that call only moves the cursor.
                largeAmountGroup.clearCheck();
                smallAmountGroup.check(checkedId);
                break;
            case R.id.rb_amount_thirty:
                amountEdit.setText("30");
                largeAmountGroup.clearCheck();
                smallAmountGroup.check(checkedId);
                break;
            case R.id.rb_amount_fifty:
                amountEdit.setText("50");
                largeAmountGroup.clearCheck();
                smallAmountGroup.check(checkedId);
                break;
            case R.id.rb_amount_one_hundred:
                amountEdit.setText("100");
                smallAmountGroup.clearCheck();
                largeAmountGroup.check(checkedId);
                break;
            case R.id.rb_amount_five_hundred:
                amountEdit.setText("500");
                smallAmountGroup.clearCheck();
                largeAmountGroup.check(checkedId);
                break;
            case R.id.rb_amount_one_thousand:
                amountEdit.setText("1000");
                smallAmountGroup.clearCheck();
                largeAmountGroup.check(checkedId);
                break;
        }
        // Runs for every call, matched or not, so the cursor ends after the filled-in amount.
        amountEdit.setSelection(amountEdit.getText().length());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press checks focus, so the keyboard is hidden at most once per gesture before
        // normal dispatch continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                KeyboardUtils.hideSoftInput(this, v);
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other events go to the window first and fall back to onTouchEvent, the same order the
        // base Activity uses.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Reads the field's bounds in window coordinates and compares them with the event's x and y.
     * The comparisons are strict, so a press exactly on the border counts as outside. A null or
     * non-EditText focus returns false, and the keyboard stays as it is.
     */
    public boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "充值页面";
    }
}
