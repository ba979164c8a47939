/*
 * Base dialog for forms with a username and an optional password. Subclasses supply getType(),
 * used as the commit button label, and submit(). onCreateView sets the password input types,
 * inflates the layout and calls initViews(). initViews() wires watchers that enable commit only
 * when the username, and the password if required, reach 6 characters, clear buttons that show
 * while a field has text, and the show-password checkbox handled by this class.
 */
package live.game;

import android.os.Bundle;
import android.text.Editable;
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

public abstract class BaseUsernameLoginDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    protected EditText accountEdit;
    protected EditText pwdEdit;
    protected View pwdLayout;
    protected ImageButton clearPwdButton;
    protected ImageButton clearAccountButton;
    protected Button commitButton;
    protected CheckBox showPwdCheck;
    protected View clauseLayout;
    /**
     * Both types are set in onCreateView before initViews(), because initViews() applies
     * pwdHiddenType and onCheckedChanged uses both.
     */
    private int pwdVisibleType;
    private int pwdHiddenType;
    /**
     * When false, the commit watcher ignores the password length; setPwdLayoutVisible keeps it
     * equal to the password row's visibility.
     */
    protected boolean pwdRequired = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "eyo_input_by_username"), null);
        pwdVisibleType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        pwdHiddenType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // setupView must run before initViews(), which finds its views through the dialog's
        // lookups.
        setupView(view);
        initViews();
        return view;
    }

    protected void initViews() {
        clauseLayout = findViewByName("eyo_ll_clause");
        accountEdit = (EditText) findViewByName("eyo_ed_username");
        pwdEdit = (EditText) findViewByName("eyo_ed_pwd");
        pwdLayout = findViewByName("eyo_pwd_layout");
        // One watcher on each field, so an edit to either one re-checks both and updates the
        // commit button.
        accountEdit.addTextChangedListener(new UsernameTextWatcher());
        pwdEdit.addTextChangedListener(new UsernameTextWatcher());
        clearAccountButton = (ImageButton) findViewByName("eyo_ib_clean");
        clearPwdButton = (ImageButton) findView(ResourceUtils.getIdResId(activity, "eyo_ib_pwd_clean"));
        showPwdCheck = (CheckBox) findViewByName("eyo_ib_pwd_show");
        commitButton = (Button) findViewByName("eyo_bt_commit");
        // getType() supplies the button text here, not a request type.
        commitButton.setText(getType());
        commitButton.setOnClickListener(this);
        // Starts disabled until UsernameTextWatcher sees valid lengths.
        commitButton.setEnabled(false);
        accountEdit.addTextChangedListener(new UsernameClearWatcher(accountEdit, clearAccountButton));
        pwdEdit.addTextChangedListener(new UsernameClearWatcher(pwdEdit, clearPwdButton));
        showPwdCheck.setOnCheckedChangeListener(this);
        clearAccountButton.setOnClickListener(this);
        clearPwdButton.setOnClickListener(this);
        // The password starts hidden; the checkbox switches it between the two saved types.
        pwdEdit.setInputType(pwdHiddenType);
        // The boolean flag differs between the account field (true) and the password field
        // (false); its effect is set by BaseDialog.
        super.addInputFilter(accountEdit, true);
        super.addInputFilter(pwdEdit, false);
    }

    /**
     * 设置密码是否显示
     * @param visible true代表显示，false 代表隐藏
     * */
    protected void setPwdLayoutVisible(boolean visible) {
        // Hiding the row also drops the password from the commit check, but the button state is
        // recomputed only on the next edit.
        pwdRequired = visible;
        pwdLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        pwdEdit.setInputType(b ? pwdVisibleType : pwdHiddenType);
        // Changing the input type can move the cursor, so it is put back at the end of the text.
        pwdEdit.setSelection(pwdEdit.getEditableText().length());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Click targets are matched by resource id looked up by name; other views are ignored.
        if (id == getResourceId("eyo_ib_clean")) {
            accountEdit.setText("");
        } else if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_ib_pwd_clean")) {
            pwdEdit.setText("");
        } else if (id == getResourceId("eyo_bt_commit")) {
            submit();
        }
    }

    protected abstract void submit();

    protected abstract String getType();

    class UsernameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String username = accountEdit.getText().toString().trim();
            String pwd = pwdEdit.getText().toString().trim();
            // Example: a 6-character username with a 6-character password enables commit; a
            // 5-character username disables it. Trimmed lengths are used, so spaces at either end
            // do not count.
            if (username.length() < 6 || (pwdRequired && pwd.length() < 6)) {
                commitButton.setEnabled(false);
            } else {
                commitButton.setEnabled(true);
            }
        }
    }

    class UsernameClearWatcher implements TextWatcher {

        private EditText editText;
        private View targetView;

        public UsernameClearWatcher(EditText editText, View targetView) {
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
            // The field's tag is reset to 0 on every edit.
            editText.setTag(0);
            boolean visible = !TextUtils.isEmpty(editText.getText().toString());
            // A disabled clear button keeps its current visibility regardless of the text.
            if (targetView.isEnabled()) {
                // INVISIBLE rather than GONE keeps the clear button's space in the layout when the
                // field is empty.
                targetView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
