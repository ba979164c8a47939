/*
 * Resets a forgotten login password using the phone number and an SMS code. Tapping get-code
 * validates the phone and calls UserApiClient.sendVerifyCode; on success the button is swapped for
 * a 60-second countdown, which swaps it back when done. Submitting checks the phone format, a code
 * of at least 6 characters and a password of at least 6, then hashes the password and calls
 * changePassword with an empty old password plus the code. Three text watchers track whether each
 * field holds text and enable the reset button only when all three do. Replies reach the
 * CallbackMethod handlers named by the id strings, and success sets RESULT_OK before closing.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.KeyboardUtils;
import live.game.HashUtils;
import live.game.UserApiClient;

/**
 * 忘记密码
 */
@ContentView(R.layout.activity_forget_pwd)
public class ForgetPwdActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Field indexes handed to FieldTextWatcher to pick which field's flag and controls it updates.
     */
    private static final int FIELD_PHONE = 0;//手机号输入框
    private static final int FIELD_SMS_CODE = 1;//验证码输入框
    private static final int FIELD_NEW_PASSWORD = 2;//新密码输入框
    /**
     * These injected views are used right after super.onCreate, in initInputListeners, so they
     * must already be bound by then.
     */
    @ViewInject(R.id.etSmsCode)
    private EditText smsCodeInput;
    @ViewInject(R.id.tvGetCode)
    private TextView getCodeButton;
    @ViewInject(R.id.tvCountdown)
    private TextView countdownText;
    @ViewInject(R.id.etNewPassword)
    private EditText newPasswordInput;
    @ViewInject(R.id.ivClearNewPassword)
    private ImageView clearNewPasswordButton;
    @ViewInject(R.id.cbShowNewPassword)
    private CheckBox showNewPasswordCheck;
    @ViewInject(R.id.tvSubmit)
    private TextView resetButton;
    /**
     * Created on the first successful code request and reused after that; cancelled in onDestroy.
     */
    private SmsCountdownTimer countdownTimer;//倒计时
    /**
     * Each flag is true while its field holds non-blank text. hasValidPhone says nothing about
     * format, which is checked only when a button is tapped.
     */
    private boolean hasValidPhone, hasSmsCode, hasValidPassword;
    private String phone, newPassword;
    @ViewInject(R.id.etForgetPwd)
    private EditText phoneInput;
    @ViewInject(R.id.ivClearForgetPwd)
    private ImageView clearPhoneButton;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CallbackDispatcher.getInstance().register(this);
        initInputListeners();
        showMessage("忘记登录密码", 1);
        initPasswordFilter();
        KeyboardUtils.showSoftInput(this, phoneInput);
    }

    private void initPasswordFilter() {
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source, as on deletion, matches and passes through; any non-ASCII
                // insertion is dropped whole.
                if (Pattern.compile("\\p{ASCII}*").matcher(source).matches()) {
                    if (Pattern.compile("\\s").matcher(source).find()) {//验证是否不包含空格
                        showToast("不能输入空格");
                        return "";
                    } else {
                        return source;
                    }
                } else {// 其他则判断为中文
                    showToast("不能输入中文");
                    return "";
                }
            }
        };
        // Only the new-password field gets these filters; the phone and code fields are not
        // filtered here. The 16-character cap pairs with the 6-character minimum in
        // validateAndReset.
        InputFilter[] filters = {inputFilter, new InputFilter.LengthFilter(16)};
        newPasswordInput.setFilters(filters);
    }

    //获取验证码
    private void requestSmsCode(String phone) {
        showProgressDialog("正在获取");
        // The phone and the literal "2" are passed as given. The reply goes to onSmsCodeSent or
        // onSmsCodeError by these ids.
        UserApiClient.getInstance(this).sendVerifyCode(this, phone, "2", "successSmsCode", "errorSmsCode");
    }

    //重置密码
    private void resetPassword(String phone, String smsCode, String newPassword) {
        showProgressDialog("正在修改登录密码");
        // The old-password argument is empty and the SMS code fills the fifth argument.
        // EditPwdActivity does the reverse, sending an old-password hash and an empty code.
        UserApiClient.getInstance(this).changePassword(this, phone, "", newPassword, smsCode, "successUpdatePwd", "errorUpdatePwd");
    }

    @CallbackMethod(id = "successSmsCode")
    private void onSmsCodeSent(Object... objects) {
        dismissProgressDialog();
        Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
        // Hiding the get-code button blocks further requests until the countdown's onFinish shows
        // it again.
        getCodeButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        startCountdown();
    }

    @CallbackMethod(id = "errorSmsCode")
    private void onSmsCodeError(Object... objects) {
        dismissProgressDialog();
        // Shows the second callback argument as the message, so at least two arguments are
        // expected; onResetError reads them the same way.
        Toast.makeText(this, objects[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "successUpdatePwd")
    private void onResetSuccess(Object... objects) {
        dismissProgressDialog();
        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
        // A caller that started this screen for a result sees RESULT_OK; on error, no result is
        // set.
        setResult(RESULT_OK);
        onBackPressed();
    }

    @CallbackMethod(id = "errorUpdatePwd")
    private void onResetError(Object... objects) {
        dismissProgressDialog();
        Toast.makeText(this, objects[1].toString(), Toast.LENGTH_SHORT).show();
    }

    //执行输入框的监听事件
    private void initInputListeners() {
        showNewPasswordCheck.setOnCheckedChangeListener(this);
        newPasswordInput.addTextChangedListener(new FieldTextWatcher(FIELD_NEW_PASSWORD));
        phoneInput.addTextChangedListener(new FieldTextWatcher(FIELD_PHONE));
        smsCodeInput.addTextChangedListener(new FieldTextWatcher(FIELD_SMS_CODE));
    }

    //监听输入框内容变化
    class FieldTextWatcher implements TextWatcher {
        private int fieldIndex;

        public FieldTextWatcher(int index) {
            this.fieldIndex = index;
        }

        public void afterTextChanged(Editable s) {
            String content = s.toString().trim();
            switch (fieldIndex) {
                case FIELD_PHONE:
                    if (TextUtils.isEmpty(content)) {
                        clearPhoneButton.setVisibility(View.GONE);
                        hasValidPhone = false;
                    } else {
                        clearPhoneButton.setVisibility(View.VISIBLE);
                        hasValidPhone = true;
                    }
                    break;
                case FIELD_SMS_CODE:
                    if (TextUtils.isEmpty(content)) {
                        hasSmsCode = false;
                    } else {
                        hasSmsCode = true;
                    }
                    break;
                case FIELD_NEW_PASSWORD:
                    if (TextUtils.isEmpty(content)) {
                        showNewPasswordCheck.setVisibility(View.GONE);
                        clearNewPasswordButton.setVisibility(View.GONE);
                        hasValidPassword = false;
                    } else {
                        showNewPasswordCheck.setVisibility(View.VISIBLE);
                        clearNewPasswordButton.setVisibility(View.VISIBLE);
                        hasValidPassword = true;
                    }
                    break;
            }
            // Example: with phone and password filled but the code empty, the button stays
            // disabled. Emptying any field later disables it again.
            if (hasValidPhone && hasSmsCode && hasValidPassword) {
                resetButton.setEnabled(true);
                resetButton.setBackgroundResource(R.drawable.background_login_btn);
            } else {
                resetButton.setEnabled(false);
                resetButton.setBackgroundResource(R.drawable.shape_bg_cancel);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @ViewClick(values = {R.id.tvGetCode, R.id.tvSubmit, R.id.ivClearForgetPwd, R.id.ivClearNewPassword})
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.ivClearForgetPwd:
                phoneInput.setText("");
                break;
            case R.id.ivClearNewPassword:
                newPasswordInput.setText("");
                break;
            case R.id.tvGetCode:
                handleGetCode();
                break;
            case R.id.tvSubmit:
                KeyboardUtils.hideSoftInput(this, newPasswordInput);
                validateAndReset();
                break;
        }
    }

    //验证手机号是否格式不正确
    private void validateAndReset() {
        phone = phoneInput.getText().toString().trim();
        // Example: "13812345678" passes. "12345" fails the length test, and "11012345678" fails
        // the pattern on its second digit; both get the same message.
        if (phone.length() != 11 || !isValidPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        String verifyCode = smsCodeInput.getText().toString().trim();
        // Only the minimum length is checked here; the code's content, and codes longer than 6
        // characters, pass unchanged.
        if (verifyCode.length() < 6) {
            Toast.makeText(this, "短信验证码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        newPassword = newPasswordInput.getText().toString().trim();
        if (newPassword.length() < 6) {
            Toast.makeText(this, "请输入6-16位密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the password is hashed; the phone and the code go as trimmed text.
        resetPassword(phone, verifyCode, HashUtils.hash(newPassword));
    }

    //获取的点击事件，验证手机号是否格式不正确
    private void handleGetCode() {
        String phone = phoneInput.getText().toString().trim();
        // Empty input gets its own prompt before the format check. validateAndReset reports both
        // cases as a format error instead.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() != 11 || !isValidPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        requestSmsCode(phone);
    }

    //倒计时
    private void startCountdown() {
        // Because the timer is reused, a later start restarts the full 60 seconds on the same
        // object.
        if (countdownTimer == null) {
            countdownTimer = new SmsCountdownTimer(60 * 1000, 1000);
        }
        countdownTimer.start();
    }

    //判断手机号是否格式不正确
    public boolean isValidPhone(String phoneNumber) {
        // Requires exactly 11 digits: a leading 1, a second digit from 2 to 9, then nine more
        // digits. The pattern is compiled on each call.
        Pattern pattern = Pattern.compile("^1[2-9][0-9]\\d{8}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    public class SmsCountdownTimer extends CountDownTimer {
        public SmsCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,400 ms remaining shows 59.
            long second = millisUntilFinished / 1000;
            countdownText.setText("重新获取(" + second + ")");
        }

        @Override
        public void onFinish() {
            // Restores the get-code button so a new code can be requested.
            countdownText.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.VISIBLE);
        }
    }

    //密码是否可见
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only showNewPasswordCheck is registered with this listener, so no id check is needed.
        if (isChecked) {
            newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Keeps the cursor at the end of the text after the display switches between masked and
        // plain.
        newPasswordInput.setSelection(newPasswordInput.getEditableText().length());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            // Cancelling stops further ticks from updating the countdown views after the activity
            // is destroyed.
            countdownTimer.cancel();
        }
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "忘记登录密码页面";
    }
}
