/*
 * Presents an available app update, passed in as a VersionModel, and drives its download and
 * install. The action button either queues the new APK with GameDownloadManager or, once a
 * finished download has been reported, installs the file found at the resolved download path. For
 * a forced update the cancel button is hidden, back presses are ignored, and the activity
 * registers itself as progress listener, so the bar fills in place until status 200 swaps in the
 * install layout. A non-forced update is queued and the screen closes straight away.
 */
package live.eyo.app.ui.home.usercenter.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.io.File;

import live.game.DownloadPathResolver;
import live.game.GameDownloadManager;
import live.game.LogUtils;
import live.game.ProgressListener;
import live.game.ViewInjector;
import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.download.impl.DownloadInfo;
import live.eyo.app.ui.home.usercenter.model.VersionModel;

/**
 * 新版本访问界面，负责展示新版本信息.
 */
@ContentView(R.layout.version_activity)
public class NewVersionActivity extends BaseActivity implements ProgressListener {

    //新版本标题TextView
    @ViewInject(R.id.version_title)
    private TextView titleText;

    //新版本描述TextView
    @ViewInject(R.id.version_desc)
    private TextView descText;

    //LinearLayout 下载布局，下载开始到下载完成的时间内显示.
    @ViewInject(R.id.readyDownLayout)
    private LinearLayout downloadLayout;

    //LinearLayout 安装布局，下载结束之后现实.
    @ViewInject(R.id.readyInstallLayout)
    private LinearLayout installLayout;

    //ProgressBar 进度条，展示实时下载进度
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;

    //TextView 进度描述，展示下载的大小.
    @ViewInject(R.id.progressSizeText)
    private TextView progressSizeText;

    //TextView 百分比进度描述.
    @ViewInject(R.id.progressPercentText)
    private TextView progressPercentText;

    //VersionModel 版本信息模型.
    private VersionModel versionModel;

    //强制更新
    private boolean forceUpdate;

    //TextView 底部的按钮.
    @ViewInject(R.id.tv_tonjp)
    private TextView actionButton;

    //TextView 取消按钮.
    @ViewInject(R.id.tv_jump)
    private TextView cancelButton;

    //安装是否准备就绪
    private boolean installReady = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjector.inject(this);
        // The caller must put a VersionModel under the key versionModel, because showVersion
        // dereferences it at once.
        versionModel = (VersionModel) getIntent().getSerializableExtra("versionModel");
        showVersion();
    }

    /**
     * 更新对应的版本信息.
     */
    private void showVersion(){
        // For version number 2.1 the title reads 【2.1】  全新升级.
        titleText.setText("【"+versionModel.getVersionNo()+"】"+"  全新升级");
        descText.setText(versionModel.getVersionDesc());
        // forceUpdate is cached here because the click handler, onBackPressed and onDestroy all
        // branch on it later.
        forceUpdate = versionModel.isForceUpdate();
        if (forceUpdate) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处理点击事件.
     */
    @ViewClick(values = {R.id.tv_tonjp, R.id.tv_jump, R.id.iv_close, R.id.tv_user_agreement})
    private void onViewClick(View view){
        switch (view.getId()){
            case R.id.tv_tonjp :
                // installReady is set only in onProgress, and within this class the progress
                // listener is registered only for forced updates, so a non-forced update takes the
                // download branch.
                if (installReady) {
                    File apkFile = new File(DownloadPathResolver.getDownloadFilePath(this, "亿游eyo.apk"));
                    if (apkFile.exists()){
                        installApk(apkFile.getAbsolutePath());
                    } else {
                        Toast.makeText(this,"安装包不存在",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String packageName = getPackageName();
                    LogUtils.debug("应用包名：" + packageName);
                    // The id eyo is what onProgress filters on, so progress events from other
                    // downloads are ignored.
                    DownloadInfo downloadInfo = new DownloadInfo("eyo", "亿游", packageName, "");
                    downloadInfo.mUri = versionModel.getDownloadUrl();
                    downloadInfo.name = "亿游";
                    downloadInfo.isAutoInstall = 1;
                    GameDownloadManager.getInstance(this).addDownload(downloadInfo);
                    if (forceUpdate) {
                        // Only forced updates watch progress, since only they keep this screen
                        // open; the layouts switch to the progress view at the same time.
                        GameDownloadManager.getInstance(this).setProgressListener(this);
                        downloadLayout.setVisibility(View.VISIBLE);
                        installLayout.setVisibility(View.GONE);
                    }
                }
            // tv_tonjp has no break, so after installing or queuing it falls through to
            // onBackPressed, which closes a non-forced screen and does nothing for a forced one.
            case R.id.tv_jump :
            case R.id.iv_close : onBackPressed();break;
        }
    }


    /**
     * 屏蔽onBackPressed方法，只有非强制更新状态下才会退出.
     */
    @Override
    public void onBackPressed() {
        if (!forceUpdate){
            super.onBackPressed();
        }
    }

    @Override
    public void onProgress(DownloadProgressInfo progressInfo) {
        // The listener receives events for any download, so only those whose apkId is eyo, as set
        // when the download was queued, are handled.
        if ("eyo".equals(progressInfo.apkId)) {
            switch (progressInfo.mStatus) {
                case 200:
                    // Status 200 is treated as finished: the next tap on the action button
                    // installs instead of downloading, and later events are no longer delivered
                    // here.
                    installReady = true;
                    downloadLayout.setVisibility(View.GONE);
                    installLayout.setVisibility(View.VISIBLE);
                    GameDownloadManager.getInstance(this).setProgressListener(null);  //移除监听
                    actionButton.setText("开始安装");
                    break;
                case 201:
                    // Status 201 carries running byte totals: with 5242880 of 20971520 bytes done,
                    // the bar max is 20971520 and its progress 5242880, a quarter full, while the
                    // texts show the formatted size and percentage.
                    updateProgress((int) progressInfo.mOverallTotal, ""
                            + DownloadPathResolver.formatSize(progressInfo.mOverallProgress),
                            (int) progressInfo.mOverallProgress, DownloadPathResolver
                                    .formatPercent(progressInfo.mOverallProgress, progressInfo.mOverallTotal));
                    break;
            }
        }
    }

    /**
     * timeRemaining actually receives the formatted downloaded size, not a time.
     */
    private void updateProgress(int max, String timeRemaining, int progress, String progressPercent) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressSizeText.setText(timeRemaining);
        progressPercentText.setText(progressPercent);
    }

    @Override
    protected void onDestroy() {
        // The listener is only set for forced updates, so it is only cleared for them, which stops
        // the download manager from calling into this activity after it is destroyed.
        if (forceUpdate) {
            GameDownloadManager.getInstance(this).setProgressListener(null);  //移除监听
        }
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "升级页面";
    }
}
