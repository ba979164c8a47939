/*
 * Confirms that the cached user's phone number can receive an SMS code, then returns RESULT_OK to
 * the caller. Pressing the resend button requests a code. Its success callback opens the PIN
 * dialog and starts a 60-second countdown that keeps the button disabled. The dialog reports each
 * edit to onInputChanged, which mirrors the digits into six boxes and submits the code for
 * checking once six characters are entered. Server replies arrive through CallbackDispatcher at
 * the methods tagged with the string ids passed to UserApiClient, so the activity stays registered
 * from onCreate until onDestroy.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.UserApiClient;
import live.game.PinDialog;
import live.game.ClickThrottle;

@ContentView(R.layout.activity_verify_phone)
public class VerifyPhoneActivity extends BaseActivity implements PinDialog.PinCallback {
    @ViewInject(R.id.phoneText)
    private TextView phoneText;
    @ViewInject(R.id.codeBox1)
    private TextView codeBox1;
    @ViewInject(R.id.codeBox2)
    private TextView codeBox2;
    @ViewInject(R.id.codeBox3)
    private TextView codeBox3;
    @ViewInject(R.id.codeBox4)
    private TextView codeBox4;
    @ViewInject(R.id.codeBox5)
    private TextView codeBox5;
    @ViewInject(R.id.codeBox6)
    private TextView codeBox6;

    @ViewInject(R.id.resendButton)
    private TextView resendButton;

    private TextView[] codeBoxes;
    private PinDialog codeInput;

    private ResendTimer resendTimer;
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @CallbackMethod handlers below are reached through this dispatcher, so registration
        // happens before any request can be sent.
        CallbackDispatcher.getInstance().register(this);
        showMessage("安全验证", 1);

        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // Without a cached user or phone there is nothing to verify, so the page closes before
        // initViews runs; codeBoxes stays unset and no request is made.
        if (userInfo == null || TextUtils.isEmpty(userInfo.phone)) {
            showToast("非法操作");
            finish();
            return;
        }

        initViews();
    }

    private void initViews() {
        phoneText.setText(userInfo.phone);
        // The order of this array maps code position i to box i in showCodeDigits.
        codeBoxes = new TextView[]{codeBox1, codeBox2, codeBox3, codeBox4, codeBox5, codeBox6};
    }

    private void showCodeInput() {
        if (codeInput == null) {
            codeInput = new PinDialog(this, this);
        }
        codeInput.show();
    }

    private void sendSmsCode() {
        // The success and error ids passed here must match the @CallbackMethod ids of onSmsSent
        // and onSmsError.
        UserApiClient.getInstance(this).sendVerifyCode(this, userInfo.phone, "7", "successSmsCode", "errorSmsCode");
    }

    @CallbackMethod(id = "successSmsCode")
    private void onSmsSent() {
        showToast("验证码发送成功");
        showCodeInput();
        // The resend button stays disabled from the click until the timer's onFinish enables it
        // again.
        startResendTimer();
    }

    @CallbackMethod(id = "errorSmsCode")
    private void onSmsError(int code, String msg) {
        // A failed send starts no countdown, so the button disabled on click is enabled again
        // here.
        resendButton.setEnabled(true);
        showToast(msg);
    }


    @ViewClick(values = {R.id.backbuttonLayout, R.id.resendButton})
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.resendButton:
                // A tap denied by ClickThrottle leaves the button state and the request untouched.
                if (ClickThrottle.allowClick()) {
                    resendButton.setEnabled(false);
                    sendSmsCode();
                }
                break;
            case R.id.backbuttonLayout:
                showCodeInput();
                break;
        }
    }

    @Override
    public void onInputChanged(String input) {
        showCodeDigits(input);
        // Verification fires only once the dialog holds exactly six characters. The dialog is
        // dismissed before the progress dialog is shown.
        if (input.length() == 6) {
            codeInput.dismiss();
            showProgressDialog("正在校验验证码");
            verifySmsCode(input);
        }
    }

    private void verifySmsCode(String code) {
        UserApiClient.getInstance(this).verifySmsCode(this,
                userInfo.phone, "7", code, "checkSuccessSmsCode", "checkErrorSmsCode");
    }

    @CallbackMethod(id = "checkSuccessSmsCode")
    private void onVerifySuccess(Object... params) {
        dismissProgressDialog();
        // Stores the verification moment as epoch milliseconds under "VerifyTime" in the shared
        // DataCache.
        DataCache.getInstance().put("VerifyTime", System.currentTimeMillis());
        setResult(RESULT_OK);
        finish();
    }

    @CallbackMethod(id = "checkErrorSmsCode")
    private void onVerifyError(Object... params) {
        dismissProgressDialog();
        // params[1] is read as the message to show, so this callback expects at least two
        // arguments.
        Toast.makeText(this, params[1].toString(), Toast.LENGTH_SHORT).show();
        // Redraws the boxes from whatever clear() returns, so the boxes follow the dialog's reset
        // input.
        showCodeDigits(codeInput.clear());
    }

    private void showCodeDigits(String code) {
        // Box i gets the i-th character and the active background, and boxes past the end are
        // blanked. For input "482", boxes 0 to 2 show 4, 8 and 2, and boxes 3 to 5 are cleared.
        for (int i = 0; i < 6; i++) {
            if (i < code.length()) {
                String codeDigit = String.valueOf(code.charAt(i));
                codeBoxes[i].setText(codeDigit);
                codeBoxes[i].setBackgroundResource(R.drawable.bg_code_box_active);
            } else {
                codeBoxes[i].setText("");
                codeBoxes[i].setBackgroundResource(R.drawable.bg_code_box);
            }
        }
    }

    private void startResendTimer() {
        // One timer instance is reused; start() restarts the 60,000 ms countdown with 1,000 ms
        // ticks.
        if (resendTimer == null) resendTimer = new ResendTimer(60 * 1000, 1000);
        resendTimer.start();
    }

    public class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remaining time, so 59,400 ms shows as 59.
            long second = millisUntilFinished / 1000;
            resendButton.setText(second + "s 后重新获取");
            resendButton.setTextColor(getResources().getColor(R.color.colorNotEditable));
        }

        @Override
        public void onFinish() {
            resendButton.setEnabled(true);
            resendButton.setText("重新获取");
            resendButton.setTextColor(getResources().getColor(R.color.colorEditable));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating resendButton after the activity is
        // destroyed.
        if (resendTimer != null) resendTimer.cancel();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "安全验证页面";
    }
}
