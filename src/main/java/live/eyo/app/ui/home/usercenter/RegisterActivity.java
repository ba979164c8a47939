/*
 * Runs a registration screen with two modes: phone plus SMS code, or username. The "action" intent
 * extra picks the mode, and it is applied again when a new intent arrives. Text watchers on the
 * three fields keep filled flags that enable the submit button, and input filters limit what can
 * be typed. Submitting validates the fields, hashes the password and posts a form through
 * UserApiClient, passing success and error callback ids that match the @CallbackMethod handlers
 * below. On success the account and password go back to the caller with RESULT_OK, and in username
 * mode the screen is first saved as a gallery image.
 */
package live.eyo.app.ui.home.usercenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.ta.utdid2.device.UTDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.game.CallbackDispatcher;
import live.game.DeviceInfo;
import live.game.HashUtils;
import live.game.UserApiClient;
import live.game.AppMetaData;
import live.game.KeyboardUtils;

@ContentView(R.layout.component_user_register)
public class RegisterActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {
    private String titleText;

    /**
     * InputWatcher.afterTextChanged writes the three filled flags, and together with action they
     * decide whether the submit button is enabled. autoRegister comes from the intent and only
     * changes the result code reported on back press.
     */
    private boolean phoneFilled, codeFilled, passwordFilled, autoRegister;


    /**
     * Values for action. The same constants also key InputWatcher: MODE_PHONE marks the phone
     * field, MODE_USERNAME the code field and MODE_OTHER the password field.
     */
    private static final int MODE_PHONE = 0;
    private static final int MODE_USERNAME = 1;
    private static final int MODE_OTHER = 2;

    @ViewInject(R.id.reg_verify_check_box)
    private CheckBox showPasswordCheck;
    @ViewInject(R.id.submit_btn)
    private TextView registerButton;
    @ViewInject(R.id.get_code_tx)
    private TextView getCodeButton;
    @ViewInject(R.id.reg_top_text)
    private TextView headerText;
    @ViewInject(R.id.reg_phone)
    private EditText phoneInput;
    @ViewInject(R.id.reg_code)
    private EditText codeInput;
    @ViewInject(R.id.reg_psw)
    private EditText passwordInput;
    @ViewInject(R.id.countdown_tx)
    private TextView countdownText;
    @ViewInject(R.id.clear_phone)
    private ImageView clearPhoneButton;
    @ViewInject(R.id.clear_psw)
    private ImageView clearPasswordButton;
    @ViewInject(R.id.code_check_layout)
    private LinearLayout smsRow;
    @ViewInject(R.id.reg_phone_line)
    private View divider;
    @ViewInject(R.id.back_login)
    private TextView switchModeText;

    /**
     * Current mode, MODE_PHONE by default when the intent has no "action" extra.
     */
    private int action;
    /**
     * submitRegister stores the trimmed inputs here just before the request so onRegisterSuccess
     * can return them. password is the plain text, not the hash sent to the server.
     */
    private String phone;
    private String password;
    /**
     * Created on the first successful code request and reused for later ones.
     */
    private SmsCountdownTimer smsTimer;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Lets an existing instance switch mode when it is handed a new intent. setIntent keeps
        // getIntent in step with the latest intent, and a missing extra falls back to phone mode.
        action = intent.getIntExtra("action", MODE_PHONE);
        applyMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, which bounds when the callback
        // handlers below can be invoked for this activity.
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);
        initInputs();
        Intent intent = getIntent();
        autoRegister = intent.getBooleanExtra("autoRegister", false);
        action = intent.getIntExtra("action", MODE_PHONE);
        applyMode();
    }

    private void applyMode() {
        // Any action other than MODE_PHONE is treated as username mode: the SMS row and its
        // divider are hidden, and the toggle text offers phone registration instead.
        titleText = action == MODE_PHONE ? "手机号注册" : "用户名注册";
        headerText.setText(titleText);
        if (action == MODE_PHONE) {
            smsRow.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            switchModeText.setText("用户名注册");
            configureInput(true);
        } else {
            smsRow.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            switchModeText.setText("手机号注册");
            configureInput(false);
        }
    }

    /**
     * setFilters replaces the field's earlier filter array, so switching modes never stacks
     * filters. On each edit the custom filter runs before the length filter.
     */
    private void configureInput(boolean phoneMode) {
        if (phoneMode) {
            phoneInput.setHint("手机号");
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneInput.setFilters(new InputFilter[]{
                    new InputFilter() {
                        public CharSequence filter(CharSequence source,
                                                   int start, int end, Spanned dest, int dstart, int dend) {
                            // Each inserted chunk is accepted whole or dropped whole. Non-ASCII
                            // text such as Chinese shows one toast, and ASCII containing any
                            // whitespace shows another. Returning "" discards the insertion, while
                            // returning source keeps it. For example, pasting "138 1234" is
                            // rejected entirely rather than having its space stripped.
                            String pattern = "\\p{ASCII}*";
                            Pattern p = Pattern.compile(pattern);
                            Matcher m = p.matcher(source);
                            if (m.matches()) {
                                String whitespaceRegex = "\\s";
                                Pattern whitespacePattern = Pattern.compile(whitespaceRegex);
                                Matcher whitespaceMatcher = whitespacePattern.matcher(source);
                                if (whitespaceMatcher.find()) {
                                    showToast("不能输入空格");
                                    return "";
                                }
                                return source;
                            } else {
                                showToast("不能输入中文");
                                return "";
                            }
                        }
                    }, new InputFilter.LengthFilter(11)});

        } else {
            // Username mode allows up to 16 characters, with the same ASCII and no-whitespace rule
            // as phone mode.
            phoneInput.setHint("用户名");
            phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
            phoneInput.setFilters(new InputFilter[]{
                    new InputFilter() {
                        public CharSequence filter(CharSequence source,
                                                   int start, int end, Spanned dest, int dstart, int dend) {
                            //ASCII
                            String pattern = "\\p{ASCII}*";
                            Pattern p = Pattern.compile(pattern);
                            Matcher m = p.matcher(source);
                            if (m.matches()) {
                                String whitespaceRegex = "\\s";
                                Pattern whitespacePattern = Pattern.compile(whitespaceRegex);
                                Matcher whitespaceMatcher = whitespacePattern.matcher(source);
                                if (whitespaceMatcher.find()) {
                                    showToast("不能输入空格");
                                    return "";
                                }
                                return source;
                            } else {
                                showToast("不能输入中文");
                                return "";
                            }
                        }
                    }, new InputFilter.LengthFilter(16)});
        }
        // Clearing the fields also fires the InputWatchers attached in initInputs,
        // which resets the filled flags and the button state. onCreate therefore has to attach the
        // watchers before it calls applyMode.
        phoneInput.setText("");
        passwordInput.setText("");
        codeInput.setText("");
    }

    /**
     * Sets up listeners that live for the whole activity: the show-password toggle and one watcher
     * per field, each tagged with the mode constant that picks which flag it updates. The password
     * filter is fixed here because it does not depend on mode; its 16-character cap matches the
     * 6–16 range checked in submitRegister.
     */
    private void initInputs() {
        showPasswordCheck.setOnCheckedChangeListener(this);
        passwordInput.addTextChangedListener(new InputWatcher(MODE_OTHER));
        phoneInput.addTextChangedListener(new InputWatcher(MODE_PHONE));
        codeInput.addTextChangedListener(new InputWatcher(MODE_USERNAME));
        passwordInput
                .setFilters(new InputFilter[]{
                        new InputFilter() {
                            public CharSequence filter(CharSequence source,
                                                       int start, int end, Spanned dest, int dstart, int dend) {
                                //ASCII
                                String pattern = "\\p{ASCII}*";
                                Pattern p = Pattern.compile(pattern);
                                Matcher m = p.matcher(source);
                                if (m.matches()) {
                                    String whitespaceRegex = "\\s";
                                    Pattern whitespacePattern = Pattern.compile(whitespaceRegex);
                                    Matcher whitespaceMatcher = whitespacePattern.matcher(source);
                                    if (whitespaceMatcher.find()) {
                                        showToast("不能输入空格");
                                        return "";
                                    }
                                    return source;
                                } else {
                                    showToast("不能输入中文");
                                    return "";

                                }
                            }
                        }, new InputFilter.LengthFilter(16)});
    }

    private void requestSmsCode(String phone) {
        // Sends the phone number to the verification-code endpoint. The reply arrives at
        // onSmsCodeSuccess or onSmsCodeError through the named callback ids.
        showProgressDialog("正在获取");
        UserApiClient.getInstance(this).sendVerifyCode(this, phone, "1",
                "successSmsCode", "errorSmsCode");
    }

    private void registerBySms(String phone, String code, String pwd) {
        // Phone registration sends the phone number as uName, together with the already hashed
        // password, the SMS code and device identifiers. The reply goes to the register callbacks
        // shared with registerAccount.
        showProgressDialog("正在注册");
        Map<String, String> params = new HashMap<>();
        params.put("uName", phone);
        params.put("pwd", pwd);
        params.put("sCode", code);
        params.put("channelId", AppMetaData.getChannelId(this));
        params.put("uuid", UTDevice.getUtdid(this));
        params.put("mac", DeviceInfo.getMacAddress(this));
        params.put("imei", DeviceInfo.getImei(this));
        params.put("imsi", DeviceInfo.getImsi(this));
        UserApiClient.getInstance(this)
                .postGenericForm(this, "user", "regist", params,
                        "successRegister", "errorRegister");
    }

    @CallbackMethod(id = "successSmsCode")
    private void onSmsCodeSuccess(Object... result) {
        // Hides the request button and shows the countdown until SmsCountdownTimer.onFinish swaps
        // them back, so no new code can be requested for 60 seconds.
        dismissProgressDialog();
        Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
        getCodeButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        startCountdown();
    }

    @CallbackMethod(id = "errorSmsCode")
    private void onSmsCodeError(Object... result) {
        dismissProgressDialog();
        // The error handlers take their message from result[1], so they expect at least two
        // callback arguments.
        Toast.makeText(this, result[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "successRegister")
    private void onRegisterSuccess(Object... result) {
        dismissProgressDialog();
        Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
        if (action == MODE_USERNAME) {
            // The filled-in form is kept as a picture in the gallery, so the account is not lost.
            showPasswordCheck.setChecked(false);
            // Unchecking the toggle first fires onCheckedChanged, which switches the password
            // field back to masked input. Only then is the content view captured, with the account
            // name as the file label.
            saveViewAsImage(findViewById(android.R.id.content), phone);
        }
        // The result intent carries the plain password stored by submitRegister rather than the
        // hash that was posted. isUsernameReg records which mode produced the account.
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        intent.putExtra("pwd", password);
        intent.putExtra("isUsernameReg", action == MODE_USERNAME);
        setResult(RESULT_OK, intent);
        finish();
    }

    @CallbackMethod(id = "errorRegister")
    private void onRegisterError(Object... result) {
        dismissProgressDialog();
        Toast.makeText(this, result[1].toString(), Toast.LENGTH_SHORT).show();
    }

    public void saveViewAsImage(View view, String accountLabel) {
        // Renders the view to a bitmap. Only when external storage is mounted does it write a PNG
        // named after the account to the storage root, insert it into MediaStore and broadcast a
        // media scan. Any I/O failure is printed and swallowed, and the drawing cache is released
        // either way.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheBackgroundColor(Color.WHITE);
        Bitmap bitmap = captureView(view);
        try {
            String sdState = Environment.getExternalStorageState();
            String fileName = accountLabel + "自动注册账号.png";
            if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File sdCardDir = Environment.getExternalStorageDirectory();
            File imageFile = new File(sdCardDir, fileName);
            FileOutputStream fileStream = new FileOutputStream(imageFile);
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileStream);
            fileStream.flush();
            fileStream.close();
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    imageFile.getAbsolutePath(), fileName, null);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(imageFile)));
            showToast("账号已自动保存到sd卡");
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.destroyDrawingCache();
    }

    private Bitmap captureView(View view) {
        // Draws the view onto a white ARGB_8888 bitmap of its current size. The view must
        // therefore already be laid out with a non-zero width and height.
        int width = view.getWidth(), height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // When started with autoRegister, backing out reports result code -2 to the caller instead
        // of the default RESULT_CANCELED.
        if (autoRegister) {
            setResult(-2);
        }
        super.onBackPressed();
    }

    @ViewClick(values = {R.id.submit_btn, R.id.clear_phone, R.id.clear_psw,
            R.id.get_code_tx, R.id.pro_text, R.id.back_login})
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.clear_phone:
                phoneInput.setText("");
                break;
            case R.id.clear_psw:
                passwordInput.setText("");
                break;
            case R.id.pro_text:
                Intent intent = new Intent(this, ShowH5Activity.class);
                intent.putExtra("url", "http://docs.example/doc/agreement.html");
                intent.putExtra("title", "服务条款");
                startActivity(intent);
                break;
            case R.id.submit_btn:
                KeyboardUtils.hideSoftInput(this, passwordInput);
                submitRegister();
                break;
            case R.id.get_code_tx:
                onGetCodeClick();
                break;
            case R.id.back_login:
                // Starts another RegisterActivity in the opposite mode. From phone mode it passes
                // action 1; from username mode it passes no extra, which onCreate or onNewIntent
                // reads as MODE_PHONE.
                Intent i = new Intent(this, RegisterActivity.class);
                if (action == 0) {
                    i.putExtra("action", 1);
                }
                startActivity(i);
                break;
        }
    }


    private void submitRegister() {
        // Checks run in order: password length first, then the mode-specific account checks, and
        // only then a request carrying HashUtils.hash of the password. For example, username
        // "ab1234" with password "secret" passes, because the name has six characters and starts
        // with a letter.
        password = passwordInput.getText().toString().trim();
        if (password.length() < 6) {
            Toast.makeText(this, "请输入6-16位密码", Toast.LENGTH_SHORT).show();
            return;
        }

        phone = phoneInput.getText().toString().trim();

        if (action == MODE_PHONE) {
            if (phone.length() != 11 || !isValidPhone(phone)) {
                Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            String code = codeInput.getText().toString().trim();
            if (code.length() < 6) {
                Toast.makeText(this, "短信验证码输入错误，请重新输入", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            registerBySms(phone, code, HashUtils.hash(password));
        } else {
            // The length check short-circuits before isValidUsername, which reads the first
            // character and could not do so on an empty string.
            if (phone.length() < 6 || !isValidUsername(phone)) {
                Toast.makeText(this, "用户名格式不正确，请重新输入", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            registerAccount(phone, HashUtils.hash(password));
        }
    }

    private void registerAccount(String phone, String pwd) {
        // Username registration posts to a different endpoint pair than registerBySms and sends no
        // SMS code.
        showProgressDialog("正在注册");
        Map<String, String> params = new HashMap<>();
        params.put("uName", phone);
        params.put("pwd", pwd);
        params.put("channelId", AppMetaData.getChannelId(this));
        params.put("uuid", UTDevice.getUtdid(this));
        params.put("mac", DeviceInfo.getMacAddress(this));
        params.put("imei", DeviceInfo.getImei(this));
        params.put("imsi", DeviceInfo.getImsi(this));
        UserApiClient.getInstance(this).postGenericForm(this, "user3rd",
                "registaccount", params, "successRegister",
                "errorRegister");
    }

    private void onGetCodeClick() {
        // Checks for an empty field first to give its own message, then applies the same 11-digit
        // rule that submitRegister uses.
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() != 11 || !isValidPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        requestSmsCode(phone);
    }

    private void startCountdown() {
        // Calling start() on an existing timer restarts the full 60 seconds, ticking once per
        // second.
        if (smsTimer == null) {
            smsTimer = new SmsCountdownTimer(60000, 1000);
        }
        smsTimer.start();
    }

    public class SmsCountdownTimer extends CountDownTimer {
        public SmsCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 45300 ms left shows "45s".
            long sec = millisUntilFinished / 1000;
            countdownText.setText(sec + "s");
        }
    }

    public boolean isValidPhone(String mobiles) {
        // Accepts exactly 11 digits that start with 1 and whose second digit is 2–9. "13812345678"
        // passes and "10812345678" fails.
        Pattern p = Pattern.compile("^1[2-9][0-9]\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public boolean isValidUsername(String username) {
        // Only the first character is checked, and it must be an ASCII letter. The remaining
        // characters are limited by the input filter alone.
        Pattern p = Pattern.compile("^[A-Za-z]$");
        Matcher m = p.matcher(username.substring(0, 1));
        return m.matches();
    }

    public class InputWatcher implements TextWatcher {

        private int mode;

        public InputWatcher(int mode) {
            this.mode = mode;
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            // Each edit updates only its own field's flag and clear controls, then recomputes the
            // button from all the flags. The code field counts only in phone mode, so in username
            // mode "abc" and "x" already enable the button; submitRegister's length checks reject
            // them later.
            String input = s.toString().trim();
            switch (mode) {
                case MODE_PHONE:
                    if (TextUtils.isEmpty(input)) {
                        clearPhoneButton.setVisibility(View.GONE);
                        phoneFilled = false;
                    } else {
                        clearPhoneButton.setVisibility(View.VISIBLE);
                        phoneFilled = true;
                    }
                    break;
                case MODE_USERNAME:
                    if (TextUtils.isEmpty(input)) {
                        codeFilled = false;
                    } else {
                        codeFilled = true;
                    }
                    break;
                case MODE_OTHER:
                    if (TextUtils.isEmpty(input)) {
                        showPasswordCheck.setVisibility(View.GONE);
                        clearPasswordButton.setVisibility(View.GONE);
                        passwordFilled = false;
                    } else {
                        showPasswordCheck.setVisibility(View.VISIBLE);
                        clearPasswordButton.setVisibility(View.VISIBLE);
                        passwordFilled = true;
                    }
                    break;
            }
            if (phoneFilled && passwordFilled
                    && (action != MODE_PHONE || codeFilled)) {
                registerButton.setEnabled(true);
                registerButton.setBackgroundResource(R.drawable.ll_bg_gradient);
            } else {
                registerButton.setEnabled(false);
                // disabled button background
                registerButton.setBackgroundResource(R.drawable.btn_disabled_bg);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) { // 选择状态 显示明文-明文输入类型：0x00000091，
            // 密文显示-密文输入类型：0x00000081
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {// 反之隐藏密码明文
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type can move the caret, so it is put back at the end of the text.
        passwordInput.setSelection(passwordInput.getEditableText().length());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from updating views after the activity is gone, and
        // unregistering pairs with the registration in onCreate.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "注册页面";
    }
}
