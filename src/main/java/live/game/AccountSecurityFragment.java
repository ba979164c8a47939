/*
 * Shows the signed-in user's account security state (user id, username, phone binding and
 * real-name status) from the shared DataCache "UserInfo" entry, and sends taps to the binding,
 * password and verification screens. onCreateView injects the views, registers with
 * CallbackDispatcher and calls refreshUI. refreshUI runs again whenever the "updateAccountUI"
 * callback fires, so other screens can make it re-read the cache after a change. onViewClick works
 * on the userInfo that refreshUI last stored, so refreshUI must have run first; onDestroy undoes
 * the registration.
 */
package live.game;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.BindUsernameActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.EditPwdActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.RealNameAuthActivity;

public class AccountSecurityFragment extends BaseFragment {
    private static final String ARG_DATA = "data";

    /**
     * Snapshot of the cached UserInfo taken by refreshUI; the click handler reads its phone, uName
     * and outUserId, so it must be non-null whenever the buttons can be tapped.
     */
    private UserInfo userInfo;
    /**
     * Copy of userInfo.isAuth; it picks the real-name icon and label.
     */
    private boolean isAuth;

    @ViewInject(R.id.phone_text)
    private TextView phoneText;
    @ViewInject(R.id.phone_icon)
    private ImageView phoneIcon;
    @ViewInject(R.id.phone_button)
    private TextView phoneButton;
    @ViewInject(R.id.username_icon)
    private ImageView usernameIcon;
    @ViewInject(R.id.username_text)
    private TextView usernameText;
    @ViewInject(R.id.username_hint_text)
    private TextView usernameHintText;
    @ViewInject(R.id.realname_icon)
    private ImageView realNameIcon;
    @ViewInject(R.id.user_id_text)
    private TextView userIdText;
    @ViewInject(R.id.realname_text)
    private TextView realNameText;
    /**
     * Built on the first tap that needs it and reused for later taps.
     */
    private Dialog unbindTipDialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_account_security, null);
        // Must come before refreshUI, which writes into the injected views.
        ViewInjector.inject(this, view);
        // Registration is what lets refreshUI be called again through its "updateAccountUI" id;
        // onDestroy unregisters.
        CallbackDispatcher.getInstance().register(this);
        refreshUI();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    public static AccountSecurityFragment newInstance(int dataType, String url) {
        AccountSecurityFragment fragment = new AccountSecurityFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("data", dataType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @ViewClick(values = { R.id.copy_id_button, R.id.edit_pwd_layout, R.id.username_hint_text, R.id.phone_button, R.id.realname_layout })
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.phone_button:
                // The phone button has three outcomes. With no phone it opens BindPhoneActivity
                // with type 21. With a phone but no username it shows the tip dialog instead. With
                // both set it opens BindPhoneActivity with type 22.
                if (TextUtils.isEmpty(userInfo.phone)) {
                    Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                    intent.putExtra("type", 21);
                    startActivity(intent);
                } else if (TextUtils.isEmpty(userInfo.uName)) {
                    // the phone can only be unbound once a username is bound
                    if (unbindTipDialog == null) {
                        unbindTipDialog = DialogUtils.createConfirmDialog(getActivity(), "需要绑定用户名后，才能解绑手机哦！", "", "我知道了", true, null);
                    }
                    unbindTipDialog.show();
                } else {
                    Intent changePhoneIntent = new Intent(getActivity(), BindPhoneActivity.class);
                    changePhoneIntent.putExtra("type", 22);
                    startActivity(changePhoneIntent);
                }
                break;
            case R.id.edit_pwd_layout:
                startActivity(new Intent(getActivity(), EditPwdActivity.class));
                break;
            case R.id.realname_layout:
                startActivity(new Intent(getActivity(), RealNameAuthActivity.class));
                break;
            case R.id.username_hint_text:
                // The tap only acts while no username is set; refreshUI also hides this hint once
                // a username exists.
                if (TextUtils.isEmpty(userInfo.uName)) {
                    Intent bindUsernameIntent = new Intent(getActivity(), BindUsernameActivity.class);
                    bindUsernameIntent.putExtra("type", 11);
                    startActivity(bindUsernameIntent);
                }
                break;
            case R.id.copy_id_button:
                // "clipboard" is Context.CLIPBOARD_SERVICE; outUserId goes onto the system
                // clipboard as plain text, followed by a short toast (duration 0 is LENGTH_SHORT).
                ClipboardManager manager = (ClipboardManager) getActivity().getSystemService("clipboard");
                ClipData data = ClipData.newPlainText("outUserId", userInfo.outUserId);
                manager.setPrimaryClip(data);
                Toast.makeText(getActivity(), "复制成功", 0).show();
                break;
            default:
                break;
        }
    }

    @CallbackMethod(id = "updateAccountUI")
    private void refreshUI() {
        // The cache is read on every call, so a change another screen made is picked up when
        // "updateAccountUI" fires.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // With no cached user there is nothing to show, so the screen closes through a back press
        // and leaves the views untouched.
        if (userInfo == null) {
            getActivity().onBackPressed();
            return;
        }
        isAuth = userInfo.isAuth;
        userIdText.setText(userInfo.outUserId);
        usernameText.setText(userInfo.uName);
        phoneText.setText(userInfo.phone);
        // The username text and the hint are shown one at a time. For example, uName "" hides the
        // text, shows the hint and sets the unset icon; a non-empty uName does the reverse.
        usernameText.setVisibility(TextUtils.isEmpty(userInfo.uName) ? View.GONE : View.VISIBLE);
        usernameIcon.setImageResource(TextUtils.isEmpty(userInfo.uName) ? R.mipmap.ic_username_unset : R.mipmap.ic_username_set);
        usernameHintText.setVisibility(TextUtils.isEmpty(userInfo.uName) ? View.VISIBLE : View.GONE);
        phoneText.setVisibility(TextUtils.isEmpty(userInfo.phone) ? View.GONE : View.VISIBLE);
        phoneIcon.setImageResource(TextUtils.isEmpty(userInfo.phone) ? R.mipmap.ic_phone_unbound : R.mipmap.ic_phone_bound);
        // bind is true when the phone is empty, so the button offers binding; otherwise it offers
        // unbinding.
        setBindButton(phoneButton, TextUtils.isEmpty(userInfo.phone));
        realNameIcon.setImageResource(isAuth ? R.mipmap.ic_realname_on : R.mipmap.ic_realname_off);
        realNameText.setText(isAuth ? "已实名" : "去实名");
    }

    /**
     * true gives the solid background with the bind label; false gives the gray stroked background
     * with the unbind label.
     */
    private void setBindButton(TextView btn, boolean bind) {
        if (bind) {
            btn.setText("绑定");
            btn.setBackgroundResource(R.drawable.btn_solid_bg);
        } else {
            btn.setText("解绑");
            btn.setBackgroundResource(R.drawable.btn_stroke_gray_bg);
        }
    }

}
