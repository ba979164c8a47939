/*
 * Receives package broadcasts, takes the package name out of the intent's data string and passes
 * it to the shared GameDownloadManager. Removals are scheduled, while added, replaced and
 * restarted packages all go through onPackageAdded.
 */
package live.eyo.app.datamanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import live.game.LogUtils;
import live.game.GameDownloadManager;

 public class PackageListener extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // The data string has the form "package:<name>", so stripping the prefix leaves the bare
         // name, e.g. "package:com.example.game" becomes "com.example.game".
         String apkId = intent.getDataString().replace("package:", "");
         LogUtils.debug("action:" + action + ",package:" + apkId);
         if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
             GameDownloadManager.getInstance(context).onPackageAdded(apkId);
             // 卸载完成时 更新ui
         } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			 GameDownloadManager.getInstance(context).scheduleRemoval(apkId);
         } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
             // A replaced package is reported the same way as a new install.
             GameDownloadManager.getInstance(context).onPackageAdded(apkId);

         } else if (action.equals(Intent.ACTION_PACKAGE_RESTARTED)) {
             GameDownloadManager.getInstance(context).onPackageAdded(apkId);
         }
     }
 }
