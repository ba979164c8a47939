/*
 * Drives the download button on game list items from the numeric GameInfo.state and turns taps on
 * it into download actions. applyButtonState and applyButtonText map each state to a label and a
 * button style, and for states 193, 198 and 201 they also fill the progress bar and two status
 * texts. handleActionClick maps the same state to an action: start a download (asking first on
 * mobile data when the Wi-Fi preference is on), pause, install the downloaded APK, launch the
 * installed package, or open H5GameActivity. gameInfo.state is shared mutable state: startDownload
 * sets it to 198, and checkInstalledFile resets it to 0 when the APK is unusable, which changes
 * what the next button update shows.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import java.io.File;
import java.text.DecimalFormat;

import live.eyo.app.analytics.model.EventInfo;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.download.impl.DownloadInfo;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameActionHelper {

    /**
     * Same value that the button switches and handleActionClick match as a literal for the "开始玩"
     * case, which opens H5GameActivity instead of downloading.
     */
    public static final int FLAG_1 = 20181123;
    /**
     * Bits read by setViewVisibilities: 1 divider, 4 sizeText, 8 playedText, 16 checkBox, 32
     * actionButton, 64 tagContainer, 128 rankText; the value 2 is read by none of its checks.
     */
    public static final int FLAG_BIT_1 = 1 << 0;
    public static final int FLAG_BIT_4 = 1 << 2;
    /**
     * Equals 5, the union of FLAG_BIT_1 and FLAG_BIT_4, so passing it shows the divider and
     * sizeText and hides everything else.
     */
    public static final int FLAG_BIT_5 = 1 << 2 | 1 << 0;
    public static final int FLAG_BIT_8 = 1 << 3;
    public static final int FLAG_BIT_16 = 1 << 4;
    public static final int FLAG_BIT_32 = 1 << 5;
    public static final int FLAG_BIT_64 = 1 << 6;
    public static final int FLAG_BIT_128 = 1 << 7;

    public static void updateButtons(Context context, GameInfo gameInfo, GameListAdapter.GameItemHolder holder) {
        applyButtonState(context, gameInfo, holder.actionButton, holder.progressBar, holder.statusText, holder.ratingText);
    }

    /**
     * States 193, 198 and 201 get the outline style; all other handled states get the filled
     * primary style. Only those three states write the progress views, so for any other state the
     * bar and texts keep whatever an earlier call put there.
     */
    public static void applyButtonState(Context context, GameInfo gameInfo, TextView actionButton, ProgressBar progressBar, TextView statusText, TextView ratingText) {
        int state = gameInfo.state;
        switch (state) {
            case 0:
                actionButton.setText("下载");
                setButtonStyle(context, actionButton, true);
                break;
            case 193:
                // Without a progress snapshot the label and style still switch to "继续", but the
                // bar and texts are left unchanged.
                if (gameInfo.downloadInfo != null && gameInfo.downloadInfo.mProgressInfo != null) {
                    DownloadProgressInfo progressInfo = gameInfo.downloadInfo.mProgressInfo;
                    updateProgressViews(progressBar, statusText, ratingText, (int) progressInfo.mOverallTotal, "暂停", (int) progressInfo.mOverallProgress, DownloadPathResolver.formatProgress(progressInfo.mOverallProgress, progressInfo.mOverallTotal));
                }
                actionButton.setText("继续");
                setButtonStyle(context, actionButton, false);
                break;
            case 198:
                // An empty bar (max 0, progress 0) with an empty progress text and the waiting
                // label "等待"; the button offers pause.
                updateProgressViews(progressBar, statusText, ratingText, 0, "等待", 0, "");
                actionButton.setText("暂停");
                setButtonStyle(context, actionButton, false);
                break;
            case 200:
                actionButton.setText("安装");
                setButtonStyle(context, actionButton, true);
                break;
            case 201:
                if (gameInfo.downloadInfo != null && gameInfo.downloadInfo.mProgressInfo != null) {
                    DownloadProgressInfo progressInfo = gameInfo.downloadInfo.mProgressInfo;
                    // The formatted speed becomes the status label and the formatProgress text
                    // goes to ratingText.
                    updateProgressViews(progressBar, statusText, ratingText, (int) progressInfo.mOverallTotal, DownloadPathResolver.formatSpeed(progressInfo.mCurrentSpeed * 1024.0f) + "", (int) progressInfo.mOverallProgress, DownloadPathResolver.formatProgress(progressInfo.mOverallProgress, progressInfo.mOverallTotal));
                }
                actionButton.setText("暂停");
                setButtonStyle(context, actionButton, false);
                break;
            case 202:
                actionButton.setText("打开");
                setButtonStyle(context, actionButton, true);
                break;
            case 204:
                actionButton.setText("更新");
                setButtonStyle(context, actionButton, true);
                break;
            // 206 and 207 leave the label, the style and the progress views exactly as they were.
            case 206:
            case 207:
                break;
            case 20181123:
                actionButton.setText("开始玩");
                setButtonStyle(context, actionButton, true);
                break;
            default:
                actionButton.setText("失败");
                setButtonStyle(context, actionButton, true);
                break;
        }
    }

    /**
     * 设置按钮状态及文本
     *
     * @param context
     * @param gameInfo
     * @param holder
     */
    public static void applyButtonText(final Context context, GameInfo gameInfo, GameListAdapter.GameItemHolder holder) {
        // Unlike applyButtonState, this uses longer labels and calls setButtonStyle only for
        // 20181123, so every other state keeps whatever style the button last had.
        int state = gameInfo.state;

        switch (state) {
            case 0:
                holder.actionButton.setText("下载游戏 (" + FileUtils.formatSize(gameInfo.gameSize) + ")");
                break;
            case 201:
                //进度更新
                if (gameInfo.downloadInfo != null && gameInfo.downloadInfo.mProgressInfo != null) {
                    DownloadProgressInfo progressInfo = gameInfo.downloadInfo.mProgressInfo;
                    updateProgressFromBinding(holder, (int) progressInfo.mOverallTotal, DownloadPathResolver.formatSpeed(progressInfo.mCurrentSpeed * 1024) + "", (int) progressInfo.mOverallProgress, DownloadPathResolver.formatProgress(progressInfo.mOverallProgress, progressInfo.mOverallTotal));
                    // For example, 512 of 2048 bytes gives the label "已下载25.0%".
                    holder.actionButton.setText("已下载" + formatPercent(progressInfo));
                }
                break;
            case 193:
                if (gameInfo.downloadInfo != null && gameInfo.downloadInfo.mProgressInfo != null) {
                    DownloadProgressInfo progressInfo = gameInfo.downloadInfo.mProgressInfo;
                    updateProgressFromBinding(holder, (int) progressInfo.mOverallTotal, "暂停", (int) progressInfo.mOverallProgress, DownloadPathResolver.formatProgress(progressInfo.mOverallProgress, progressInfo.mOverallTotal));
                    // Here the label changes only when a snapshot exists; without one the button
                    // keeps its previous text.
                    holder.actionButton.setText("点击继续");
                }
                break;
            case 198:
                updateProgressFromBinding(holder, 0, "等待", 0, "");
                holder.actionButton.setText("准备下载");
                break;
            case 200:
                holder.actionButton.setText("立即安装");
                break;
            case 202:
                holder.actionButton.setText("进入游戏");
                break;
            case 20181123:
                holder.actionButton.setText("开始玩");
                setButtonStyle(context, holder.actionButton, false);
                break;
            case 206:
            case 207:
                break;
            case 204:
                holder.actionButton.setText("更新游戏");
                break;
            default:
                holder.actionButton.setText("失败");
                break;
        }
    }

    /**
     * Computes progress times 100 over total in doubles and formats to one decimal, e.g. 1 of 3
     * gives 33.333… and so "33.3%".
     */
    private static String formatPercent(DownloadProgressInfo progressInfo) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        double overallProgress = progressInfo.mOverallProgress;
        double overallTotal = progressInfo.mOverallTotal;
        overallProgress *= 100;
        // With a zero total this double division does not throw; it yields infinity or NaN, and
        // that value is formatted instead of a number.
        overallProgress /= overallTotal;
        String s = decimalFormat.format(overallProgress);
        return s + "%";
    }

    /**
     * 设置按钮样式
     *
     * @param context
     * @param actionButton
     */
    private static void setButtonStyle(Context context, TextView actionButton, boolean isPrimary) {
        // true gives the filled primary background with white text; false gives the stroked
        // background with primary-coloured text.
        actionButton.setBackgroundResource(isPrimary ? R.drawable.qygame_shape_round_primary : R.drawable.qygame_shape_round_stroke);
        actionButton.setTextColor(isPrimary ? context.getResources().getColor(R.color.qygame_white) : context.getResources().getColor(R.color.qygame_primary));
    }

    /**
     * progressBar must be non-null and is always made visible; statusText and ratingText may be
     * null and are then skipped.
     */
    private static void updateProgressViews(ProgressBar progressBar, TextView statusText, TextView ratingText, int maxProgress, String statusLabel, int currentProgress, String progressText) {
        progressBar.setVisibility(View.VISIBLE);
        // Max is set before progress because ProgressBar clamps progress to the current max, so a
        // stale smaller max would cap the new value.
        progressBar.setMax(maxProgress);
        progressBar.setProgress(currentProgress);
        // Logs the label as a speed on every call, including the "暂停" and "等待" labels.
        LogUtils.info("速度：" + statusLabel + "，当前时间：" + System.currentTimeMillis());
        if (statusText != null) {
            statusText.setText(statusLabel);
        }
        if (ratingText != null) {
            ratingText.setText(progressText);
        }
    }

    private static void updateProgressFromBinding(GameListAdapter.GameItemHolder holder, int maxProgress, String statusLabel, int currentProgress, String progressText) {
        updateProgressViews(holder.progressBar, holder.statusText, holder.ratingText, maxProgress, statusLabel, currentProgress, progressText);
    }


    /**
     * A set bit shows the view. A clear bit hides divider, tagContainer and playedText as INVISIBLE,
     * so they keep their space, while the others become GONE. Views missing from the holder are
     * skipped.
     */
    public static void setViewVisibilities(GameListAdapter.GameItemHolder holder, int flags) {

        // Example: flags 36 (FLAG_BIT_32 | FLAG_BIT_4) shows actionButton and sizeText, makes
        // divider, tagContainer and playedText INVISIBLE, and makes checkBox and rankText GONE.
        if (holder.divider != null)
            holder.divider.setVisibility(((flags & FLAG_BIT_1) == FLAG_BIT_1) ? View.VISIBLE : View.INVISIBLE);

        if (holder.checkBox != null)
            holder.checkBox.setVisibility(((flags & FLAG_BIT_16) == FLAG_BIT_16) ? View.VISIBLE : View.GONE);

        if (holder.tagContainer != null)
            holder.tagContainer.setVisibility(((flags & FLAG_BIT_64) == FLAG_BIT_64) ? View.VISIBLE : View.INVISIBLE);

        if (holder.playedText != null)
            holder.playedText.setVisibility(((flags & FLAG_BIT_8) == FLAG_BIT_8) ? View.VISIBLE : View.INVISIBLE);

        if (holder.actionButton != null)
            holder.actionButton.setVisibility(((flags & FLAG_BIT_32) == FLAG_BIT_32) ? View.VISIBLE : View.GONE);

        if (holder.sizeText != null)
            holder.sizeText.setVisibility(((flags & FLAG_BIT_4) == FLAG_BIT_4) ? View.VISIBLE : View.GONE);

        if (holder.rankText != null) {
            holder.rankText.setVisibility(((flags & FLAG_BIT_128) == FLAG_BIT_128) ? View.VISIBLE : View.GONE);
        }


    }

    /**
     * 执行具体的操作
     *
     * @param context
     * @param gameInfo
     */
    public static void handleActionClick(final Context context, GameInfo gameInfo, String activityName) {
        int state = gameInfo.state;
        // Only state 200 skips the progress refresh at the end; every other path, including the
        // no-op 206 and 207, refreshes.
        boolean isRefresh = true;
        switch (state) {
            case 200://下载完成

                // context must be a BaseActivity here or the cast throws. When the check fails,
                // the state has already been reset to 0, so the next button update offers a fresh
                // download.
                if (checkInstalledFile(context, gameInfo)) {
                    String path = DownloadPathResolver.resolveDownloadPath(context, gameInfo.gameName + gameInfo.gameId + ".apk");
                    ((BaseActivity) context).installApk(path);
                } else {
                    Toast.makeText(context, "文件丢失", Toast.LENGTH_SHORT).show();
                }
                isRefresh = false;
                break;
            case 202://安装完成
            case 205:

                //必须验证是否安装
                if (!DeviceInfo.isAppInstalled(context, gameInfo.gamePackage)) {
                    Toast.makeText(context, "游戏未安装", Toast.LENGTH_SHORT).show();
                    checkInstalledFile(context, gameInfo);
                } else {
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(gameInfo.gamePackage);
                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity, and the tap then does nothing.
                    if (launch != null) {
                        context.startActivity(launch);
                    }
                }
                break;
            case 20181123: {
                // The game list is updated before the game is put in DataCache under
                // "DetailGameInfo" and the activity is started.
                GameDownloadManager.getInstance(context).updateGameList(gameInfo, true);

                //启动 webview
                DataCache.getInstance().put("DetailGameInfo", gameInfo);
                Intent intent = new Intent(context, H5GameActivity.class);
                // context must be an Activity for this cast; the transition name "shareAnim" is
                // set on a new, unattached View.
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(((Activity) context),
                                TransitionNameUtils.setTransitionName(new View(context), "shareAnim"));
                Bundle bundle = options.toBundle();
                ActivityLauncher.startActivity(context, intent, bundle);
            }
            break;
            case 0://未安装

                confirmMobileDownload(context, gameInfo, activityName);

                break;
            case 198://等待下载

                // Waiting and downloading both pause, matching the "暂停" label both states show.
                GameDownloadManager.getInstance(context).pauseDownload(gameInfo);
                break;
            case 201://下载中

                GameDownloadManager.getInstance(context).pauseDownload(gameInfo);
                break;
            case 206:
            case 207:
                break;
            default:
                confirmMobileDownload(context, gameInfo, activityName);
                break;
        }
        // When confirmMobileDownload shows its dialog, this refresh runs before the user answers,
        // and the dialog's confirm path refreshes again after starting.
        if (isRefresh) {
            GameDownloadManager.getInstance(context).refreshProgress(gameInfo);
        }
    }

    /**
     * Starts from a zeroed snapshot with the given state. It copies totals from the nested
     * progress info when present, otherwise from mTotalBytes and mCurrentBytes; a null
     * downloadInfo leaves them at 0. apkId is set in every case.
     */
    public static DownloadProgressInfo createProgressInfo(DownloadInfo downloadInfo, int state, String apkId) {
        DownloadProgressInfo progressInfo = new DownloadProgressInfo(0L, 0L, 0L, 0f, state);

        if (downloadInfo != null) {
            if (downloadInfo.mProgressInfo != null) {
                progressInfo.mOverallTotal = downloadInfo.mProgressInfo.mOverallTotal;
                progressInfo.mOverallProgress = downloadInfo.mProgressInfo.mOverallProgress;
            } else {
                progressInfo.mOverallTotal = downloadInfo.mTotalBytes;
                progressInfo.mOverallProgress = downloadInfo.mCurrentBytes;
            }
        }

        progressInfo.apkId = apkId;
        return progressInfo;
    }


    /**
     * 下载提示
     *
     * @param context
     * @param gameInfo
     */
    private static void confirmMobileDownload(final Context context, final GameInfo gameInfo, String activityName) {
        // 检查网络并给出提示
        boolean isWifiMode = SharedPrefs.getInstance(context).getBoolean("wifiDownload", true);

        // getNetworkType must not return null, since equals is called on it. The prompt appears
        // only when the "wifiDownload" preference (default true) is on and the type is exactly
        // "MOBILE"; any other type starts at once.
        boolean runningInMobile = NetworkUtils.getNetworkType(context)
                .equals("MOBILE");
        if (isWifiMode && runningInMobile) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the confirm button starts the download; any other button does nothing.
                    if (which == DialogUtils.CONFIRM) {
                        startDownload(context, gameInfo, activityName);
                        GameDownloadManager.getInstance(context).refreshProgress(gameInfo);
                    }
                }
            };

            Dialog dda = DialogUtils.createDefaultDialog(context, "当前为移动数据流量，继续下载将消耗流量,是否要继续下载?", true, listener);

            dda.show();

        } else {
            startDownload(context, gameInfo, activityName);
        }

    }

    private static void startDownload(Context context, GameInfo gameInfo, String activityName) {
        // 开始下载任务
        gameInfo.state = 198;
        GameDownloadManager.getInstance(context).startDownload(gameInfo);
        EventInfo eventInfo = new EventInfo();
        eventInfo.activityName = activityName;
        eventInfo.beginTime = DateUtils.formatIsoDateTime(System.currentTimeMillis());
        eventInfo.gameId = gameInfo.gameId;
        eventInfo.gameSize = gameInfo.gameSize;
        eventInfo.gameVersion = gameInfo.gameVersion;
        eventInfo.packageName = gameInfo.gamePackage;
        // The network type is read again here, so after a delayed dialog confirm it reflects the
        // network at that moment.
        String networkType = NetworkUtils.getNetworkType(context);
        if (networkType.equals("WIFI")) {
            //wifi
            eventInfo.useNetWork = "1";
        } else if (networkType.equals("MOBILE")) {
            //数据网络
            eventInfo.useNetWork = "2";
        } else {
            //其他
            eventInfo.useNetWork = "3";
        }
        // An event is saved only when none exists yet for this package, so later downloads of the
        // same package keep the first record.
        if (AnalyticsStore.getInstance(context).findEvent(gameInfo.gamePackage) == null) {
            AnalyticsStore.getInstance(context).saveEvent(eventInfo);
        }
    }

    /**
     * 检查已下载的文件是否存在
     *
     * @param context
     * @param gameInfo
     */
    private static boolean checkInstalledFile(Context context, GameInfo gameInfo) {

        boolean isExists = true;
        // Returns true only for states 200, 202 or 203 whose APK (gameName + gameId + ".apk")
        // exists; every other case sets the state to 0. For example, state 200 with the file
        // deleted returns false, and handleActionClick then shows "文件丢失".
        if (gameInfo.state != 200 && gameInfo.state != 202 && gameInfo.state != 203) {
            gameInfo.state = 0;
            isExists = false;
        } else if (!new File(DownloadPathResolver.resolvePath(context, gameInfo.gameName + gameInfo.gameId + ".apk"))
                .exists()) {
            gameInfo.state = 0;
            isExists = false;
        }
        return isExists;
    }
}
