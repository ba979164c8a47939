/*
 * Builds the settings screen: three switches persisted in SharedPrefs, a clear-cache row, version
 * check, about, account and login entries, and a logout button. onCreate binds the views, restores
 * the switch states with a default of true, sizes the cache folder, shows the version name and
 * asks ConfigService about updates. That answer arrives in the successCheck or errorCheck callback
 * and decides whether the version row opens NewVersionActivity or only shows a toast. Clearing the
 * cache pauses downloads, deletes on a worker thread and reports back through cacheHandler, which
 * refreshes the size on the main thread.
 */
package live.eyo.app.ui.home.usercenter.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.drararia.custom_library.callback.CallbackMethod;

import java.io.File;

import live.game.AppMetaData;
import live.game.AppStorage;
import live.game.CallbackDispatcher;
import live.game.ClickThrottle;
import live.game.ConfigService;
import live.game.DataCache;
import live.game.DialogUtils;
import live.game.FileUtils;
import live.game.GameDownloadManager;
import live.game.LogUtils;
import live.game.PublicCacheManager;
import live.game.SharedPrefs;
import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.VersionModel;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Message code the deletion thread sends to cacheHandler once the cache folder has been
     * emptied.
     */
    private static final int MESSAGE_CACHE_FINISH = 1;
    //WIFI下载 开关.
    private Switch switchWifiDownload;
    //推送消息 开关.
    private Switch switchPushMessages;
    //播放视频 开关.
    private Switch switchPlayVideo;
    //清除缓存的按钮背景布局.
    private RelativeLayout clearCacheLayout;
    //退出登录按钮.
    private TextView logoutButton;
    //清除缓存描述.
    private TextView cacheLabel;
    //缓存大小.
    private TextView cacheSizeText;
    //缓存的右箭头图标.
    private ImageView cacheArrowIcon;
    //版本名称
    private TextView versionText;
    //更新的小红点.
    private ImageView updateDot;
    //是否有新版本
    private boolean hasNewVersion;
    //当前最新的版本信息.
    private VersionModel latestVersion;
    //服务器推送信息
    private boolean pushEnabled;
    //缓存目录
    private File cacheDir;
    /**
     * The login and logout confirmation dialogs are built on first use and reused on later clicks.
     */
    private Dialog loginDialog;
    private Dialog logoutDialog;

    /**
     * The handler is created with the activity on the main thread, so without an explicit Looper
     * it delivers there, letting the worker thread in clearCache hand back the UI refresh.
     */
    private Handler cacheHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MESSAGE_CACHE_FINISH){
                dismissProgressDialog();
                // After the delete, the cached AppTheme entry is dropped and updateCacheSize
                // recounts the folder, disabling the row if nothing is left; returning true marks
                // the message handled.
                DataCache.getInstance().remove("AppTheme");
                updateCacheSize();
            }
            return true;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // Registration comes before checkVersion; the ids successCheck, errorCheck and
        // logoutSuccess match the methods annotated with CallbackMethod below, and onDestroy
        // unregisters.
        CallbackDispatcher.getInstance().register(this);
        // cacheDir is the folder this screen both sizes and empties.
        cacheDir = AppStorage.getRootDir(this);
        LogUtils.debug("缓存路径："+cacheDir.getPath());
        showMessage("设置",1);
        bindViews();
        // pushEnabled keeps the value seen on entry so onDestroy can compare it with the stored
        // setting. bindViews has already attached the listeners, so a setChecked that changes a
        // switch calls onCheckedChanged, which writes the same value back.
        pushEnabled = SharedPrefs.getInstance(this).getBoolean("switchPushMessages",true);
        switchPushMessages.setChecked(pushEnabled);
        switchWifiDownload.setChecked(SharedPrefs.getInstance(this).getBoolean("wifiDownload",true));
        switchPlayVideo.setChecked(SharedPrefs.getInstance(this).getBoolean("switchPlayVideo",true));
        updateCacheSize();
        showVersion();
        //检查版本
        checkVersion();
        //退出登录按钮的显隐控制.
        logoutButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置显示的版本.
     */
    public void showVersion(){
        String versionName = AppMetaData.getVersionName(this);
        // An empty name clears the text; otherwise a name like 1.2.0 shows as v1.2.0.
        if (versionName.length()!=0){
            versionText.setText("v"+versionName);
        }else{
            versionText.setText("");
        }
    }

    /**
     * 刷新缓存大小的显示.
     */
    private void updateCacheSize() {
        // The folder is sized on the calling thread, both in onCreate and after a clear. A size of
        // 0 greys the label, disables the row and hides the size and arrow; any other size
        // re-enables them and shows the formatted value.
        long size = FileUtils.getFolderSize(cacheDir);
        if (size == 0) {
            cacheLabel.setTextColor(getResources().getColor(R.color.color999999));
            clearCacheLayout.setEnabled(false);
            cacheSizeText.setVisibility(View.GONE);
            cacheArrowIcon.setVisibility(View.GONE);
        } else {
            cacheLabel.setTextColor(getResources().getColor(R.color.color3D3D3D));
            clearCacheLayout.setEnabled(true);
            cacheSizeText.setVisibility(View.VISIBLE);
            cacheArrowIcon.setVisibility(View.VISIBLE);
            cacheSizeText.setText(FileUtils.formatSize(size));
        }
    }

    /**
     * 绑定视图.
     */
    private void bindViews(){
        //WIFI下载开关.
        switchWifiDownload = findViewById(R.id.switchWifiDownload);
        switchWifiDownload.setOnCheckedChangeListener(this);

        //消息推送 开关.
        switchPushMessages = findViewById(R.id.switchPushMessages);
        switchPushMessages.setOnCheckedChangeListener(this);

        //播放视频 开关.
        switchPlayVideo = findViewById(R.id.switchPlayVideo);
        switchPlayVideo.setOnCheckedChangeListener(this);

        //清除缓存的按钮背景布局.
        clearCacheLayout = findViewById(R.id.clearCacheLayout);
        //检查版本
        ConstraintLayout checkVersionLayout = findViewById(R.id.checkVersionLayout);
        //关于
        RelativeLayout aboutLayout = findViewById(R.id.aboutLayout);
        //账户与安全
        RelativeLayout accountSecurityLayout = findViewById(R.id.accountSecurityLayout);
        //切换登录
        RelativeLayout switchLoginLayout = findViewById(R.id.switchLoginLayout);
        //为所有的布局增加点击事件
        clearCacheLayout.setOnClickListener(this);
        // All rows share this activity as click listener, and onClick tells them apart by view id.
        checkVersionLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        accountSecurityLayout.setOnClickListener(this);
        switchLoginLayout.setOnClickListener(this);
        //缓存描述
        cacheLabel = findViewById(R.id.cache_label);
        //缓存大小.
        cacheSizeText = findViewById(R.id.cache_size);
        //缓存的右箭头图标.
        cacheArrowIcon = findViewById(R.id.right_arrow_normal);
        //版本名称,小红点图标
        versionText = findViewById(R.id.tv_versionName);
        updateDot = findViewById(R.id.dotHint);
        //退出登录按钮.
        logoutButton = findViewById(R.id.loginOutButton);
        logoutButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //清除缓存的按钮背景布局.
            case R.id.clearCacheLayout: {
                DialogUtils.createDefaultDialog(this, "确定要删除所有缓存吗？(包括下载安装包)", true,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only a button index of 0 starts the clear; other indexes do nothing
                        // here.
                        if (i == 0){
                            clearCache();
                        }
                    }
                }).show();
                break;
            }
            //检查版本
            case R.id.checkVersionLayout: {
                // Taps that ClickThrottle.allowClick rejects are ignored.
                if (ClickThrottle.allowClick()) {
                    // hasNewVersion stays false until successCheck arrives, so a tap before the
                    // check answers shows the up-to-date toast. latestVersion is passed as the
                    // versionModel extra that NewVersionActivity requires.
                    if (hasNewVersion){
                        if (latestVersion != null){
                            Intent intent = new Intent(this,NewVersionActivity.class);
                            intent.putExtra("versionModel",latestVersion);
                            startActivity(intent);
                        }
                    }else{
                        Toast.makeText(this,"已是最新版本，无需更新",Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            }
            //关于
            case R.id.aboutLayout: {
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
            //账户与安全
            case R.id.accountSecurityLayout: {
                if (isLoggedIn()){
                    Intent intent = new Intent(this,PersonalAccountPagerActivity.class);
                    intent.putExtra("curPager",0);
                    startActivity(intent);
                    // The break sits inside the if, so a logged-out user falls through to the
                    // switch-login handling.
                    break;
                }
                //未登录时与切换登录的处理相同
            }

            //切换登录
            case R.id.switchLoginLayout: {
                // Also reached from the account row when logged out; logged-in users get the pager
                // with curPager 1 here, against 0 from the account row.
                if (isLoggedIn()){
                    Intent intent = new Intent(this,PersonalAccountPagerActivity.class);
                    intent.putExtra("curPager",1);
                    startActivity(intent);
                }else {
                    if (loginDialog == null){
                        loginDialog = DialogUtils.createDefaultDialog(this, "您还没有登录，是否立即去登录？", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM){
                                    startActivity(new Intent(SettingActivity.this,LoginActivity.class));
                                    // After LoginActivity is started, the settings screen closes
                                    // itself.
                                    onBackPressed();
                                }
                            }
                        });
                    }
                    loginDialog.show();
                }
                break;
            }
            //退出登录
            case R.id.loginOutButton: {
                if(logoutDialog == null){
                    logoutDialog = DialogUtils.createDefaultDialog(this, "确定要退出当前账号吗？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM){
                                logout();
                            }
                        }
                    });
                }
                logoutDialog.show();
                break;
            }
        }
    }


    /**
     * 清除缓存.
     */
    private void clearCache(){
        // The progress dialog stays up until cacheHandler receives MESSAGE_CACHE_FINISH and
        // dismisses it.
        showProgressDialog("正在删除，请稍候");
        //停止所有的下载
        GameDownloadManager.getInstance(SettingActivity.this).pauseAll();
        // Downloads are paused before deletion begins, since the confirmation warns that
        // downloaded packages are removed too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteRecursively(cacheDir, false);
                // Views may only be touched on the main thread, so the refresh is sent as a
                // message instead of being done on this worker thread.
                cacheHandler.sendEmptyMessage(MESSAGE_CACHE_FINISH);
            }
        }).start();

    }

    /**
     * 执行点击退出登录操作.
     */
    private void logout() {
        // PublicCacheManager is cleared and onLogoutSuccess is called directly, not through the
        // dispatcher.
        PublicCacheManager.getInstance(this).clear();
        onLogoutSuccess();
    }

    /**
     * 退出登录成功
     */
    @CallbackMethod(id = "logoutSuccess")
    private void onLogoutSuccess(Object...params) {
        // It removes the UserInfo, token and VerifyTime cache entries, passes updateLoginState
        // with true to CallbackDispatcher, then closes the screen.
        dismissProgressDialog();
        DataCache.getInstance().remove("UserInfo");
        DataCache.getInstance().remove("token");
        DataCache.getInstance().remove("VerifyTime");
        CallbackDispatcher.getInstance().registerKeyed("updateLoginState",Boolean.valueOf(true));
        onBackPressed();
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Each switch writes under its own key; onCreate reads the same keys with a default of
        // true, so a never-set value shows as on.
        switch (compoundButton.getId()){
            case R.id.switchWifiDownload:{
                //WIFI下载
                SharedPrefs.getInstance(this).putBoolean("wifiDownload",checked);
                break;
            }
            case R.id.switchPushMessages:{
                SharedPrefs.getInstance(this).putBoolean("switchPushMessages",checked);
                break;
            }
            case R.id.switchPlayVideo: {
                //播放视频
                SharedPrefs.getInstance(this).putBoolean("switchPlayVideo",checked);
                break;
            }
        }

    }



    /**
     * 检查应用的版本号，查询版本升级信息.
     */
    private void checkVersion() {
        int versionCode = AppMetaData.getVersionCode(this);
        // The installed versionCode goes to ConfigService as a string, along with the callback ids
        // for the two outcomes.
        ConfigService.getInstance(this).checkVersion(this, "2", String.valueOf(versionCode),"successCheck", "errorCheck");
    }

    /**
     * 获得版本信息成功.
     */
    @CallbackMethod(id = "successCheck")
    private void onCheckSuccess(Object...params) {
        //有更新
        SharedPrefs.getInstance(this).putBoolean("versionUpdate", true);
        //显示小红点
        updateDot.setVisibility(View.VISIBLE);
        hasNewVersion = true;
        // params[0] must be the VersionModel that the check delivers; it is kept for the version
        // row.
        latestVersion = (VersionModel) params[0];
    }

    /**
     * 获得版本信息错误.
     */
    @CallbackMethod(id = "errorCheck")
    private void onCheckError(Object...params) {
        //无更新
        SharedPrefs.getInstance(this).putBoolean("versionUpdate", false);
        //不显示小红点
        updateDot.setVisibility(View.GONE);
        // latestVersion is left as it was, but with hasNewVersion false the version row no longer
        // uses it.
        hasNewVersion = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate.
        CallbackDispatcher.getInstance().unregister(this);
        //服务器推送消息开关是否改变
        boolean hasChanged = SharedPrefs.getInstance(this).getBoolean("switchPushMessages",true) != pushEnabled;
    }

    @Override
    public String getPageName() {
        return "设置页面";
    }
}
