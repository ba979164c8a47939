/*
 * Binds a username to the account; the intent's "type" defaults to 11, the only value that sends a
 * request. An input filter drops, with a toast, any inserted text that contains non-ASCII or
 * whitespace characters, and a length filter caps the field at 16. On submit the name must be at
 * least 6 characters and start with a letter. A confirmation dialog then warns that the name
 * cannot be changed later, and bindAccount is sent only on confirm. Replies arrive through the
 * callback dispatcher, registered in onCreate and unregistered in onDestroy.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.regex.Pattern;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.KeyboardUtils;
import live.game.UserApiClient;
import live.game.DialogUtils;

@ContentView(R.layout.activity_account_bind_username)
public class BindUsernameActivity extends BaseActivity {
    @ViewInject(R.id.et_phone_number)
    private EditText usernameEdit;
    @ViewInject(R.id.iv_phone_clear)
    private ImageView clearButton;
    @ViewInject(R.id.tv_submit)
    private TextView submitButton;

    private static final int USERNAME_WATCHER = 0;
    private static final int ALT_FIELD = 2;

    /**是否有输入用户名*/
    private boolean hasInput;
    private String username;
    private int bindType;
    /**
     * Built on the first type-11 submit and reused; its listener reads the username field at click
     * time, so it sends the name checked by the latest submit.
     */
    private Dialog confirmDialog;

    @Override
    public String getPageName() {
        return "绑定用户名页面";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the request so the dispatcher can deliver "bindSuccess" and "errorBind"
        // to this instance.
        CallbackDispatcher.getInstance().register(this);
        initUsernameInput();
        bindType = getIntent().getIntExtra("type",11);
        showMessage("", 1);
        KeyboardUtils.showKeyboard(this, usernameEdit);
    }

    private void initUsernameInput() {
        usernameEdit.addTextChangedListener(new UsernameWatcher(USERNAME_WATCHER));
        usernameEdit.setFilters(new InputFilter[]{new InputFilter() {
            // The whole inserted text is checked, so pasting "ab c" or text with a single
            // non-ASCII character rejects all of it; returning "" discards the insertion, and
            // returning source keeps it.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern;
                String txt = "\\p{ASCII}*";
                // \p{ASCII}* fails on any character above code point 127.
                if (!Pattern.compile(txt).matcher(source).matches()) {
                    showToast("不能输入中文");
                    return "";
                }
                txt = "\\s";
                pattern = Pattern.compile(txt);
                if (!pattern.matcher(source).find()) return source;
                showToast("不能输入空格");
                return "";
            }
            }, new InputFilter.LengthFilter(16)});
    }

    @ViewClick(values = {R.id.tv_submit, R.id.iv_phone_clear})
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                KeyboardUtils.hideKeyboard(this, usernameEdit);
                checkAndBindUsername();
                break;
            case R.id.iv_phone_clear:
                usernameEdit.setText("");
                break;
        }
    }

    private void checkAndBindUsername()  {
        username = usernameEdit.getText().toString().trim();
        // Checked first so isValidUsername can take the first character without an empty-string
        // error.
        if (username.length() < 6) {
            Toast.makeText(this, "用户名格式不正确，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!isValidUsername(username)){
            Toast.makeText(this, "用户名必须以字母开头", Toast.LENGTH_SHORT).show();
            return;
        }
        // For any other type nothing happens after validation.
        if(bindType == 11){
            if(confirmDialog == null ){
                confirmDialog = DialogUtils.createDefaultDialog(this, "用户名绑定成功后不能修改，确定要绑定吗？", true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button sends the request.
                        if (which == DialogUtils.CONFIRM) {
                            showProgressDialog("正在绑定用户名");
                            // The third and fourth arguments are sent empty; bindType is 11 here.
                            UserApiClient.getInstance(BindUsernameActivity.this).bindAccount(BindUsernameActivity.this,username,"","",bindType,
                                    "bindSuccess",
                                    "errorBind");
                        }
                    }
                });
            }
            confirmDialog.show();
        }

    }

    @CallbackMethod(id = "bindSuccess")
    private void onBindSuccess() {
        dismissProgressDialog();
        if(bindType == 11){
            showToast("绑定成功");
        }
        // Closes the screen after a successful bind.
        onBackPressed();

    }

    @CallbackMethod(id = "errorBind")
    private void onBindError(Object... error) {
        dismissProgressDialog();
        // The error message is read from index 1, so at least two values must be passed.
        showToast(error[1].toString());
    }

    /**
     * Only the first character is tested: "a12345" passes and "1abcde" fails; the rest may be any
     * ASCII non-space characters the filter allowed.
     */
    public boolean isValidUsername(String mobiles) {
        Pattern p = Pattern.compile("^[A-Za-z]$");
        String firstWord = mobiles.substring(0, 1);
        return p.matcher(firstWord).matches();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
    /**
     * Watches only the username field; the single switch case updates hasInput.
     */
    class UsernameWatcher implements TextWatcher {
        private int watchType;

        public UsernameWatcher(int type) {
            this.watchType = type;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputWord = s.toString().trim();

            switch (watchType) {
                case USERNAME_WATCHER:
                    if (TextUtils.isEmpty(inputWord)) {
                        clearButton.setVisibility(View.GONE);
                        hasInput = false;
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        hasInput = true;
                    }
                    break;
            }
            // Submit depends only on non-empty input; the length and first-letter rules are
            // checked at submit.
            if (hasInput) {
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.btn_orange_selector);
            } else {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.btn_gray);
            }
        }
    }
}
