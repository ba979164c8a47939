/*
 * Base dialog for forms built from a phone number, an SMS code and an optional password.
 * Subclasses supply getType(), which is sent with the code request, getActionText() for the commit
 * button, and submit(). onCreateView inflates the layout, then initViews() wires watchers that
 * enable the commit button only when all visible fields are long enough. The code button validates
 * the phone and asks UserManager to send a code, naming this page's tag and callback ids. On
 * success a Timer sends one-second ticks back through CallbackBus to onTimeUpdate, which drives
 * the countdown; onDestroy cancels the Timer.
 */
package live.game;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasePhoneLoginDialog extends BaseDialog implements View.OnClickListener {

    protected EditText phoneEdit;
    protected EditText codeEdit;
    protected EditText pwdEdit;
    protected View pwdLayout;
    protected TextView getCodeButton;
    protected ImageButton clearPwdButton;
    protected ImageButton clearPhoneButton;
    protected Button commitButton;
    protected CheckBox showPwdCheck;
    protected TextView bindAlert;
    protected TextView registerByUsername;
    protected View clauseLayout;
    /**
     * Written by validatePhone() with the trimmed phone text, so it is only current after that
     * check has run; subclasses read it in submit().
     */
    protected String phoneNumber;
    /**
     * Holds at most one countdown; onVeriCodeSuccess cancels any earlier Timer before starting a
     * new one.
     */
    protected Timer timer;
    /**
     * Input types swapped in by the show-password checkbox; set by setPwdLengthLimit(), which
     * initViews() calls, so they are ready before the box can be toggled.
     */
    private int pwdVisibleType;
    private int pwdHiddenType;
    private boolean limitPwdLength = false;
    /**
     * Read by the commit watcher: when false, the password length is not checked.
     */
    protected boolean pwdLayoutVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "eyo_input_by_phone"), null);
        // setupView must run before initViews(), because initViews() finds its views through the
        // dialog's view lookups.
        setupView(view);
        initViews();
        return view;
    }

    protected void initViews() {
        clauseLayout = findViewByName("eyo_ll_clause");
        phoneEdit = (EditText) findViewByName("eyo_ed_phone");
        pwdEdit = (EditText) findViewByName("eyo_ed_pwd");
        pwdLayout = findViewByName("eyo_ll_pwd_layout");
        codeEdit = (EditText) findView(ResourceUtils.getIdResId(activity, "eyo_ed_msgcode"));
        getCodeButton = (TextView) findView(ResourceUtils.getIdResId(activity, "eyo_bt_msgcode"));
        // The same watcher class is added to all three fields, so an edit to any one of them
        // re-checks every field and updates the commit button.
        phoneEdit.addTextChangedListener(new PhoneTextWatcher());
        pwdEdit.addTextChangedListener(new PhoneTextWatcher());
        codeEdit.addTextChangedListener(new PhoneTextWatcher());
        ColorStateList textColor = activity.getResources().getColorStateList(ResourceUtils.getDrawableId(activity, "eyo_scode_bg"));
        getCodeButton.setTextColor(textColor);
        getCodeButton.setOnClickListener(this);
        clearPhoneButton = (ImageButton) findViewByName("eyo_ib_clean");
        clearPwdButton = (ImageButton) findView(ResourceUtils.getIdResId(activity, "eyo_ib_pwd_clean"));
        registerByUsername = (TextView) findViewByName("eyo_bt_regster_by_username");
        bindAlert = (TextView) findViewByName("eyo_tv_bind_alert");
        showPwdCheck = (CheckBox) findViewByName("eyo_ib_pwd_show");
        commitButton = (Button) findViewByName("eyo_bt_commit");
        commitButton.setText(getActionText());
        commitButton.setOnClickListener(this);
        // Starts disabled; only PhoneTextWatcher turns it on once every field is long enough.
        commitButton.setEnabled(false);
        // These watchers show the matching clear button while its field has text.
        phoneEdit.addTextChangedListener(new PhoneClearWatcher(phoneEdit, clearPhoneButton));
        pwdEdit.addTextChangedListener(new PhoneClearWatcher(pwdEdit, clearPwdButton));
        showPwdCheck.setOnCheckedChangeListener(new PwdVisibilityListener(pwdEdit));
        clearPhoneButton.setOnClickListener(this);
        clearPwdButton.setOnClickListener(this);
        super.addInputFilter(pwdEdit, false);
        // Starts in the unlimited password mode, which also sets the password field to its hidden
        // input type.
        setPwdLengthLimit(false);
    }

    /**
     * 设置密码是否显示
     * @param visible true代表显示，false 代表隐藏
     * */
    protected void setPwdLayoutVisible(boolean visible) {
        pwdLayoutVisible = visible;
        pwdLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置密码长度限制
     * @param limit true 设置密码长度限制为6位
     * */
    public void setPwdLengthLimit(boolean limit) {
        limitPwdLength = limit;
        //密码可见/隐藏属性
        if (limit) {
            // The limited mode uses these fixed input type values instead of the text password
            // constants used below.
            pwdVisibleType = 0X002;
            pwdHiddenType = 0X012;
            // Setting filters replaces any filters already on the field, including the one added
            // in initViews() through addInputFilter.
            pwdEdit.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(6)
            });
        } else {
            pwdVisibleType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            pwdHiddenType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // Each call resets the field to hidden, whatever the checkbox shows.
        pwdEdit.setInputType(pwdHiddenType);
    }

    /**
     * 发送验证码成功
     */
    @CallbackMethad(id = "getVeriCodeSuccess")
    protected void onVeriCodeSuccess(Object... params) {
        hideLoadingDialog();
        Toast.makeText(activity, "发送验证码成功", Toast.LENGTH_SHORT).show();
        // The button stays disabled while the countdown runs; onTimeUpdate enables it again when
        // the count goes below 0.
        getCodeButton.setEnabled(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // The count is decremented before each send, so the first tick, 1s after scheduling,
            // carries 59; the tick carrying -1, about 61s in, stops the countdown.
            int count = 60;

            @Override
            public void run() {
                count--;
                // java.util.Timer runs this task on its own thread, so the value is handed to
                // CallbackBus addressed to this page's tag rather than written to the button here.
                CallbackBus.getInstance().invokeCallbackTo("updateTime", getPageTag(), true, count);
            }
        }, 1000, 1000);
    }

    /**
     * 获取验证码出错
     */
    @CallbackMethad(id = "getVeriCodeError")
    protected void onVeriCodeError(Object... params) {
        getCodeButton.setEnabled(true);
        hideLoadingDialog();
        // params[1] is cast to String and shown as the message, and the button is enabled again so
        // the user can retry.
        Toast.makeText(activity, (String) params[1], Toast.LENGTH_SHORT).show();
    }

    /**
     * 倒记时
     */
    @CallbackMethad(id = "updateTime")
    private void onTimeUpdate(Object... params) {
        int time = (Integer) params[0];
        // A negative value ends the countdown: the Timer is cancelled and the button is reset to
        // its label. Values 0 to 59 show as, for example, "59s".
        if (time < 0) {
            timer.cancel();
            getCodeButton.setEnabled(true);
            getCodeButton.setText("获取");
        } else {
            getCodeButton.setEnabled(false);
            getCodeButton.setText(String.format(time + "s"));
        }

    }

    protected abstract String getType();

    private void requestVerifyCode() {
        // validatePhone() also stores the trimmed number in phoneNumber, which is then passed to
        // UserManager.
        if (validatePhone()) {
            UserManager.getInstance(activity).sendVerifyCode(getPageTag(), phoneNumber, getType(), "getVeriCodeSuccess", "getVeriCodeError");
            // Disabled right away so repeated taps cannot send another request while this one is
            // pending; the success or error callback decides when it comes back.
            getCodeButton.setEnabled(false);
            showLoadingDialog(ResourceUtils.getStringByName(activity, "eyoinput_get_msgcode"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from being sent to this page after it is destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean validatePhone() {
        phoneNumber = phoneEdit.getText().toString().trim();
        // Accepts exactly 11 digits starting with 1 and a second digit from 2 to 9; for example,
        // 13812345678 passes, while 10812345678 and a 10-digit number fail.
        Pattern pattern = Pattern.compile("^1[2-9][0-9]\\d{8}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        if (!matcher.matches()) {
            // On failure the phone field gets focus and a toast is shown, and the caller stops.
            phoneEdit.requestFocus();
            showToast(ResourceUtils.getStringByName(activity, "eyoalert_phone"));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Click targets are matched by resource id looked up by name; a click on any other view
        // does nothing.
        if (id == getResourceId("eyo_ib_clean")) {
            phoneEdit.setText("");
        } else if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_ib_pwd_clean")) {
            pwdEdit.setText("");
        } else if (id == getResourceId("eyo_bt_msgcode")) {
            requestVerifyCode();
        } else if (id == getResourceId("eyo_bt_commit")) {
            submit();
        }
    }

    protected abstract void submit();

    protected abstract String getActionText();

    class PhoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String phone = phoneEdit.getText().toString().trim();
            String pwd = pwdEdit.getText().toString().trim();
            String smsCode = codeEdit.getText().toString().trim();
            // Example: a phone of 11 characters, a 6-character code and a password of at least 6
            // enables the button; a 5-character code, or a 7-character one, disables it. While
            // pwdLayoutVisible is false the password is ignored.
            if (phone.length() < 11 || (pwdLayoutVisible && pwd.length() < 6) ||smsCode.length() != 6) {
                commitButton.setEnabled(false);
            } else {
                commitButton.setEnabled(true);
            }
        }
    }

    /**
     * 密码可见控制
     */
    class PwdVisibilityListener implements CompoundButton.OnCheckedChangeListener {
        private EditText editText;

        public PwdVisibilityListener(EditText etView) {
            this.editText = etView;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            editText.setInputType(b ? pwdVisibleType : pwdHiddenType);
            editText.setSelection(editText.getEditableText().length());
        }
    }

    class PhoneClearWatcher implements TextWatcher {

        private EditText editText;
        private View targetView;

        public PhoneClearWatcher(EditText editText, View targetView) {
            this.editText = editText;
            this.targetView = targetView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // INVISIBLE rather than GONE keeps the clear button's space in the layout when the
            // field is empty.
            boolean visible = !TextUtils.isEmpty(editText.getText().toString());
            targetView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
