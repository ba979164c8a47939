/*
 * Lets the user view or submit their real-name verification through UserApiClient, whose replies
 * arrive at the @CallbackMethod handlers named by the id strings passed with each request. The
 * activity registers with CallbackDispatcher in onCreate and unregisters in onDestroy, so those
 * handlers are reached only while it lives. A verified account (cached UserInfo with isAuth) first
 * fetches the stored info and locks the form. Otherwise the form stays editable, and onSubmitClick
 * validates and submits. On success the cached UserInfo is updated before other screens are
 * notified and the activity closes.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.RealNameInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.R;
import live.game.UserApiClient;

/**
 * Real-name verification: shows the stored name and ID number when the account is verified, and
 * otherwise takes a name and an 18-character ID number and submits them. On success the cached
 * user is marked verified and the account screens redraw ("updateAccountUI").
 */
@ContentView(R.layout.activity_real_name_auth)
public class RealNameAuthActivity extends BaseActivity {

    @ViewInject(R.id.real_name_input)
    private EditText nameInput;
    @ViewInject(R.id.id_card_input)
    private EditText idCardInput;
    @ViewInject(R.id.real_name_submit)
    private TextView submitButton;
    @ViewInject(R.id.real_name_hint)
    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request is made, so the reply callbacks can find this instance.
        CallbackDispatcher.getInstance().register(this);
        showMessage("实名认证", 1);
        setupUi();
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // A missing cached user counts as unverified and leaves the form empty and editable.
        if (userInfo != null && userInfo.isAuth) {
            setLoading(true);
            UserApiClient.getInstance(this).fetchRealNameInfo(this, "successInfo", "errorInfo");
        }
    }

    @CallbackMethod(id = "successInfo")
    private void onInfoLoaded(RealNameInfo info) {
        setLoading(false);
        showVerified(info.realName, info.idCard);
    }

    @CallbackMethod(id = "errorInfo")
    private void onInfoError(int code, String msg) {
        setLoading(false);
        showToast(msg);
    }

    /**
     * Fills and disables both fields and hides the submit button, so a verified account cannot
     * submit again.
     */
    private void showVerified(String name, String idCard) {
        nameInput.setText(name);
        idCardInput.setText(idCard);
        nameInput.setEnabled(false);
        idCardInput.setEnabled(false);
        submitButton.setVisibility(View.GONE);
        hintText.setText("您已完成实名认证");
    }

    @ViewClick(values = R.id.real_name_submit)
    private void onSubmitClick(View v) {
        String name = nameInput.getText().toString().trim();
        String idCard = idCardInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入真实姓名");
            return;
        }
        // The ID must be exactly 18 characters after trimming; nothing else about the number is
        // checked here, so 17 characters stops with a toast.
        if (idCard.length() != 18) {
            showToast("请输入18位身份证号");
            return;
        }
        // Both submit callbacks dismiss this dialog.
        showProgressDialog("正在提交");
        UserApiClient.getInstance(this).submitRealName(this, name, idCard, "successSubmit", "errorSubmit");
    }

    @CallbackMethod(id = "successSubmit")
    private void onSubmitted() {
        dismissProgressDialog();
        // The same cached object is changed and put back, so later reads of UserInfo see isAuth as
        // true.
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo != null) {
            userInfo.isAuth = true;
            DataCache.getInstance().put("UserInfo", userInfo);
        }
        showToast("认证成功");
        // Sent after the cache update, so screens that redraw on it read the verified state.
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateAccountUI", true);
        finish();
    }

    @CallbackMethod(id = "errorSubmit")
    private void onSubmitError(int code, String msg) {
        dismissProgressDialog();
        showToast(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "实名认证页面";
    }
}
