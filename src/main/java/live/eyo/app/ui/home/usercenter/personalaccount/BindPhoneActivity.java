/*
 * Binds a phone number to the account when the intent's "type" is 21, or unbinds the cached user's
 * phone when it is 22. The user first requests an SMS code, and its success callback starts a
 * 60-second countdown that hides the send link until it ends. Submit validates the number and
 * code, then calls bindAccount. Server replies reach methods tagged with callback ids through the
 * dispatcher, so the activity registers in onCreate and unregisters in onDestroy, while two text
 * watchers keep submit enabled only while both fields hold text.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.regex.Pattern;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.UserApiClient;

@ContentView(R.layout.activity_account_bind_phone)
public class BindPhoneActivity extends BaseActivity {

    /**
     * These tell each FieldWatcher instance which field it watches.
     */
    private static final int PHONE_WATCHER = 0;
    private static final int CODE_WATCHER = 1;

    @ViewInject(R.id.et_phone_number)
    private EditText phoneEdit;
    @ViewInject(R.id.et_verify_code)
    private EditText codeEdit;
    @ViewInject(R.id.tv_send_code)
    private TextView sendCodeView;
    @ViewInject(R.id.tv_count_down)
    private TextView countDownView;
    @ViewInject(R.id.tv_submit)
    private TextView submitButton;
    @ViewInject(R.id.iv_phone_clear)
    private ImageView clearPhoneButton;

    /**
     * Set by the watchers; submit is enabled only while both are true.
     */
    private boolean phoneFilled;
    private boolean codeFilled;
    /**
     * Created on the first successful send and reused after that; cancelled in onDestroy.
     */
    private SmsCountDownTimer countDownTimer;

    private String phone;
    private UserInfo userInfo;
    private int bindType;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering first lets the dispatcher deliver the success and error callbacks named in
        // requests to this instance.
        CallbackDispatcher.getInstance().register(this);
        addInputWatchers();
        // The value is -1 when the extra is missing, which gives an empty title and skips both
        // setup branches.
        bindType = getIntent().getIntExtra("type",-1);
        // 21: 绑定手机号, 22: 解绑手机号
        title = bindType==21?"绑定手机号":bindType==22?"解除手机号绑定":"";
        showMessage(title, 1);
        if (bindType == 21) {
            KeyboardUtils.showKeyboard(this, phoneEdit);
        } else if (bindType == 22) {
            // For unbinding, the number comes from the cached user and is locked, so the code is
            // requested for and submitted with that number.
            userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
            phoneEdit.setText(userInfo.phone);
            phoneEdit.setEnabled(false);
            clearPhoneButton.setVisibility(View.GONE);
            codeEdit.requestFocus();
            KeyboardUtils.showKeyboard(this, codeEdit);
        }
    }

    @Override
    public String getPageName() {
        return title + "";
    }

    private void requestSmsCode(String phoneNumber) {
        showProgressDialog("");
        if(bindType == 21){
            // Code type "5" is sent for binding and "6" for unbinding; for any other type no
            // request is made.
            UserApiClient.getInstance(this).sendVerifyCode(this, phoneNumber,"5", "successSmsCode", "errorSmsCode");
        }else if(bindType == 22){
            UserApiClient.getInstance(this).sendVerifyCode(this, phoneNumber,"6", "successSmsCode", "errorSmsCode");
        }
    }

    @CallbackMethod(id = "successSmsCode")
    private void onSmsCodeSuccess(Object... value) {
        dismissProgressDialog();
        Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
        // Swaps the send link for the countdown text until the timer's onFinish swaps them back.
        sendCodeView.setVisibility(View.GONE);
        countDownView.setVisibility(View.VISIBLE);
        startCountDown();
    }

    @CallbackMethod(id = "errorSmsCode")
    private void onSmsCodeError(Object... error) {
        dismissProgressDialog();
        // The message is taken from index 1, so the dispatcher must pass at least two values.
        Toast.makeText(this, error[1].toString(), Toast.LENGTH_SHORT).show();
    }

    private void addInputWatchers() {
        phoneEdit.addTextChangedListener(new FieldWatcher(PHONE_WATCHER));
        codeEdit.addTextChangedListener(new FieldWatcher(CODE_WATCHER));
    }

    @ViewClick(values = {R.id.tv_send_code, R.id.tv_submit, R.id.iv_phone_clear})
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_code:
                onGetCodeClick();
                break;
            case R.id.tv_submit:
                KeyboardUtils.hideKeyboard(this, codeEdit);
                checkAndBindPhone();
                break;
            case R.id.iv_phone_clear:
                phoneEdit.setText("");
                break;
        }
    }

    /**
     * The number must be 11 characters and match isValidPhone, and the code must be at least 6
     * characters, with no upper bound or digit check; each failure shows a toast and sends
     * nothing.
     */
    private void checkAndBindPhone() {

        phone = phoneEdit.getText().toString().trim();
        if (phone.length() != 11 || !isValidPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        String verifyCode = codeEdit.getText().toString().trim();
        if (verifyCode.length() < 6) {
            Toast.makeText(this, "短信验证码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        bindPhone(phone,verifyCode);


    }

    /**
     * 绑定或解绑手机号
     */
    private void bindPhone(String phone, String verifyCode) {
        if(bindType == 21){
            showProgressDialog("正在绑定手机号");
        }else if(bindType == 22){
            showProgressDialog("正在解绑手机号");
        }
        // The third argument is sent empty, and bindType (21 or 22) is passed unchanged.
        UserApiClient.getInstance(this).bindAccount(this,phone,"",verifyCode,bindType,
                "bindSuccess",
                "errorBind");
    }
    @CallbackMethod(id = "bindSuccess")
    private void onBindSuccess() {
        dismissProgressDialog();
        if(bindType == 21){
            showToast("绑定成功");
        }else if(bindType == 22){
            showToast("解绑成功");
        }
        // Leaves the screen once the bind or unbind succeeds.
        onBackPressed();

    }
    @CallbackMethod(id = "errorBind")
    private void onBindError(Object... error) {
        dismissProgressDialog();
        // As in onSmsCodeError, the message is read from index 1.
        showToast(error[1].toString());
    }

    private void onGetCodeClick() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        // An empty number gets its own prompt before the format check.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneNumber.length() == 11 && isValidPhone(phoneNumber)) {
            requestSmsCode(phoneNumber);
        } else {
            Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
        }
    }

    private void startCountDown() {
        // On a repeated send the same timer is started again, counting from 60 seconds anew.
        if (countDownTimer == null) {
            // 总共60s,一秒回调一次
            countDownTimer = new SmsCountDownTimer(60000, 1000);
        }
        countDownTimer.start();
    }

    public boolean isValidPhone(String mobiles) {
        // The number must be 11 digits starting with 1, with a second digit from 2 to 9:
        // "13912345678" matches, "11912345678" does not. The pattern is compiled on each call.
        Pattern p = Pattern.compile("^1[2-9][0-9]\\d{8}$");
        return p.matcher(mobiles).matches();
    }

    public class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors, so 59,999 ms left shows as 59.
            long seconds = millisUntilFinished / 1000;

            countDownView.setText("重新获取(" + seconds + ")");
        }

        @Override
        public void onFinish() {
            // Restores the send link so a new code can be requested.
            countDownView.setVisibility(View.GONE);
            sendCodeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One watcher class serves both fields; watchType picks which flag to update.
     */
    class FieldWatcher implements TextWatcher {

        private int watchType;

        public FieldWatcher(int type) {
            watchType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes whitespace-only input count as empty.
            String inputWord = s.toString().trim();
            switch (watchType) {
                case PHONE_WATCHER:
                    if (TextUtils.isEmpty(inputWord)) {
                        clearPhoneButton.setVisibility(View.GONE);
                        phoneFilled = false;
                    } else {
                        clearPhoneButton.setVisibility(View.VISIBLE);
                        phoneFilled = true;
                    }
                    break;
                case CODE_WATCHER:
                    if (TextUtils.isEmpty(inputWord)) {
                        codeFilled = false;
                    } else {
                        codeFilled = true;
                    }
                    break;
            }

            // Runs after either field changes, combining this field's new flag with the other
            // field's last value.
            if (phoneFilled && codeFilled) {
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.btn_orange_selector);
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.btn_gray);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is null when no code was ever sent; cancelling stops its ticks from touching
        // views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Paired with the register call in onCreate.
        CallbackDispatcher.getInstance().unregister(this);
    }
}
