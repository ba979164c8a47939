/*
 * Collects a name and an ID card number, sends them to UserManager for checking, and takes the
 * reply in the annotated methods whose ids it passed with the request. next runs once the check
 * succeeds, or when the player backs out, so the flow goes on either way.
 */
package live.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.zalvatra.gamesdk.callback.CallbackMethad;

/**
 * Verifies the logged-in SDK account's real name (name and ID card number); done, or skipped by
 * backing out, it hands on to what comes next.
 */
public class RealNameDialog extends BaseDialog implements View.OnClickListener {

    private final UserManager.DoneCallback next;
    private EditText nameEdit;
    private EditText idCardEdit;

    public RealNameDialog(UserManager.DoneCallback next) {
        this.next = next;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_dialog_real_name"), null);
        setupView(view);
        setTitleText("实名认证");
        nameEdit = (EditText) findViewByName("eyo_et_real_name");
        idCardEdit = (EditText) findViewByName("eyo_et_id_card");
        findViewByName("eyo_bt_commit").setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        String name = nameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty and no request is
        // sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            showToast("请输入姓名和身份证号");
            return;
        }
        // The ids name the methods below that get the reply: authSuccess reaches onVerified and
        // authError reaches onVerifyError.
        UserManager.getInstance(activity).authenticateRealName(getPageTag(), name, idCard, "authSuccess", "authError");
        showLoadingDialog("认证中...");
    }

    @CallbackMethad(id = "authSuccess")
    private void onVerified(Object... args) {
        hideLoadingDialog();
        showToast("认证成功");
        dismiss();
        next.onDone();
    }

    @CallbackMethad(id = "authError")
    private void onVerifyError(Object... args) {
        hideLoadingDialog();
        // The dialog stays open for another try, showing the message taken from the second
        // argument.
        showToast((String) args[1]);
    }

    @Override
    public boolean handleBackPress() {
        // next runs before the base back handling, so backing out skips the check without stopping
        // the flow.
        next.onDone();
        return super.handleBackPress();
    }

    @Override
    public String getPageTag() {
        return "RealNameDialog";
    }
}
