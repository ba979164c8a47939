/*
 * Lets a signed-in user change the login password by entering the current password and a new one.
 * Both inputs share one input filter that drops whitespace and non-ASCII insertions and caps
 * length at 16. Each input also has a text watcher that shows its clear and show-password controls
 * and enables submit only when both fields hold text. Submitting checks that each password has at
 * least 6 characters, hashes both with HashUtils, and calls UserApiClient.changePassword with the
 * cached user's name or phone. The reply arrives in the methods whose CallbackMethod ids match the
 * strings passed to that call.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;

import java.util.regex.Pattern;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.HashUtils;
import live.game.UserApiClient;

/**
 * 修改登录密码
 */
@ContentView(R.layout.activity_edit_pwd)
public class EditPwdActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    //输入框类型
    private static final int PWD_FIELD_OLD = 0;
    private static final int PWD_FIELD_NEW = 1;

    /**
     * Request code checked in onActivityResult; a RESULT_OK result under this code closes this
     * screen as well.
     */
    private static final int REQUEST_CODE_CHANGE = 1929;
    private EditText newPasswordInput;
    private ImageView clearOldPasswordButton, clearNewPasswordButton;
    private CheckBox showOldPasswordCheck, showNewPasswordCheck;//密码明暗开关
    private TextView submitButton;
    /**
     * Whether each field held non-blank text at its last change. Both watchers write these and
     * read both, so the submit state always reflects the two fields together.
     */
    private boolean hasOldPassword, hasNewPassword;
    /**
     * Set from the trimmed field text on each submit attempt, before the length checks and
     * hashing.
     */
    private String oldPassword, newPassword;
    /**
     * Read from DataCache under the key UserInfo in onCreate; updatePassword takes the account
     * name or phone from it.
     */
    private UserInfo userInfo;
    private EditText oldPasswordInput;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Paired with the unregister in onDestroy; the callback ids passed to changePassword name
        // methods of this activity.
        CallbackDispatcher.getInstance().register(this);
        // Must run before initPasswordFilters and the soft-input call, because it assigns the
        // EditText fields those use.
        initViews();
        showMessage("修改登录密码", 1);
        // Must be set before any submit, since updatePassword reads its uName and phone fields.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        initPasswordFilters();
        KeyboardUtils.showSoftInput(this, oldPasswordInput);
    }

    private void initPasswordFilters() {
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // source is only the text being inserted, not the whole field. Any non-ASCII
                // character rejects the entire insertion: returning "" drops it, and returning
                // source keeps it unchanged.
                if (Pattern.compile("\\p{ASCII}*").matcher(source).matches()) {
                    // 验证是否不包含空格
                    if (Pattern.compile("\\s").matcher(source).find()) {
                        showToast("不能输入空格");
                        return "";
                    } else {
                        return source;
                    }
                } else {
                    // 判断为中文
                    showToast("不能输入中文");
                    return "";
                }
            }
        };
        // Filters run in array order, so the character check sees the inserted text first, and the
        // length filter then trims anything past 16 characters. With the 6-character minimum in
        // validateAndSubmit, accepted passwords are 6 to 16 characters. The same array is set on
        // both fields.
        InputFilter[] filters = {inputFilter, new InputFilter.LengthFilter(16)};
        oldPasswordInput.setFilters(filters);
        newPasswordInput.setFilters(filters);
    }

    //初始化
    private void initViews() {
        oldPasswordInput = (EditText) findViewById(R.id.etAccountOldPwd);
        newPasswordInput = (EditText) findViewById(R.id.etAccountPwd);
        clearOldPasswordButton = (ImageView) findViewById(R.id.ivClearOldPwd);
        clearNewPasswordButton = (ImageView) findViewById(R.id.ivClearPwd);
        showOldPasswordCheck = (CheckBox) findViewById(R.id.cbShowOldPwd);
        showNewPasswordCheck = (CheckBox) findViewById(R.id.cbShowPwd);
        submitButton = (TextView) findViewById(R.id.tvSubmit);

        clearOldPasswordButton.setOnClickListener(this);
        clearNewPasswordButton.setOnClickListener(this);
        showOldPasswordCheck.setOnCheckedChangeListener(this);
        showNewPasswordCheck.setOnCheckedChangeListener(this);
        submitButton.setOnClickListener(this);
        // Each watcher gets its field index, so one class serves both inputs.
        oldPasswordInput.addTextChangedListener(new PasswordTextWatcher(PWD_FIELD_OLD));
        newPasswordInput.addTextChangedListener(new PasswordTextWatcher(PWD_FIELD_NEW));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClearOldPwd:
                // Clearing fires the text watcher, which hides this button and the show toggle and
                // disables submit.
                oldPasswordInput.setText("");
                break;
            case R.id.ivClearPwd:
                newPasswordInput.setText("");
                break;
            case R.id.tvSubmit:
                KeyboardUtils.hideSoftInput(this, newPasswordInput);
                validateAndSubmit();
                break;
            default:
                break;
        }
    }

    private void validateAndSubmit() {
        // Checks run in order and stop at the first failure, so if both passwords are too short,
        // only the old one is reported and focused.
        oldPassword = oldPasswordInput.getText().toString().trim();
        if (oldPassword.length() < 6) {
            oldPasswordInput.requestFocus();
            Toast.makeText(this, "登录密码格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        newPassword = newPasswordInput.getText().toString().trim();
        if (newPassword.length() < 6) {
            newPasswordInput.requestFocus();
            Toast.makeText(this, "新密码格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the hashed forms are passed on; oldPassword and newPassword keep the plain trimmed
        // text.
        updatePassword(HashUtils.hash(oldPassword), HashUtils.hash(newPassword));
    }

    //修改登录密码
    private void updatePassword(String oldPwd, String newPwd) {
        // The user name is preferred, and the phone is used only when the name is empty. If both
        // are empty, nothing is sent and no progress dialog appears, so the tap has no visible
        // effect.
        if (!TextUtils.isEmpty(userInfo.uName)) {
            showProgressDialog("正在修改登录密码");
            // The empty fifth argument is the slot ForgetPwdActivity fills with an SMS code; here
            // the old-password hash is sent instead.
            UserApiClient.getInstance(this).changePassword(this, userInfo.uName, oldPwd, newPwd, "", "successUpdate", "errorUpdate");
        } else if (!TextUtils.isEmpty(userInfo.phone)) {
            showProgressDialog("正在修改登录密码");
            UserApiClient.getInstance(this).changePassword(this, userInfo.phone, oldPwd, newPwd, "", "successUpdate", "errorUpdate");
        }
    }

    @CallbackMethod(id = "successUpdate")
    private void onUpdateSuccess(Object... objects) {
        dismissProgressDialog();
        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    @CallbackMethod(id = "errorUpdate")
    private void onUpdateError(Object... objects) {
        dismissProgressDialog();
        // Expects at least two callback arguments and shows the second as the error text; the
        // progress dialog is dismissed first either way.
        Toast.makeText(this, objects[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes, and request codes other than 1929, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHANGE:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    //监听输入框内容变化
    class PasswordTextWatcher implements TextWatcher {
        /**
         * Either PWD_FIELD_OLD or PWD_FIELD_NEW. Any other value updates no field and only
         * re-evaluates the submit state.
         */
        private int fieldIndex;//输入框位标

        public PasswordTextWatcher(int index) {
            this.fieldIndex = index;
        }

        public void afterTextChanged(Editable s) {
            // Trimmed, so text made only of whitespace counts as empty.
            String content = s.toString().trim();

            switch (fieldIndex) {
                case PWD_FIELD_OLD:
                    if (TextUtils.isEmpty(content)) {
                        clearOldPasswordButton.setVisibility(View.GONE);
                        showOldPasswordCheck.setVisibility(View.GONE);
                        hasOldPassword = false;
                    } else {
                        clearOldPasswordButton.setVisibility(View.VISIBLE);
                        showOldPasswordCheck.setVisibility(View.VISIBLE);
                        hasOldPassword = true;
                    }
                    break;
                case PWD_FIELD_NEW:
                    if (TextUtils.isEmpty(content)) {
                        clearNewPasswordButton.setVisibility(View.GONE);
                        showNewPasswordCheck.setVisibility(View.GONE);
                        hasNewPassword = false;
                    } else {
                        clearNewPasswordButton.setVisibility(View.VISIBLE);
                        showNewPasswordCheck.setVisibility(View.VISIBLE);
                        hasNewPassword = true;
                    }
                    break;
            }
            // Example: old field "abc123" with the new field empty leaves submit disabled with the
            // grey background, and typing one character into the new field enables it. Length is
            // checked only on submit, not here.
            if (hasOldPassword && hasNewPassword) {
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.background_login_btn);
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.shape_bg_cancel);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    //密码是否可见
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbShowOldPwd:
                if (isChecked) {
                    oldPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Keeps the cursor at the end of the text after the display switches between
                // masked and plain.
                oldPasswordInput.setSelection(oldPasswordInput.getEditableText().length());
                break;
            case R.id.cbShowPwd:
                if (isChecked) {
                    newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                newPasswordInput.setSelection(newPasswordInput.getEditableText().length());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the registration made in onCreate.
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "修改登录密码页面";
    }
}
