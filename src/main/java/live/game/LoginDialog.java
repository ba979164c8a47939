package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;

/**
 * The SDK's account login: a phone number (11 digits) or a user name, and the password, or an
 * account picked from the login history's drop-down, which logs in with its saved password. A
 * successful login goes to the callback and closes the dialog; a failed one shows its message and
 * stays. Backing out tells the callback -2 "取消登录". From here: registration (RegisterDialog),
 * the forgotten password (ForgetPwdDialog) and QQ's sign-in page.
 */
public class LoginDialog extends BaseUsernameLoginDialog {

    private final UserManager.LoginCallback callback;
    private final boolean pwdVisible;

    /**
     * @param pwdVisible whether the password row shows (and is required)
     */
    public LoginDialog(UserManager.LoginCallback callback, boolean pwdVisible) {
        this.callback = callback;
        this.pwdVisible = pwdVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setTitleText("账号登录");
        setPwdLayoutVisible(pwdVisible);
        final AccountHistoryView historyView = new AccountHistoryView(activity, (ListView) findViewByName("eyo_lv_history"));
        historyView.hide();
        historyView.setOnAccountSelectListener(new AccountHistoryView.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(LoginModel model) {
                accountEdit.setText(model.uName);
                login(model);
            }
        });
        findViewByName("eyo_ib_history").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewByName("eyo_lv_history").getVisibility() == View.VISIBLE) {
                    historyView.hide();
                } else {
                    historyView.refresh();
                }
            }
        });
        findViewByName("eyo_ll_login_more").setVisibility(View.VISIBLE);
        findViewByName("eyo_tv_register").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegisterDialog(RegisterDialog.closing(LoginDialog.this, callback)).show(getFragmentManager(), "RegisterDialog");
            }
        });
        findViewByName("eyo_tv_forget_pwd").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPwdDialog.newInstance(accountEdit.getText().toString()).show(getFragmentManager(), "ForgetPwdDialog");
            }
        });
        findViewByName("eyo_tv_qq_login").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.getInstance(activity).requestOAuthUrl(getPageTag(), 3, "oauthUrl", "oauthError");
            }
        });
        return view;
    }

    /**
     * QQ's sign-in page, opened with the SDK's token and sign.
     */
    @CallbackMethad(id = "oauthUrl")
    private void onOAuthUrl(String url) {
        WebViewDialog2.newInstance(url, "QQ登录").show(getFragmentManager(), "WebViewDialog");
    }

    @CallbackMethad(id = "oauthError")
    private void onOAuthError(Object... args) {
        showToast((String) args[1]);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The account may be a phone number, which starts with a digit.
        addInputFilter(accountEdit, false);
    }

    @Override
    protected void submit() {
        String account = accountEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        LoginModel model = new LoginModel();
        model.loginType = account.matches("1\\d{10}") ? 1 : 2;
        model.uName = account;
        model.setPwd(pwd, true);
        hideKeyboard(pwdEdit);
        login(model);
    }

    private void login(LoginModel model) {
        showLoadingDialog("正在登录...");
        UserManager.getInstance(activity).login(null, model, null, null, new UserManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo user) {
                hideLoadingDialog();
                dismiss();
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                hideLoadingDialog();
                showToast(message);
            }
        });
    }

    @Override
    protected String getType() {
        return "登录";
    }

    @Override
    public boolean handleBackPress() {
        if (callback != null) {
            callback.onFailure(-2, "取消登录");
        }
        return super.handleBackPress();
    }

    @Override
    public String getPageTag() {
        return "LoginDialog";
    }
}
