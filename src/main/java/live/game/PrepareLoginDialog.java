package live.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;

/**
 * The first step of the SDK login: logs in with the given account (or the last one in the login
 * history) while showing it, then enters the game with a sub-account. The current sub-account is
 * taken when there is one; otherwise the sub-account list opens. Without an account, or when the
 * player switches account or the login fails (the game hears of the failure), the account login
 * dialog takes over. Entering a sub-account ends with SdkManager.onLoginSuccess (sub-account id,
 * phone and sub-account token).
 */
public class PrepareLoginDialog extends BaseDialog {

    private LoginModel loginModel;
    private TextView accountText;

    public void setLoginModel(LoginModel loginModel) {
        this.loginModel = loginModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "prepare_login_dialog"), null);
        setupView(view);
        setTitleText("登录");
        accountText = (TextView) findViewByName("prepare_login_account");
        findViewByName("prepare_login_switch").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginDialog(activity);
                dismiss();
            }
        });
        if (loginModel == null) {
            loginModel = UserManager.getInstance(activity).getLatestLoginModel();
        }
        if (loginModel == null) {
            // Nothing to log in with: the account dialog opens once this one is shown.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    openLoginDialog(activity);
                    dismiss();
                }
            });
        } else {
            accountText.setText("正在登录 " + loginModel.uName);
            showProgress();
            login(loginModel);
        }
        return view;
    }

    private void login(LoginModel model) {
        final Activity host = activity;
        UserManager.getInstance(host).login(null, model, null, null, new UserManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo user) {
                enterGame(host, user);
                if (isAdded()) {
                    dismiss();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
                SdkManager.getInstance().onLoginError(code, message);
                openLoginDialog(host);
                if (isAdded()) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Opens the account login dialog; a login there goes on to the sub-accounts, and closing it
     * tells the game the login was cancelled.
     */
    static void openLoginDialog(final Activity host) {
        SdkManager.getInstance().showLoginDialog(host, new UserManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo user) {
                enterGame(host, user);
            }

            @Override
            public void onFailure(int code, String message) {
                SdkManager.getInstance().onLoginError(code, message);
            }
        });
    }

    /**
     * Enters with the current sub-account, or lets the player pick one.
     */
    static void enterGame(final Activity host, UserInfo user) {
        UserInfo.SubAccount current = user.getCurrentSubAccount();
        if (current != null && current.isAvailable()) {
            enterWithSubAccount(host, current);
            return;
        }
        SubAccountDialog dialog = SubAccountDialog.newInstance(false);
        dialog.setBackListener(new SubAccountDialog.SubAccountSelectListener() {
            @Override
            public void onSubAccountSelected(UserInfo.SubAccount subAccount) {
                enterWithSubAccount(host, subAccount);
            }
        });
        dialog.show(host.getFragmentManager(), "SubAccountDialog");
    }

    /**
     * Logs the sub-account in, keeps it as the current one with its token and reports the login.
     */
    static void enterWithSubAccount(final Activity host, final UserInfo.SubAccount subAccount) {
        final UserManager userManager = UserManager.getInstance(host);
        userManager.loginSubAccount(subAccount, new ResponseCallback() {
            @Override
            public void onSuccess(int code, ApiResponse response) {
                UserInfo.SubAccount reply = (UserInfo.SubAccount) response.parsedData;
                if (reply != null && reply.sonToken != null) {
                    subAccount.sonToken = reply.sonToken;
                }
                PublicCacheManager.getInstanceIfCreated().put("currentSubId", subAccount.id);
                UserInfo user = userManager.getUserInfo();
                if (user != null) {
                    // subAccount comes from the user's own list, so this stores its new token.
                    userManager.setUserInfo(user);
                }
                // ILoginCallback.loginSuccess(uid, phone, isRegister, token): the game's player is
                // the sub-account.
                SdkManager.getInstance().onLoginSuccess(host, subAccount.id, user == null ? "" : user.phone, false, subAccount.sonToken);
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
                SdkManager.getInstance().onLoginError(code, message);
            }
        });
    }

    @Override
    public String getPageTag() {
        return "PrepareLoginDialog";
    }
}
