package live.game;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;

/**
 * The SDK's registration by phone: phone, SMS code (type 1) and password, or on to the
 * registration by user name. A new account is logged in, asked to bind a phone (when it has none)
 * and to verify its real name, both of which backing out skips, and goes to the callback.
 */
public class RegisterDialog extends BasePhoneLoginDialog {

    private final UserManager.LoginCallback callback;

    public RegisterDialog(UserManager.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitleText("手机注册");
        registerByUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegisterByNameDialog(closing(RegisterDialog.this, callback)).show(getFragmentManager(), "RegisterByNameDialog");
            }
        });
    }

    @Override
    protected String getType() {
        return "1";
    }

    @Override
    protected String getActionText() {
        return "注册";
    }

    @Override
    protected void submit() {
        if (validatePhone()) {
            String code = codeEdit.getText().toString().trim();
            String pwd = HashUtils.hash(pwdEdit.getText().toString().trim());
            UserManager.getInstance(activity).register(getPageTag(), true, phoneNumber, pwd, code, "phoneRegistered", "phoneRegisterError");
            showLoadingDialog("注册中...");
        }
    }

    @CallbackMethad(id = "phoneRegistered")
    private void onRegistered(LoginModel model) {
        hideLoadingDialog();
        model.loginType = 1;
        logInAndGoOn(this, model, callback);
    }

    @CallbackMethad(id = "phoneRegisterError")
    private void onRegisterError(Object... args) {
        hideLoadingDialog();
        showToast((String) args[1]);
    }

    /**
     * The callback, closing this dialog first: an account made or logged in from a dialog opened
     * here is done here too.
     */
    static UserManager.LoginCallback closing(final BaseDialog dialog, final UserManager.LoginCallback callback) {
        return new UserManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo user) {
                dialog.dismiss();
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        };
    }

    /**
     * Logs the account just registered in; then the phone binding (for an account without a
     * phone) and the real name, and the callback.
     */
    static void logInAndGoOn(final BaseDialog dialog, LoginModel model, final UserManager.LoginCallback callback) {
        final Activity host = dialog.activity;
        dialog.showLoadingDialog("正在登录...");
        UserManager.getInstance(host).login(null, model, null, null, new UserManager.LoginCallback() {
            @Override
            public void onSuccess(final UserInfo user) {
                dialog.hideLoadingDialog();
                dialog.dismiss();
                final UserManager.DoneCallback realName = new UserManager.DoneCallback() {
                    @Override
                    public void onDone() {
                        new RealNameDialog(new UserManager.DoneCallback() {
                            @Override
                            public void onDone() {
                                callback.onSuccess(user);
                            }
                        }).show(host.getFragmentManager(), "RealNameDialog");
                    }
                };
                if (TextUtils.isEmpty(user.phone)) {
                    new BindPhoneDialog(realName).show(host.getFragmentManager(), "BindPhoneDialog");
                } else {
                    realName.onDone();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                dialog.hideLoadingDialog();
                dialog.showToast(message);
            }
        });
    }

    @Override
    public String getPageTag() {
        return "RegisterDialog";
    }
}
