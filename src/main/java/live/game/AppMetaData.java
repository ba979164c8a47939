/*
 * Reads values from this app's own manifest: the channel id and string entries from the
 * application meta-data, plus the package version name and code. Each method asks PackageManager
 * about the app's own package. Each one catches any Exception, prints it and returns a fallback,
 * so no exception reaches the caller: "" for strings and -1 for the version code.
 */
package live.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * App MetaData 配置
 */
public class AppMetaData {

    /** 获取 App 渠道号 */
    public static String getChannelId(Context context) {
        String channeId = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The channel id is read as an int. Bundle.getInt gives 0 for a missing key, which
            // becomes "0", while a missing meta-data bundle throws and leaves "".
            int channelNumber = appInfo.metaData.getInt("channelId");
            channeId = channelNumber + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channeId;
    }

    /** 获取 MetaData 字符串值 */
    public static String getMetaDataString(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getString yields null when the key is absent, so callers can get null here, not only
            // "".
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /** 获取 IM AppKey */
    public static String getDrarariaAppKey(Context context) {
        return getMetaDataString(context, "drararia_appkey");
    }

    /** 获取版本名 */
    public static String getVersionName(Context context) {
        try {
            String pkName = context.getPackageName();
            String versionName = context.getPackageManager()
                    .getPackageInfo(pkName, 0)
                    .versionName;
            // A null version name and an empty one both map to "".
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 获取版本号 */
    public static int getVersionCode(Context context) {
        int versionCode;
        try {
            String pkName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = -1;
        }
        return versionCode;
    }
}
