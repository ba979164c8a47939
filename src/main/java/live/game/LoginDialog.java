package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;

/**
 * The SDK's account login: a phone number (11 digits) or a user name, and the password, or an
 * account picked from the login history's drop-down, which logs in with its saved password. A
 * successful login goes to the callback and closes the dialog; a failed one shows its message and
 * stays. Backing out tells the callback -2 "取消登录".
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
        return view;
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
