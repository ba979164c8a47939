/*
 * Signs a user in with a username or phone plus a password, or with an account picked from the
 * saved list stored in DataCache under "SpinnerUser". Two text watchers track whether both fields
 * are filled, which enables the login button, and they also undo a saved-account selection as soon
 * as the user edits a field. doLogin checks the field lengths, then sends through UserApiClient
 * either the saved account's stored encrypted password or a hash of the typed one. The reply
 * arrives at the @CallbackMethod handler whose id was passed. A successful result from
 * RegisterActivity fills in the fields and logs in automatically.
 */
package live.eyo.app.ui.home.usercenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.SpinnerUserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.ForgetPwdActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.HashUtils;
import live.game.UserApiClient;
import live.game.DialogUtils;

//登录
public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request code that identifies RegisterActivity's result in onActivityResult.
     */
    private static final int REQUEST_REGISTER = 273;

    private static final int FIELD_TYPE_PHONE = 0;
    private static final int FIELD_TYPE_PASSWORD = 1;

    private EditText phoneInput;
    private EditText passwordInput;
    private CheckBox showPasswordBox;
    private TextView loginButton;
    private TextView registerButton;
    private TextView forgetPwdButton;
    private ImageView clearPhoneButton;
    private ImageView clearPasswordButton;
    private ImageView accountDropdownButton;
    /**
     * Set from the register result; when true, a successful login offers phone binding before the
     * screen closes.
     */
    private boolean usernameReg;

    /**
     * Whether each field holds non-blank text; the login button is enabled only when both are
     * true.
     */
    private boolean phoneFilled, passwordFilled;
    /**
     * True only after fillAccount has finished filling the fields from a saved account; the next
     * text change in either field then clears the selection.
     */
    private boolean fillingAccount;

    /**
     * Non-null while a saved account is selected; doLogin then sends its stored phone and
     * encrypted password instead of the field text.
     */
    private SpinnerUserInfo selectedAccount;
    private ListPopupWindow accountPopup;
    private LinkedList<SpinnerUserInfo> savedAccounts;
    private AccountAdapter accountAdapter;
    private String phoneText;
    private String passwordText;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        CallbackDispatcher.getInstance().register(this);
        initViews();
        showMessage("", 1);
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phoneInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        loginButton = (TextView) findViewById(R.id.loginButton);
        showPasswordBox = (CheckBox) findViewById(R.id.showPasswordBox);
        clearPhoneButton = (ImageView) findViewById(R.id.clearPhoneButton);
        accountDropdownButton = (ImageView) findViewById(R.id.accountDropdownButton);
        clearPasswordButton = (ImageView) findViewById(R.id.clearPasswordButton);
        registerButton = (TextView) findViewById(R.id.registerButton);
        forgetPwdButton = findViewById(R.id.forgetPasswordButton);
        forgetPwdButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);
        accountDropdownButton.setOnClickListener(this);
        showPasswordBox.setOnCheckedChangeListener(this);

        phoneInput.addTextChangedListener(new FieldTextWatcher(FIELD_TYPE_PHONE));
        passwordInput.addTextChangedListener(new FieldTextWatcher(FIELD_TYPE_PASSWORD));
        // The custom filter runs before the 16-character length cap. Returning an empty string
        // drops the whole inserted chunk, so pasting "ab c" inserts nothing, while returning
        // source keeps the insertion as typed.
        passwordInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any non-ASCII character in the inserted text rejects the insertion and shows a
                // toast.
                Pattern asciiOnly = Pattern.compile("\\p{ASCII}*");
                Matcher asciiMatcher = asciiOnly.matcher(source);
                if (!asciiMatcher.matches()) {
                    showToast("不能输入中文");
                    return "";
                } else {
                    // find() rejects the insertion if it contains even one whitespace character.
                    Pattern whitespace = Pattern.compile("\\s");
                    Matcher whitespaceMatcher = whitespace.matcher(source);
                    if (whitespaceMatcher.find()) {
                        showToast("不能输入空格");
                        return "";
                    } else {
                        return source;
                    }
                }
            }
        }, new InputFilter.LengthFilter(16)});

        // Applies the same ASCII-only, no-whitespace and 16-character rules as the password field.
        phoneInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern asciiOnly = Pattern.compile("\\p{ASCII}*");
                Matcher asciiMatcher = asciiOnly.matcher(source);
                if (! asciiMatcher.matches()) {
                    showToast("不能输入中文");
                    return "";
                } else {
                    Pattern whitespace = Pattern.compile("\\s");
                    Matcher whitespaceMatcher = whitespace.matcher(source);
                    if (whitespaceMatcher.find()) {
                        showToast("不能输入空格");
                        return "";
                    } else {
                        return source;
                    }
                }
            }
        }, new InputFilter.LengthFilter(16)});
        // Runs last, so the views used by the popup and by fillAccount are already bound.
        initSavedAccounts();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the list each time the screen becomes visible. The adapter created in onCreate
        // then shows the new contents, and getCount treats a null list as empty.
        savedAccounts = (LinkedList<SpinnerUserInfo>) DataCache.getInstance().get("SpinnerUser");
        accountAdapter.notifyDataSetChanged();
    }

    private void initSavedAccounts() {
        savedAccounts = (LinkedList<SpinnerUserInfo>) DataCache.getInstance().get("SpinnerUser");
        // With no saved accounts the dropdown arrow is hidden and an empty list is used; otherwise
        // the first saved account is filled in at once.
        if (savedAccounts == null || savedAccounts.size() == 0) {
            accountDropdownButton.setVisibility(View.GONE);
            savedAccounts = new LinkedList<>();
        } else {
            accountDropdownButton.setVisibility(View.VISIBLE);
            fillAccount(0);
        }
        // The popup is modal and anchored under the phone field. Its dismiss listener turns the
        // arrow icon back down however the popup closes.
        accountPopup = new ListPopupWindow(this);
        accountAdapter = new AccountAdapter();
        accountPopup.setAdapter(accountAdapter);
        accountPopup.setAnchorView(phoneInput);
        accountPopup.setModal(true);
        accountPopup.setOnItemClickListener(this);
        accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                accountDropdownButton.setImageResource(R.mipmap.icon_arrowdown);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearPhoneButton:   //清除用户名框
                phoneInput.setText("");
                break;
            case R.id.clearPasswordButton: //清除密码输入框
                passwordInput.setText("");
                break;
            case R.id.accountDropdownButton: //历史账号下拉框
                accountPopup.show();
                accountDropdownButton.setImageResource(R.mipmap.icon_arrowup);
                break;
            case R.id.loginButton: //登录
                KeyboardUtils.hideKeyboard(this, passwordInput);
                doLogin();
                break;
            case R.id.registerButton: //注册
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;
            case R.id.forgetPasswordButton: //忘记密码
                startActivity(new Intent(this, ForgetPwdActivity.class));
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the register request triggers auto-login; a result code of -2 from
        // any request closes this screen.
        if (resultCode == RESULT_OK && requestCode == REQUEST_REGISTER) {
            if (data != null) {
                String phone = data.getStringExtra("phone");
                String password = data.getStringExtra("pwd");
                usernameReg = data.getBooleanExtra("isUsernameReg", false);
                // Phone must be set before password. If a saved account was filled, the phone
                // change makes the watcher clear the selection and the password field, and the
                // registered password is written only afterwards.
                phoneInput.setText(phone);
                passwordInput.setText(password);
                phoneInput.setSelection(phone.length());
                // Unchecking masks the password again before the automatic login.
                showPasswordBox.setChecked(false);
                doLogin();
            }
        } else if (resultCode == -2) {
            onBackPressed();
        }
    }

    //输入框判断
    private void doLogin() {
        phoneText = phoneInput.getText().toString().trim();
        passwordText = passwordInput.getText().toString().trim();
        // Both checks use trimmed text and need at least six characters. For example, "abc12" has
        // five characters, so the method stops here with a toast and focus on the failing field.
        if (phoneText.length() < 6) {
            phoneInput.requestFocus();
            Toast.makeText(this, "用户名或手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }

        if (passwordText.length() < 6) {
            passwordInput.requestFocus();
            Toast.makeText(this, "密码最低6位哦", Toast.LENGTH_SHORT).show();
            return;
        }

        // A selected saved account bypasses the typed password. The field then holds the
        // six-character placeholder "******", which passes the length check, and the stored
        // encrypted value is sent instead.
        if (selectedAccount != null) {
            String pwdEncrypt = selectedAccount.getPwdEncrypt();
            requestLogin(selectedAccount.getPhone(), pwdEncrypt);
        } else {
            // Typed credentials are hashed locally with HashUtils before they are sent.
            requestLogin(phoneText, HashUtils.hash(passwordText));
        }
    }

    //登陆
    private void requestLogin(String phone, String pwdEncrypt) {
        showProgressDialog("正在登录");
        // The ids "loginSuccess" and "error" must match the @CallbackMethod ids of onLoginSuccess
        // and onLoginError.
        UserApiClient.getInstance(this).login(this, phone, pwdEncrypt, "loginSuccess", "error");
    }

    //手机号格式判断
    public boolean isValidPhone(String phone) {
        // Accepts exactly 11 digits that start with 1 and have a second digit from 2 to 9;
        // "13812345678" matches, while "11812345678" does not.
        Pattern p = Pattern.compile("^1[2-9][0-9]\\d{8}$");
        Matcher m = p.matcher(phone);
        if (!m.matches()) {
            return false;
        }
        return true;
    }


    //显示/隐藏密码
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Both branches keep the TEXT class, so only the masking changes. Afterwards the
            // cursor is placed after the last character.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        Editable eb = passwordInput.getEditableText();
        passwordInput.setSelection(eb.length());
    }

    @CallbackMethod(id = "loginSuccess")
    private void onLoginSuccess(Object... params) {
        dismissProgressDialog();
        // Broadcasts "updateLoginState" so the lists and the home popup refresh.
        CallbackDispatcher.getInstance().registerKeyed("updateLoginState", true);
        // When the register result set usernameReg, a confirm dialog offers phone binding;
        // otherwise the screen closes at once.
        if (usernameReg) {
            Dialog dialog = DialogUtils.createConfirmDialog(this,
                    "您当前的账号尚未绑定手机，将无法使用找回密码功能，是否立即绑定？", "稍后绑定", "立即绑定", true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                intent.putExtra("type", 21);
                                startActivity(intent);
                            }
                        }
                    });
            // The screen closes on dismiss rather than in the click handler, so it closes after
            // either choice, and after BindPhoneActivity has been started when confirmed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            dialog.show();
        } else {
            onBackPressed();
        }
    }

    @CallbackMethod(id = "error")
    private void onLoginError(int code, String msg) {
        dismissProgressDialog();
        showToast(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fills the fields before dismissing; the dismiss listener then resets the arrow icon.
        fillAccount(position);
        accountPopup.dismiss();
    }

    private void fillAccount(int position) {
        // The flag is cleared first so that the watcher calls triggered by the setText calls below
        // do not undo the selection.
        fillingAccount = false;
        selectedAccount = savedAccounts.get(position);
        String phone = selectedAccount.getPhone();
        phoneInput.setText(phone);
        // A fixed placeholder stands in for the password; doLogin never hashes it while
        // selectedAccount is set.
        passwordInput.setText("******");
        phoneInput.requestFocus();
        phoneInput.setSelection(phone.length());
        // Called directly to force the masked input type without changing the checkbox's checked
        // state.
        onCheckedChanged(showPasswordBox, false);
        // Hidden after the setText calls because the password watcher has just made it visible for
        // the non-empty placeholder.
        showPasswordBox.setVisibility(View.GONE);
        // Set last: from here on, any text change in either field clears the saved selection.
        fillingAccount = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing when the screen is destroyed.
        dismissProgressDialog();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "登录页面";
    }

    //输框编计观察器
    class FieldTextWatcher implements TextWatcher {
        private int filterType;

        public FieldTextWatcher(int type) {
            filterType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Emptiness is judged on trimmed text, so a field holding only spaces counts as empty.
            String text = s.toString().trim();
            switch (filterType) {
                case FIELD_TYPE_PHONE:
                    if (TextUtils.isEmpty(text)) {
                        clearPhoneButton.setVisibility(View.GONE);
                        phoneFilled = false;
                    } else {
                        clearPhoneButton.setVisibility(View.VISIBLE);
                        phoneFilled = true;
                    }
                    break;

                case FIELD_TYPE_PASSWORD:
                    if (TextUtils.isEmpty(text)) {
                        clearPasswordButton.setVisibility(View.GONE);
                        showPasswordBox.setVisibility(View.GONE);
                        passwordFilled = false;
                    } else {
                        clearPasswordButton.setVisibility(View.VISIBLE);
                        showPasswordBox.setVisibility(View.VISIBLE);
                        passwordFilled = true;
                    }
                    break;
            }

            // Recomputed after every change to either field, using the other field's last known
            // state.
            if (phoneFilled && passwordFilled) {
                loginButton.setEnabled(true);
                loginButton.setBackgroundResource(R.drawable.login_button_ensure);
            } else {
                loginButton.setEnabled(false);
                loginButton.setBackgroundResource(R.drawable.login_button_unensure);
            }

            // A user edit after fillAccount drops the saved selection and blanks the placeholder
            // password. That setText re-enters this watcher, but the flag is already false, so it
            // does not loop.
            if (fillingAccount) {
                fillingAccount = false;
                selectedAccount = null;
                passwordInput.setText("");
            }
        }
    }

    //下拉框
    class AccountAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public int getCount() {
            // A null list read from DataCache in onStart yields an empty popup.
            return savedAccounts == null ? 0 : savedAccounts.size();
        }

        public SpinnerUserInfo getAccount(int position) {
            return savedAccounts.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh; convertView is not reused.
            View itemView = View.inflate(LoginActivity.this, R.layout.spinner_items, null);

            TextView showPhone = (TextView) itemView.findViewById(R.id.showPhone);
            ImageView dele_btn = (ImageView) itemView.findViewById(R.id.dele_btn);
            String phone = getAccount(position).getPhone();
            showPhone.setText(phone);

            // The delete icon appears only on rows with a non-empty phone.
            if (!TextUtils.isEmpty(phone)) {
                dele_btn.setVisibility(View.VISIBLE);
            } else {
                dele_btn.setVisibility(View.GONE);
            }

            dele_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry from the list the adapter reads, then stores the list back
                    // under "SpinnerUser" so later reads in onStart or initSavedAccounts see the
                    // change.
                    savedAccounts.remove(position);
                    // Deleting the last account closes the popup and hides the dropdown arrow.
                    // Otherwise the rows are rebuilt so that each row's captured position matches
                    // its new index.
                    if (getCount() == 0) {
                        accountPopup.dismiss();
                        accountDropdownButton.setVisibility(View.GONE);
                    } else {
                        notifyDataSetChanged();
                    }
                    DataCache.getInstance().put("SpinnerUser", savedAccounts);
                }
            });
            return itemView;
        }

    }
}
