/*
 * Builds and posts the status-bar notification for one app's download. Two builders share the low
 * priority, the progress category and the content intent. onDownloadProgress fills the active
 * builder with a progress bar, text and remaining time while bytes are still arriving, or else
 * fills the plain builder with title and text. It then posts or cancels the notification,
 * depending on the status, under an id taken from the app id.
 */
package live.eyo.app.download.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.game.DownloadPathResolver;

/**
 * @desc 下载管理通知栏管理类
 */
public class DownloadNotification {

    private Notification mCurrentNotification;
    private CharSequence mLabel;
    private CharSequence mCurrentTitle;
    private String mCurrentText;
    private int mState = -1;
    private PendingIntent mContentIntent;


    /**
     * Notification id.
     */
     int NOTIFICATION_ID;
    private final NotificationManager mNotificationManager;
    private final Context mContext;

    private NotificationCompat.Builder mBuilder;
    private NotificationCompat.Builder mActiveDownloadBuilder;
    private NotificationCompat.Builder mCurrentBuilder;
    private DownloadProgressInfo mProgressInfo;
    static final String LOGTAG = "DownloadNotification";
    /** The channel of game notifications that Home creates. */
    private static final String GAME_CHANNEL = "gameNotification";
    public PendingIntent getClientIntent() {

        return mContentIntent;
    }

    /**
     * Sets the intent on both builders so it applies whichever one onDownloadProgress picks.
     */
    public void setClientIntent(PendingIntent intent) {
        mBuilder.setContentIntent(intent);
        mActiveDownloadBuilder.setContentIntent(intent);
        mContentIntent = intent;
    }

    /**
     * mCurrentTitle gets the label and the currentTitle argument is stored as mCurrentText. The
     * active builder shows mCurrentText as its title, while the plain builder shows the label as
     * title and mCurrentText as text.
     */
    public DownloadNotification(Context ctx,CharSequence label, String currentTitle,String appId) {
        mContext = ctx;
        mLabel = label;
        mCurrentTitle = label;
        mCurrentText = currentTitle;
        NOTIFICATION_ID = appId.hashCode();
        // By default a tap opens DownloadManagerActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one matching PendingIntent and refreshes its extras.
        mContentIntent = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, DownloadManagerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 14 the active builder is a CustomNotificationBuilder; otherwise it is a
        // standard compat builder on the game channel.
        if (Build.VERSION.SDK_INT < 14) {
            mActiveDownloadBuilder = new CustomNotificationBuilder(ctx);
        } else {
            mActiveDownloadBuilder = new NotificationCompat.Builder(ctx, GAME_CHANNEL);
        }
        mBuilder = new NotificationCompat.Builder(mContext, GAME_CHANNEL);
        mActiveDownloadBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mActiveDownloadBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        mActiveDownloadBuilder.setContentIntent(mContentIntent);
        mBuilder.setContentIntent(mContentIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        // Until the first progress update the plain builder is current.
        mCurrentBuilder = mBuilder;

    }

    public void onDownloadProgress(DownloadProgressInfo progressInfo){

            mProgressInfo = progressInfo;
            // The progress bar appears only while the total is known and not yet reached. Total
            // 5000 with progress 2000 picks the active builder, while total 0, or progress 5000 of
            // 5000, falls back to the plain builder.
            if (mProgressInfo.mOverallTotal >0 && mProgressInfo.mOverallTotal != mProgressInfo.mOverallProgress){
                // Both byte counts are cast to int because setProgress takes ints.
                mActiveDownloadBuilder.setProgress((int) mProgressInfo.mOverallTotal, (int) mProgressInfo.mOverallProgress, false);
                mActiveDownloadBuilder.setContentText(DownloadPathResolver.formatProgress(mProgressInfo.mOverallProgress, mProgressInfo.mOverallTotal));
                mActiveDownloadBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                mActiveDownloadBuilder.setTicker(mCurrentText);
                mActiveDownloadBuilder.setContentTitle(mCurrentText);
                // The remaining time is formatted by DownloadPathResolver and shown as content
                // info with a 秒 suffix.
                mActiveDownloadBuilder.setContentInfo(String.format("%1$s 秒", DownloadPathResolver.formatTime(mProgressInfo.mTimeRemaining)));
                mCurrentBuilder = mActiveDownloadBuilder;

            }else {
                mBuilder.setTicker(mCurrentTitle);
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                mBuilder.setContentTitle(mCurrentTitle);
                mBuilder.setContentText(mCurrentText);
                mCurrentBuilder = mBuilder;
            }

            // 201: show the notification, 200 and any other status: remove it
            switch (mProgressInfo.mStatus) {
                case 201:
                    mNotificationManager.notify(NOTIFICATION_ID,mCurrentBuilder.build());
                    break;
                case 200:
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    break;
                default:
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    break;
            }

    }


    public void resendState() {

    }
}
