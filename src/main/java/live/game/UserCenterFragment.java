/*
 * Runs the user-center screen: the profile header, level progress, sign-in state, tip dots, the
 * download and message badges, and the entry points into account pages. refresh is the central
 * step. It runs when the view is created and each time the fragment becomes visible; it redraws
 * from DataCache and starts network loads whose results come back through methods named by string
 * ids. Those methods are reached through CallbackDispatcher, which is registered in onCreateView
 * and unregistered in onDestroyView. Most entries need a login, and unmet entries fall through the
 * click switch until they reach a login prompt.
 */
package live.game;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.eyo.app.ui.home.message.MessageActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.mine.MyCollectActivity;
import live.eyo.app.ui.home.usercenter.mine.MyGamesActivity;
import live.eyo.app.ui.home.usercenter.mine.MyGiftsActivity;
import live.eyo.app.ui.home.usercenter.model.ServiceModel;
import live.eyo.app.ui.home.usercenter.model.TaskCenterParse;
import live.eyo.app.ui.home.usercenter.model.TaskItemModel;
import live.eyo.app.ui.home.usercenter.model.TaskModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.eyo.app.ui.home.usercenter.setting.SettingActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;
import live.eyo.app.ui.home.usercenter.welfare.VipCenterActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ContactDialog callback, so the contact popup's choices come back through
 * onOption.
 */
public class UserCenterFragment extends BaseFragment implements ContactDialog.ContactCallback {


    public static final String ARG_INDEX = "index";
    @ViewInject(R.id.txt_swipe_amount)
    private TextView downloadCountText;
    @ViewInject(R.id.textViewUserName)
    private TextView nicknameText;
    @ViewInject(R.id.textViewUserId)
    private TextView userIdText;
    @ViewInject(R.id.user_level)
    private TextView levelText;
    @ViewInject(R.id.user_vip_level)
    private TextView vipLevelText;
    @ViewInject(R.id.photo_layout)
    private ConstraintLayout userInfoLayout;
    @ViewInject(R.id.text_sign)
    private TextView signButton;

    @ViewInject(R.id.progress_exp)
    private ProgressBar expProgress;
    @ViewInject(R.id.exp_level_text)
    private TextView expLevelText;
    @ViewInject(R.id.next_level_text)
    private TextView nextLevelText;
    @ViewInject(R.id.exp_diff_text)
    private TextView expDiffText;
    @ViewInject(R.id.msg_count)
    private TextView messageBadge;
    @ViewInject(R.id.icon_sign)
    private ImageView signIcon;
    @ViewInject(R.id.icontask)
    private ImageView taskTipIcon;
    @ViewInject(R.id.tip_task)
    private TextView taskTipDot;
    @ViewInject(R.id.tip_vip)
    private ImageView vipTipDot;

    @ViewInject(R.id.icon_update)
    private ImageView updateBadge;

    @ViewInject(R.id.icon_user)
    private ImageView avatar;
    @ViewInject(R.id.login_tip)
    private TextView loginTip;

    private Dialog loginDialog;
    private Dialog bindPhoneDialog;
    private UserInfo userInfo;
    /**
     * A login snapshot taken at the start of each refresh; most click cases read this snapshot,
     * while a few call isLoggedIn() again.
     */
    private boolean loggedIn;

    public static UserCenterFragment newInstance(int index, String title) {
        UserCenterFragment fragment = new UserCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Created on the first chat tap and reused after that.
     */
    private ContactDialog servicePopup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        created = true;

    }

    /**
     * Set in onCreate so that visibility changes arriving before it are ignored.
     */
    private boolean created;

    @Override
    public void onUserVisibleChanged(boolean isVisibleToUser) {
        super.onUserVisibleChanged(isVisibleToUser);

        if (!created) return;

        if (isVisibleToUser) {
            refresh();
        }
    }

    private void refresh() {
        // loggedIn has to be updated before refreshUserInfo, because refreshUserInfo chooses
        // between the logged-in and logged-out header using it.
        loggedIn = isLoggedIn();
        refreshUserInfo();
        setBadgeCount(GameDownloadManager.getInstance(getContext()).getDownloadCount());
        boolean versionUpdate = SharedPrefs.getInstance(getActivity()).getBoolean("versionUpdate");
        updateBadge.setVisibility(versionUpdate ? View.VISIBLE : View.GONE);

        // The three requests name their result methods by id; a logged-out user gets no requests,
        // and clearTips resets the cached tips instead.
        if (loggedIn) {
            UserApiClient.getInstance(getActivity()).fetchUserLevel(this, "successLevel", "errorLevel");
            UserApiClient.getInstance(getActivity()).fetchWelfareTip(this, "successWelfareTip", "errorWelfareTip");
            UserGameService.getInstance(getActivity()).loadTaskCenter(this, "successTask", "errorTask");
        } else {
            clearTips();
        }

        // The service contact info is read from DataCache. If it is absent, a load is started, and
        // until it arrives the chat tap shows a toast.
        serviceModel = (ServiceModel) DataCache.getInstance().get("serviceModel");
        if (serviceModel == null) {
            ConfigService.getInstance(getActivity()).loadServiceInfo();
        }
    }

    @CallbackMethod(id = "service")
    private void onServiceChanged() {
        // Re-reads the contact info from DataCache when the service callback arrives.
        serviceModel = (ServiceModel) DataCache.getInstance().get("serviceModel");
    }

    @CallbackMethod(id = "successWelfareTip")
    private void onWelfareTipSuccess(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // optBoolean gives false for a missing key. A missing isSign therefore counts as not
            // signed, which shows the sign prompt.
            boolean isSign = jsonObj.optBoolean("isSign");
            boolean isVipWelfare = jsonObj.optBoolean("isVipWelfare");
            DataCache.getInstance().put("isSign", isSign);
            DataCache.getInstance().put("vipTip", isVipWelfare);
            refreshTips();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @CallbackMethod(id = "successTask")
    private void onTaskCenterLoaded(TaskCenterParse taskCenterParse) {
        // The task tip is cached so refreshTips can read it with the other tips.
        boolean isTask = hasUnfinishedTask(taskCenterParse);
        DataCache.getInstance().put("taskTip", isTask);
        refreshTips();
    }

    /**
     * Returns true at the first task item whose taskStatus is 1. A null or empty task list or item
     * list counts as none, so the result is false.
     */
    private boolean hasUnfinishedTask(TaskCenterParse taskCenterParse) {
        if (taskCenterParse.taskList != null && taskCenterParse.taskList.size() > 0) {
            for (TaskModel taskModel : taskCenterParse.taskList) {
                if (taskModel.taskItemList != null && taskModel.taskItemList.size() > 0) {
                    for (TaskItemModel taskItemModel : taskModel.taskItemList) {
                        if (taskItemModel.taskStatus == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registering before refresh means the result methods of requests sent during refresh can
        // be dispatched to this fragment.
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_user_center_layout, null);
        ViewInjector.inject(this, view);
        // refresh runs only after injection, because it writes to the injected views.
        setupHeaderOffset(view, true);
        refresh();
        return view;
    }

    public void refreshUserInfo() {

        if (loggedIn) {
            // Logged in, the UserInfo cached under UserInfo must be present; it is read without a
            // null check.
            userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
            loginTip.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            signButton.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            vipLevelText.setVisibility(View.VISIBLE);
            userIdText.setVisibility(View.VISIBLE);

            // The avatar URL is the user icon with a fixed query suffix appended.
            ImageLoader.loadGif(getActivity())
                    .load(userInfo.usericon + "?imageView2/2/w/160/h/160")
                    .into(avatar);
            nicknameText.setText(userInfo.nickname);
            userIdText.setText("ID：" + userInfo.outUserId);
            vipLevelText.setText("VIP" + userInfo.vipLevel);

            refreshLevel();

        } else {
            loginTip.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.GONE);
            signButton.setVisibility(View.GONE);

            levelText.setVisibility(View.GONE);
            vipLevelText.setVisibility(View.GONE);
            userIdText.setVisibility(View.GONE);
            // Logged out, the name field shows the register/login label and the avatar shows the
            // default login icon.
            nicknameText.setText("注册/登录");
            avatar.setImageResource(R.mipmap.wd_login_icon);
        }
    }

    @CallbackMethod(id = "successLevel")
    private void onLevelSuccess() {
        // Redraws the level block from the UserInfo in DataCache when the level request succeeds.
        refreshLevel();
    }

    public void setMessageCount(int count) {
        // Zero or negative hides the badge. Counts from 1 to 99 are shown as they are, and 100 or
        // more shows 99+; for example, 150 shows 99+.
        if (count <= 0) {
            messageBadge.setVisibility(View.GONE);
        } else {
            messageBadge.setVisibility(View.VISIBLE);
            if (count < 100) {
                messageBadge.setText(count + "");
            } else {
                messageBadge.setText("99+");
            }
        }
    }

    private void refreshTips() {

        // The defaults match what clearTips writes: no task or VIP dot, and signed in. A missing
        // isSign therefore shows the greyed signed state and hides the sign icon.
        boolean isTask = (Boolean) DataCache.getInstance().getOrDefault("taskTip", false);
        boolean isVip = (Boolean) DataCache.getInstance().getOrDefault("vipTip", false);
        boolean isSign = (Boolean) DataCache.getInstance().getOrDefault("isSign", true);

        taskTipDot.setVisibility(isTask ? View.VISIBLE : View.GONE);
        taskTipIcon.setVisibility(isTask ? View.VISIBLE : View.GONE);
        vipTipDot.setVisibility(isVip ? View.VISIBLE : View.GONE);

        setSignState(isSign);

        ((HomeActivity) getActivity()).updateMineBadge();
    }

    /**
     * Writes the logged-out defaults into DataCache and resets the message count there and on the
     * badge, so refreshTips and other readers see no pending tips.
     */
    private void clearTips() {
        DataCache.getInstance().put("taskTip", false);
        DataCache.getInstance().put("vipTip", false);
        DataCache.getInstance().put("isSign", true);
        setMessageCount(0);
        DataCache.getInstance().put("msgCount", 0);
        refreshTips();
    }

    private void refreshLevel() {
        // convertExpLevel runs before expLevel, nextLevel, nextDifValue and expPercent are read. A
        // nextLevel of -1 shows the max-level text instead of a next level.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        userInfo.convertExpLevel();

        levelText.setText("LV." + userInfo.expLevel);
        expLevelText.setText("LV." + userInfo.expLevel);
        nextLevelText.setText(userInfo.nextLevel == -1 ? "已满级" : "LV." + userInfo.nextLevel);
        expDiffText.setText(userInfo.nextDifValue);
        expProgress.setProgress(userInfo.expPercent);
    }

    private void setSignState(boolean isSign) {
        // A signed state greys the button and hides the sign icon; an unsigned state uses the pink
        // background and shows the icon.
        signButton.setText(isSign ? "已签到" : "签到");
        signIcon.setVisibility(isSign ? View.GONE : View.VISIBLE);
        signButton.setBackgroundResource(isSign ? R.drawable.ic_sign_grey : R.drawable.ic_sign_pink);
    }

    @ViewClick(values = {R.id.more, R.id.btn_game_home,
            R.id.icon_user, R.id.textViewUserName, R.id.textViewUserId,
            R.id.user_level, R.id.user_vip_level,
            R.id.text_sign, R.id.photo_layout, R.id.inpeoplec,
            R.id.lay_balance, R.id.lay_my_discount, R.id.lay_vip_welfare, R.id.lay_article,
            R.id.lay_my_homepage, R.id.lay_task_center, R.id.lay_my_gift, R.id.lay_my_game,
            R.id.lay_my_collect, R.id.icon_chat})
    private void onViewClick(View v) {
        // Entries that need a login fall through to the next case when the user is not logged in,
        // ending in the login prompt.
        switch (v.getId()) {
            // Logged out, these profile views fall into the inpeoplec case, which opens
            // LoginActivity directly instead of the login dialog.
            case R.id.icon_user:
            case R.id.textViewUserName:
            case R.id.textViewUserId:
                if (loggedIn) {
                    Intent intent = new Intent(getActivity(), PersonalPageActivity.class);
                    intent.putExtra("uid", userInfo.uid);
                    startActivity(intent);
                    break;
                }
            case R.id.inpeoplec:
                if (!loggedIn) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            // These cases check isLoggedIn() afresh instead of the snapshot. Logged out, a
            // task-center tap falls through every later logged-in case until it reaches the login
            // dialog.
            case R.id.photo_layout:
            case R.id.lay_task_center:
            case R.id.user_level:
                if (isLoggedIn()) {
                    startActivity(new Intent(getActivity(), TaskCenterActivity.class));
                    break;
                }
            case R.id.lay_vip_welfare:
            case R.id.user_vip_level:
                if (isLoggedIn()) {
                    Intent vipIntent = new Intent(getActivity(), VipCenterActivity.class);
                    vipIntent.putExtra("title", "VIP福利");
                    vipIntent.putExtra("url", AppConstants.WELFARE_URL);
                    startActivity(vipIntent);
                    break;
                }
            // Logged in and already signed, this case does nothing. Logged out, it falls through
            // to the cases below.
            case R.id.text_sign:
                if (loggedIn) {
                    userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                    boolean isSign = (Boolean) DataCache.getInstance().getOrDefault("isSign", true);
                    if (!isSign) {
                        // Signing needs a bound phone. With an empty phone, a reusable confirm
                        // dialog offers BindPhoneActivity with type 21, and no sign request is
                        // sent.
                        if (TextUtils.isEmpty(userInfo.phone)) {
                            if (bindPhoneDialog == null) {
                                bindPhoneDialog = DialogUtils.createConfirmDialog(
                                        getActivity(), "需要绑定手机号才能签到哦", "取消", "立即绑定", true, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogUtils.CONFIRM) {
                                                    Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                                                    intent.putExtra("type", 21);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                            }
                            bindPhoneDialog.show();
                            break;
                        }

                        // The loading view stays until the successSign or errorSign method hides
                        // it.
                        showLoading("正在签到");
                        UserApiClient.getInstance(getActivity()).signIn(this, "successSign", "errorSign");
                    }
                    break;
                }
            case R.id.lay_balance:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), WalletActivity.class));
                    break;
                }
            case R.id.lay_my_discount:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyCouponActivity.class));
                    break;
                }
            case R.id.lay_article:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                    break;
                }
            case R.id.lay_my_gift:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyGiftsActivity.class));
                    break;
                }
            case R.id.lay_my_game:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyGamesActivity.class));
                    break;
                }
            case R.id.lay_my_homepage:
                if (loggedIn) {
                    Intent intent = new Intent(getActivity(), PersonalPageActivity.class);
                    intent.putExtra("uid", userInfo.uid);
                    startActivity(intent);
                    break;
                }
            // The last login-gated case. Any logged-out tap that reached here shows one lazily
            // created login dialog, and its confirm button opens LoginActivity.
            case R.id.lay_my_collect:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyCollectActivity.class));
                    break;
                }
                if (loginDialog == null) {
                    loginDialog = DialogUtils.createDefaultDialog(getActivity(), "您还没有登录，是否立即去登录？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        }
                    });

                }
                loginDialog.show();
                break;
            // The download manager, settings and chat entries need no login, so they sit after the
            // fall-through chain.
            case R.id.btn_game_home:
                startActivity(new Intent(getActivity(), DownloadManagerActivity.class));
                break;
            case R.id.more:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.icon_chat:
                // Without cached contact info, a toast is shown and the popup is not opened.
                if (serviceModel == null) {
                    Toast.makeText(getActivity(), "您操作太快，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (servicePopup == null) {
                    servicePopup = new ContactDialog(getActivity(), this);
                }
                servicePopup.showDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onOption(ContactDialog dialog, int flag) {
        // Flag 2 dials the service phone and flag 1 opens the chat URI; any other flag does
        // nothing.
        if (flag == 2) {
            dialPhone();
        } else if (flag == 1) {
            openQq();
        }
    }

    private void openQq() {
        try {
            // The chat URI embeds serviceModel.cQQ. Any exception while starting the activity
            // shows the not-installed toast.
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + serviceModel.cQQ;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "没有安装QQ", Toast.LENGTH_SHORT).show();
        }
    }

    private void dialPhone() {
        try {
            // ACTION_DIAL opens a dialer with the service number filled in, without placing the
            // call. If no activity can handle it, the not-supported toast is shown.
            Uri uri = Uri.parse("tel:" + serviceModel.tel);
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "不支持电话", Toast.LENGTH_SHORT).show();
        }
    }

    @CallbackMethod(id = "ExpUpdate")
    private void onExpUpdate() {
        // Only shows a toast with the new level from the cached UserInfo; the level views are
        // redrawn by refreshLevel elsewhere.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        Toast.makeText(getActivity(), "恭喜您升级到 LV." + userInfo.expLevel, Toast.LENGTH_SHORT).show();

    }

    @CallbackMethod(id = "successSign")
    private void onSignSuccess(int exp, int coins) {
        hideLoading();
        // Redraws the level and tips from DataCache after signing, then shows the reward dialog
        // with the coins and exp returned.
        refreshLevel();
        refreshTips();
        new RewardDialog(getActivity(), coins, exp).showDialog();
    }

    @CallbackMethod(id = "errorSign")
    private void onSignError(int code, String msg) {
        hideLoading();
        // Clears the loading view and shows the server message.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    @CallbackMethod(id = "setDownCount")
    public void setBadgeCount(int count) {
        if (count <= 0) {
            downloadCountText.setVisibility(View.GONE);
        } else {
            downloadCountText.setText(count >= 100 ? "99+" : (count + ""));
            downloadCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The contact info used by the chat popup, phone and chat actions. It stays null until
     * DataCache holds a serviceModel.
     */
    private ServiceModel serviceModel;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so result methods are not dispatched to a
        // fragment whose views are gone.
        CallbackDispatcher.getInstance().unregister(this);
    }


}
