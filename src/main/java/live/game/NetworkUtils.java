package live.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connectivity checks (through DeviceInfo), and the checks and install of the apps that pay
 * hands over to: WeChat and the cashier app.
 */
public class NetworkUtils {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * The cashier app that PayServiceMarshaller binds to, shipped in assets as PAY_APK.
     */
    private static final String PAY_APP_PACKAGE = "cn.zalvatra.pay";
    private static final String PAY_APK = "eyopay.apk";

    public static boolean isNetworkAvailable(Context context) {
        return DeviceInfo.isNetworkAvailable(context);
    }

    /**
     * "WIFI", "MOBILE", another type name, or "OFFLINE".
     */
    public static String getNetworkType(Context context) {
        return DeviceInfo.getNetworkTypeName(context);
    }

    public static boolean isWifiConnected(Context context) {
        return "WIFI".equals(getNetworkType(context));
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isWeChatInstalled(Context context) {
        return DeviceInfo.isAppInstalled(context, WECHAT_PACKAGE);
    }

    public static boolean isPayAppInstalled(Context context) {
        return DeviceInfo.isAppInstalled(context, PAY_APP_PACKAGE);
    }

    /**
     * Copies the cashier app from assets to the external cache folder; false when that fails.
     */
    public static boolean copyApk(Context context) {
        File file = new File(context.getExternalCacheDir(), PAY_APK);
        try (InputStream in = context.getAssets().open(PAY_APK);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            LogUtils.error("copyApk: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the system installer on the APK at path.
     */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, "live.eyo.app.FileProvider", file);
        } catch (Exception e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
