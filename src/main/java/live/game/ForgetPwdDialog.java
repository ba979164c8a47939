/*
 * Password-reset form built on BasePhoneLoginDialog: a phone number, an SMS code requested with
 * type "2", and a new password. initViews hides the bottom area, sets the title, prefills the
 * phone from DeviceInfo and keeps the password unlimited in length. submit checks the phone, the
 * code and that the password is not a single repeated character. It then hashes the password and
 * asks UserManager to change it, and the "updateSuccess" or "updateError" callback closes the
 * dialog or shows the error.
 */
package live.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

public class ForgetPwdDialog extends BasePhoneLoginDialog {

    private UserInfo userInfo;

    private static final String ARG_KEY = "data1";

    public static ForgetPwdDialog newInstance(String key) {
        ForgetPwdDialog dialog = new ForgetPwdDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs after super.initViews(), so the base wiring is in place before this layout is
        // adjusted.
        findViewByName("eyo_fl_bottom").setVisibility(View.GONE);
        setTitleText("忘记密码");
        addInputFilter(pwdEdit, false);
        // The phone field is prefilled from the device; a number that is not 11 digits still has
        // to be corrected before the code button or commit works.
        phoneEdit.setText(DeviceInfo.getPhoneNumber(activity));
        phoneEdit.setHint("请输入已邦定手机号");
        setPwdLengthLimit(false);
    }

    @Override
    protected String getType() {
        // Sent with the SMS code request made by the base class.
        return "2";
    }

    @Override
    protected String getActionText() {
        return "重置";
    }

    @Override
    protected void submit() {
        // validatePhone() also stores the trimmed number in phoneNumber, which the changePassword
        // call below uses.
        if (validatePhone()) {
            String verificationCode = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(verificationCode)) {
                codeEdit.requestFocus();
                showToast(ResourceUtils.getStringByName(activity, "eyoalert_input_verify_code"));
                return;
            }
            String pwd = pwdEdit.getText().toString().trim();
            if (!hasVariedChars(pwd)) {
                pwdEdit.requestFocus();
                showToast("密码不能设置重复数字");
            } else {
                // Only the hashed password is passed on to UserManager.
                pwd = HashUtils.hash(pwd);
                // The empty string fills the parameter before the new password; the SMS code is
                // sent with it for the reset.
                UserManager.getInstance(activity).changePassword(getPageTag(), phoneNumber, "", pwd, verificationCode, "updateSuccess", "updateError");
                showLoadingDialog("");
            }
        }
    }

    /**
     * 密码是否不全是同一个字符
     */
    private boolean hasVariedChars(String password) {
        // An empty password counts as not varied and is rejected.
        if (password.isEmpty()) {
            return false;
        }
        char c = password.charAt(0);
        char[] cs = password.toCharArray();
        int temp = 0;
        for (char d : cs) {
            if (c == d) {
                temp++;
            }
        }
        // Counts the characters equal to the first one; for example, "111111" gives 6 of 6 and
        // returns false, while "111112" gives 5 of 6 and returns true.
        return temp != password.length();
    }

    @CallbackMethad(id = "updateSuccess")
    private void onUpdateSuccess(Object... params) {
        hideLoadingDialog();
        showToast("重置成功");
        dismiss();
    }

    @CallbackMethad(id = "updateError")
    private void onUpdateError(Object... params) {
        hideLoadingDialog();
        // The second callback parameter is cast to String and shown; the dialog stays open so the
        // user can retry.
        showToast((String) params[1]);
    }

    @Override
    public String getPageTag() {
        return "ForgetLoginPwdDialog";
    }
}
