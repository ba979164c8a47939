/*
 * Turns the phone-login dialog into a bind form: the password field and bottom area are hidden and
 * a note explains binding. Submitting sends the phone and SMS code to UserManager, and the result
 * comes back through the bindSuccess and bindError handlers. Success saves the phone on the stored
 * user, closes the dialog and runs the next step.
 */
package live.game;

import android.view.View;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

/**
 * Binds a phone to the logged-in SDK account (SMS code type 5, bind type 21); done, or skipped by
 * backing out, it hands on to what comes next.
 */
public class BindPhoneDialog extends BasePhoneLoginDialog {

    /**
     * Runs when the bind succeeds or the user backs out, so the flow goes on either way.
     */
    private final UserManager.DoneCallback next;

    public BindPhoneDialog(UserManager.DoneCallback next) {
        this.next = next;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitleText("绑定手机");
        setPwdLayoutVisible(false);
        findViewByName("eyo_fl_bottom").setVisibility(View.GONE);
        bindAlert.setText("绑定手机后，可用手机号登录和找回密码");
        bindAlert.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getType() {
        return "5";
    }

    @Override
    protected String getActionText() {
        return "绑定";
    }

    @Override
    protected void submit() {
        if (validatePhone()) {
            String code = codeEdit.getText().toString().trim();
            // The phone fills both the account and phone slots; the last two ids name the handlers
            // below that receive the result.
            UserManager.getInstance(activity).bindThirdPartyAccount(getPageTag(), phoneNumber, 21, phoneNumber, "", false, "", code, "bindSuccess", "bindError");
            showLoadingDialog("绑定中...");
        }
    }

    @CallbackMethad(id = "bindSuccess")
    private void onBound(Object... args) {
        hideLoadingDialog();
        UserInfo user = getUserInfo();
        // The first callback argument is the bound phone, written into the saved user info.
        user.phone = (String) args[0];
        setUserInfo(user);
        showToast("绑定成功");
        dismiss();
        next.onDone();
    }

    @CallbackMethad(id = "bindError")
    private void onBindError(Object... args) {
        hideLoadingDialog();
        // The second callback argument is the error message shown to the user.
        showToast((String) args[1]);
    }

    @Override
    public boolean handleBackPress() {
        // Runs the next step before the normal back handling, so skipping the bind still continues
        // the flow.
        next.onDone();
        return super.handleBackPress();
    }

    @Override
    public String getPageTag() {
        return "BindPhoneDialog";
    }
}
