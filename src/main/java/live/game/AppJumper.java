/*
 * Sends the user from this app to the home screen of one fixed external app, passing an integer
 * source code as the "quickJump" extra, and opens a web download dialog when that app is absent. A
 * single Intent is built in the instance initializer and reused by every call, so its flag and
 * component are set once and each launch only overwrites the extra. The jumpWithCode30 to
 * jumpWithCode34 methods ask for confirmation first, while jumpOrDownload checks installation and
 * launches directly with code 35.
 */
package live.game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class AppJumper {
    /**
     * Codes 30 to 35 are sent unchanged as the "quickJump" extra, and each public jump method
     * passes exactly one of them.
     */
    public static final int JUMP_SOURCE_30 = 30;
    public static final int JUMP_SOURCE_31 = 31;
    public static final int JUMP_SOURCE_32 = 32;
    public static final int JUMP_SOURCE_33 = 33;
    public static final int JUMP_SOURCE_34 = 34;
    public static final int JUMP_SOURCE_35 = 35;// 打开主页，如未安装则打开下载页

    /**
     * Shared by all calls on this instance; putExtra reuses the same key, so a later jump replaces
     * the code from an earlier one rather than adding a second value.
     */
    private Intent intent = new Intent();

    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String targetPack = "live.eyo.app";
        String targetCls = "live.eyo.app.ui.home.HomeActivity";
        intent.setComponent(new ComponentName(targetPack, targetCls));
    }

    public void jumpWithCode30(final Activity activity) {
        showLaunchDialog(activity, JUMP_SOURCE_30);
    }

    public void jumpWithCode31(final Activity activity) {
        showLaunchDialog(activity, JUMP_SOURCE_31);
    }

    public void jumpWithCode32(final Activity activity) {
        showLaunchDialog(activity, JUMP_SOURCE_32);
    }

    public void jumpWithCode33(final Activity activity) {
        showLaunchDialog(activity, JUMP_SOURCE_33);
    }

    public void jumpWithCode34(final Activity activity) {
        showLaunchDialog(activity, JUMP_SOURCE_34);
    }

    /**
     * 打开APP的首页，如果未安装则打开下载APP页面
     *
     * @param activity 当前Activity
     */
    public void jumpOrDownload(final Activity activity) {
        if (isTargetAppInstalled(activity)) {
            intent.putExtra("quickJump", JUMP_SOURCE_35);
            activity.startActivity(intent);
        } else {
            openDownloadPage(activity);
        }
    }

    /**
     * Only the OK button is acted on, and any other button closes the dialog with no launch. The
     * install check runs at click time, not when the dialog opens, so an app installed while the
     * dialog was showing is found.
     */
    private void showLaunchDialog(final Activity activity, final int code) {
        DialogUtils2
                .createCustomDialog(activity, "需要打开APP才能断续操作，是否打开星河APP？", "取消", "打开",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils2.BUTTON_OK) {
                                    if (isTargetAppInstalled(activity)) {
                                        intent.putExtra("quickJump", code);
                                        activity.startActivity(intent);
                                    } else {
                                        // A missing target gets a short toast before the download
                                        // dialog; jumpOrDownload opens the same page without the
                                        // toast.
                                        Toast.makeText(activity, "未安装星河APP", Toast.LENGTH_SHORT).show();
                                        openDownloadPage(activity);
                                    }
                                }
                            }
                        }).show();
    }

    private void openDownloadPage(final Activity activity) {
        WebViewDialog2 newInstance = WebViewDialog2.newInstance("http://download.example:3000/downloadApp", "星河APP");
        newInstance.show(activity.getFragmentManager(), "WebViewDialog");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * catch is the normal not-installed path and leaves the result false.
     */
    public boolean isTargetAppInstalled(final Activity activity) {
        String targetPack = "live.eyo.app";
        boolean installed = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(targetPack, 0);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }
}
