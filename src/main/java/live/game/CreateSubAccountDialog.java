/*
 * Dialog that either creates a sub-account with a nickname or renames an existing one, chosen by a
 * boolean in its arguments. newInstance puts the account into PublicCacheManager under a fixed
 * key, and edit mode reads it back in onCreateView to prefill the name. Commit sends the request
 * through UserManager with this page's tag and the "getSuccess" and "getError" callback ids.
 * Success broadcasts "notifySubAccountData" and closes the dialog. onDestroy removes the cached
 * account unless the activity is only being recreated.
 */
package live.game;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

public class CreateSubAccountDialog extends BaseDialog implements TextWatcher, View.OnClickListener {

    protected Button commitButton;
    protected EditText nameEdit;
    private ImageButton clearButton;
    /**
     * Defaults to create mode when the dialog has no arguments.
     */
    private boolean isCreateMode = true;
    /**
     * Set only in edit mode, from the cache; the rename request sends it along with the new
     * nickname.
     */
    private UserInfo.SubAccount subAccount;

    /**
     * The key under which the create-or-edit flag is stored in the arguments Bundle.
     */
    private static final String ARG_FLAG = "data1";
    /**
     * Cache key for the account shared between newInstance and onCreateView; it is removed in
     * onDestroy.
     */
    private static final String KEY_NICK_NAME = "nickName";

    @Override
    public String getPageTag() {
        return "CreateSubAccount";
    }

    /**
     * 创建小号或修改小号昵称的弹窗
     */
    public static CreateSubAccountDialog newInstance(boolean isCreate, UserInfo.SubAccount account) {
        CreateSubAccountDialog dialog = new CreateSubAccountDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FLAG, isCreate);
        dialog.setArguments(args);
        // The account goes into the shared cache rather than the arguments Bundle, and it is
        // stored in create mode as well.
        PublicCacheManager.getInstanceIfCreated().put(KEY_NICK_NAME, account);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_dialog_create_subaccount"), null);
        setupView(view);
        if (getArguments() != null) {
            // The mode is read before initViews() and the title setup, which branch on it.
            isCreateMode = getArguments().getBoolean(ARG_FLAG);
        }
        initViews();
        if (isCreateMode) {
            setTitleText("创建小号");
            commitButton.setText("创建");
        } else {
            setTitleText("修改小号昵称");
            commitButton.setText("提交");
            // Edit mode requires the cached account to be present, because its nickname is read
            // right away to prefill the field.
            subAccount = (UserInfo.SubAccount) PublicCacheManager.getInstanceIfCreated().get(KEY_NICK_NAME);
            nameEdit.setText(subAccount.nickname);
            // Puts the cursor after the prefilled nickname.
            nameEdit.setSelection(subAccount.nickname.length());
        }
        return view;
    }

    @Override
    public boolean shouldShowBackground() {
        return false;
    }

    public void initViews() {
        nameEdit = (EditText) findView(ResourceUtils.getIdResId(activity, "eyo_et_name"));
        nameEdit.addTextChangedListener(this);
        commitButton = (Button) findView(ResourceUtils.getIdResId(activity, "eyo_bt_commit"));
        clearButton = (ImageButton) findView(ResourceUtils.getIdResId(activity, "eyo_ib_clean"));
        clearButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_ib_clean")) {
            nameEdit.setText("");
        } else if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_bt_commit")) {
            String nickName = nameEdit.getText().toString().trim();
            // The trimmed name must be non-empty; for example, "  " is rejected with a toast and
            // no request is sent.
            if (TextUtils.isEmpty(nickName)) {
                showToast("请输入小号名称");
                return;
            }
            // Without current user info no request is made and the user is asked to log in again.
            final UserInfo userInfo = getUserInfo();
            if (userInfo != null) {
                if (isCreateMode) {
                    showLoadingDialog("创建中...");
                    // Create mode sends the logged-in user's uid with the new nickname.
                    UserManager.getInstance(activity).registerSubAccount(userInfo.uid, nickName, getPageTag(), "getSuccess", "getError");
                } else {
                    showLoadingDialog("提交中...");
                    // Edit mode sends the cached subAccount instead of a uid.
                    UserManager.getInstance(activity).updateSubAccountNickname(subAccount, nickName, getPageTag(), "getSuccess", "getError");
                }
            } else {
                showToast("请重新登录");
            }
        }
    }

    @CallbackMethad(id = "getSuccess")
    private void onSubAccountSuccess(Object... params) {
        hideLoadingDialog();
        if (isCreateMode) {
            showToast("恭喜！创建小号成功");
        } else {
            showToast("修改成功");
        }
        // Other pages listening on "notifySubAccountData" are told to reload sub-account data
        // before this dialog closes.
        CallbackBus.getInstance().invokeCallback("notifySubAccountData", true, true);
        dismiss();
    }

    @CallbackMethad(id = "getError")
    private void onSubAccountError(Object... params) {
        hideLoadingDialog();
        // The second callback parameter is shown as the error message; the dialog stays open so
        // the user can retry.
        showToast(params[1].toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        boolean visible = !TextUtils.isEmpty(nameEdit.getText().toString());
        // INVISIBLE rather than GONE keeps the clear button's space in the layout when the field
        // is empty.
        clearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the dialog is rebuilt and reads the cached account again,
        // so the entry is kept; any other destroy removes it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            PublicCacheManager.getInstanceIfCreated().remove(KEY_NICK_NAME);
        }
    }
}
