/*
 * Starts a user name registration by asking UserManager for a random account and filling the
 * inputs with it when the randomAccount reply arrives. On submit, the account and the hashed
 * password are registered. The nameRegistered reply marks the model as login type 2 and hands it
 * to RegisterDialog.logInAndGoOn with the stored callback.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.LoginModel;

/**
 * The SDK's registration by user name, filled in with a random account that the player may keep
 * or change; a new account goes on as in RegisterDialog.
 */
public class RegisterByNameDialog extends BaseUsernameLoginDialog {

    private final UserManager.LoginCallback callback;

    public RegisterByNameDialog(UserManager.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setTitleText("用户名注册");
        // The request is sent each time the view is created, and its reply goes to onRandomAccount
        // or onRandomAccountError by id.
        UserManager.getInstance(activity).fetchRandomAccount(getPageTag(), "randomAccount", "randomAccountError");
        return view;
    }

    @CallbackMethad(id = "randomAccount")
    private void onRandomAccount(String name, String pwd) {
        accountEdit.setText(name);
        pwdEdit.setText(pwd);
        // The player sees the password made for them.
        showPwdCheck.setChecked(true);
    }

    @CallbackMethad(id = "randomAccountError")
    private void onRandomAccountError(Object... args) {
        showToast((String) args[1]);
    }

    @Override
    protected void submit() {
        String account = accountEdit.getText().toString().trim();
        // Only the hash of the trimmed password is passed on to register.
        String pwd = HashUtils.hash(pwdEdit.getText().toString().trim());
        hideKeyboard(pwdEdit);
        // false and an empty code mark this as a registration without a phone or SMS code, unlike
        // the one in RegisterDialog.
        UserManager.getInstance(activity).register(getPageTag(), false, account, pwd, "", "nameRegistered", "nameRegisterError");
        showLoadingDialog("注册中...");
    }

    @CallbackMethad(id = "nameRegistered")
    private void onRegistered(LoginModel model) {
        hideLoadingDialog();
        // Type 2 is set here, where RegisterDialog sets 1 for phone accounts.
        model.loginType = 2;
        RegisterDialog.logInAndGoOn(this, model, callback);
    }

    @CallbackMethad(id = "nameRegisterError")
    private void onRegisterError(Object... args) {
        hideLoadingDialog();
        showToast((String) args[1]);
    }

    @Override
    protected String getType() {
        return "注册";
    }

    @Override
    public String getPageTag() {
        return "RegisterByNameDialog";
    }
}
