/*
 * Static helpers that read build, storage, telephony, network, memory, CPU and location facts
 * through Android system services, the Build constants and kernel files under /proc. Each method
 * takes the Context it needs and queries the service afresh. The exceptions are getCachedImei and
 * getCachedNetworkTypeName, which keep their first result in static fields for the life of the
 * process. Failures become fallback values that differ by method: empty strings, null, -1,
 * zero-filled strings or a zeroed array, so callers must test for the fallback each method uses.
 */
package live.game;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {
	/**
	 * Set only by getCarrierName and overwritten on each of its calls; no other method here reads
	 * it.
	 */
	private static TelephonyManager telephonyManager;
	public static Context appContext;

	private static String cachedInfo;

	private static final String MEMINFO_PATH = "/proc/meminfo";

	private static final String CPUINFO_PATH = "/proc/cpuinfo";

	// 获取Android SDK版本号。
	public static String getSdkVersion(){
		return android.os.Build.VERSION.SDK;
	}

	// 获取Android SDK版本号。
	public static int getSdkInt(){
		return Build.VERSION.SDK_INT;
	}

	// 获取手机型号
	public static String getModel(){
		return Build.MODEL;
	}

	
	private static StringBuilder deviceInfoBuilder;

	String placeholder=null;

	/**
	 * Replaces the static builder on every call and writes one "label value" line per Build field,
	 * joined by newlines, with no newline after the last entry.
	 */
	public static String getDeviceInfo() {
		deviceInfoBuilder = new StringBuilder();
		deviceInfoBuilder.append("产品： ").append(Build.PRODUCT).append("\n");
		deviceInfoBuilder.append("主板 ：").append(Build.BOARD).append("\n");
		deviceInfoBuilder.append("引导模式： ").append(Build.BOOTLOADER).append("\n");
		deviceInfoBuilder.append("品牌： ").append(Build.BRAND).append("\n");
		deviceInfoBuilder.append("CPU指令集： ").append(Build.CPU_ABI).append("\n");
		deviceInfoBuilder.append("CPU_ABI2 ：").append(Build.CPU_ABI2).append("\n");
		deviceInfoBuilder.append("设备： ").append(Build.DEVICE).append("\n");
		deviceInfoBuilder.append("显示屏参数：： ").append(Build.DISPLAY).append("\n");
		deviceInfoBuilder.append("指纹： ").append(Build.FINGERPRINT).append("\n");
		deviceInfoBuilder.append("硬件制造商： ").append(Build.HARDWARE).append("\n");
		deviceInfoBuilder.append("主机： ").append(Build.HOST).append("\n");
		deviceInfoBuilder.append("ID ：").append(Build.ID).append("\n");
		deviceInfoBuilder.append("制造商： ").append(Build.MANUFACTURER).append("\n");
		deviceInfoBuilder.append("模型： ").append(Build.MODEL).append("\n");
		deviceInfoBuilder.append("产品： ").append(Build.PRODUCT).append("\n");
		deviceInfoBuilder.append("标题： ").append(Build.TAGS).append("\n");
		deviceInfoBuilder.append("时间： ").append(Build.TIME).append("\n");
		deviceInfoBuilder.append("种类： ").append(Build.TYPE);
		return deviceInfoBuilder.toString();
	}

	//获取Mac地址
	public static String getMacAddress(Context context) {
		// Returns an empty string when the Wi-Fi service or its connection info is missing, or
		// when any call throws.
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) {
				return "";
			}
			WifiInfo info = wifi.getConnectionInfo();
			return info != null ? info.getMacAddress() : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceInfoSummary() {
		return getDeviceInfo();
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableStorageMb() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		// getBlockSize and getAvailableBlocks return int, but storing them in long makes the
		// product 64-bit. For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000
		// bytes, and integer division by 1024 twice yields 3906 MB, dropping the fraction.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long result = availableBlocks * blockSize; // byte
		result = result / 1024 / 1024; // MB
		return result;
	}

	public static boolean hasStorageAbove(int mbThreshold) {
		long available = getAvailableStorageMb();
		// The test is strictly greater: with exactly 500 MB free, a threshold of 500 returns
		// false.
		return available > mbThreshold;
	}

	public static boolean fileExists(String directory, String filename) {
		File file = new File(directory, filename);
		return file.exists();
	}

	public static String getExternalStoragePath() {
		// Falls back to an empty string, not null, when storage is not mounted.
		if (isExternalStorageMounted()) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return "";
		}
	}

    /**
     * 获取应用的版本号
     */
    public static String getVersionCode(Context context) throws Exception {
    	try {
    		return String.valueOf(context.getPackageManager().getPackageInfo(
					context.getPackageName(),0).versionCode);
    	} catch (Exception e) {
    		return "";
    	}
    }

	public static String getPackageName(Context context) throws Exception {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 获取屏幕分辨率
	 */
	public static String getScreenResolution(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm.widthPixels + "*" + dm.heightPixels;
	}



	public static String getNullInfo() {
		return null;
	}

	// 获取手机Imei
	public static String getImei(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

		// 获取手机的IMEI号
		String imei = null;
		PackageManager pm = context.getPackageManager();
		// Returns null when READ_PHONE_STATE is not granted, because the device ID is read only
		// after this check passes.
		int permissionResult = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
		if (permissionResult == PackageManager.PERMISSION_GRANTED) {
			imei = mTelephonyMgr.getDeviceId();
		}

		return imei;
	}

	// 获取手机imsi
	public static String getImsi(Context context) {
	    // Each failure path yields the same ten-zero string: a missing permission, a null
	    // subscriber ID, or any exception thrown while reading it.
	    try {
            String imsi = null;
            // 获取电话服务对象
            TelephonyManager mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE);

            // 获取手机的IMSI号
            PackageManager pm = context.getPackageManager();
            int permissionResult = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                if (null == mTelephonyMgr.getSubscriberId()) {
                    imsi = "0000000000";
                } else {
                    imsi = mTelephonyMgr.getSubscriberId();
                }
            } else {
                imsi = "0000000000";
            }
            return imsi;
        } catch (Exception e) {
            return "0000000000";
        }
	}

	// 获取手机PhoneNumber
	public static String getPhoneNumber(Context context) {

		String phoneNumber = "";
		// 获取电话服务对象
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

		// 获取手机的PhoneNumber
		PackageManager pm = context.getPackageManager();
		// Without the permission the initial empty string is returned; a null or empty line number
		// is also turned into an empty string.
		int permissionResult = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
		if (permissionResult == PackageManager.PERMISSION_GRANTED) {
			phoneNumber = mTelephonyMgr.getLine1Number();
			if (!TextUtils.isEmpty(phoneNumber)) {
				// The first three characters are cut whenever a plus sign appears anywhere, so
				// "+861234" becomes "1234".
				if (phoneNumber.contains("+")) {
					// +86 3位
					phoneNumber = phoneNumber.substring(3, phoneNumber.length());
				}
			} else {
				phoneNumber = "";
			}
		}
		return phoneNumber;
	}

	// 获取当前手机类型  Phone Type
	public static int getPhoneType2(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int mTelephonyType = mTelephonyMgr.getPhoneType();
		return mTelephonyType;
	}

	public static String getNetworkCountryIso2(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getNetworkCountryIso();
	}

	public static String getNetworkOperator2(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getNetworkOperator();
	}

	public static String getNetworkOperatorName2(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getNetworkOperatorName();
	}

	// 获取当前手机网络类型
	public static int getNetworkType2(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getNetworkType();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 获得当前活动网络的名称。
	 *
	 * @return 网络类型的名称，或返回 “OFFLINE” 如果没有网络连接。
	 */
	public static String getNetworkTypeName(Context context) {
		// Connectivity is checked before the type name is read, and the second lookup is
		// null-guarded too, so a network lost between the two calls still yields "OFFLINE".
		if (!isNetworkConnected(context)) {
			return "OFFLINE";
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		String result = "OFFLINE";
		if (networkInfo != null) {
			result = networkInfo.getTypeName();
		}
		return result;
	}

	/**
	 * 获取系统可用内存
	 */
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 获取可以内存
		am.getMemoryInfo(mi);
		// availMem is in bytes; long division by 1024 twice drops the remainder, so 1,610,612,736
		// bytes gives 1536.
		long availableMemory = mi.availMem / 1024 / 1024;//M 单位
		return availableMemory;
	}

	/**
	 * 获取系统总内存(单位：M)
	 */
	public static long getTotalMemory(Context context) {
		// Stays -1 when the meminfo file cannot be opened or read.
		long totalMemorySize = -1;
		String firstLine;
		try {
			FileReader fr = new FileReader(MEMINFO_PATH);
			BufferedReader bufferedReader = new BufferedReader(fr);
			try {
				firstLine = bufferedReader.readLine();
			} finally {
				bufferedReader.close();
			}
			// The first meminfo line has the form "MemTotal: <n> kB", and splitting on runs of
			// whitespace puts the number at index 1. So "MemTotal:  3882100 kB" gives 3882100 kB,
			// which integer division turns into 3791 MB.
			Long totalMemByKb = Long.valueOf(firstLine.split("\\s+")[1]);
			totalMemorySize = totalMemByKb / 1024;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalMemorySize;
	}

	public static String getCpuInfo() {
		try {
			FileReader fr = new FileReader(CPUINFO_PATH);
			BufferedReader bufferedReader = new BufferedReader(fr);
			String[] parts;
			try {
				// Only the first cpuinfo line is read. The limit of 2 splits it at the first colon
				// followed by whitespace, so "Processor\t: ARMv7" gives "Processor\t" and "ARMv7",
				// and the text after the colon is returned.
				parts = bufferedReader.readLine().split(":\\s+", 2);
			} finally {
				bufferedReader.close();
			}
			for (int i = 0; i < parts.length; i++) {
				Log.w("msg", " .....  " + parts[i]);
			}
			return parts[1];//处理器信息
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when opening or reading the file throws an IOException.
		return null;
	}



	public static String getCarrierName(Context context) {
		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null subscriber ID makes startsWith throw, and the catch turns that into an empty
			// string. An ID matching none of the prefix groups falls through to null.
			String operator = telephonyManager.getSubscriberId();
			String carrierName = null;
			// Two prefixes share the first fixed name, each of the other two prefixes has its own,
			// and the names are returned as stored.
			if (operator.startsWith("46000") || operator.startsWith("46002")) {
				carrierName = "\u4e2d\u56fd\u79fb\u52a8";
				return carrierName;
			} else if (operator.startsWith("46001")) {
				carrierName = "\u4e2d\u56fd\u8054\u901a";
				return carrierName;
			} else if (operator.startsWith("46003")) {
				carrierName = "\u4e2d\u56fd\u7535\u4fe1";
				return carrierName;
			}
		} catch (Exception e) {
			return "";
		}

		return null;
	}


	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports whether the active network is available, which per NetworkInfo can be true
		// before it is connected; isNetworkConnected tests the connection instead.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}

	/**
	 * 判断WiFi网络是否可用
	 */
	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isAvailable();
	}

	/**
	 * get ipaddress
	 */
	public static String getLocalIpAddress() {
		// Walks every interface and returns the first non-loopback address found, which may be
		// IPv4 or IPv6 depending on enumeration order. Returns an empty string when there is none
		// or enumeration throws SocketException.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						System.out.println("获取到的内网IP:"
								+ inetAddress.getHostAddress().toString());
						return inetAddress.getHostAddress().toString();

					}
				}
			}
		} catch (SocketException ex) {
			System.out.println("WifiPreference IpAddress  " + ex.toString());
		}
		return "";
	}

	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// The uri argument is used as a package name; NameNotFoundException marks it as not
			// installed.
			pm.getPackageInfo(uri, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("未安装" + uri);
			installed = false;
		}
		return installed;
	}





	public static double[] getLocation(Context context) {
		// Index 0 holds longitude, 1 latitude and 2 altitude. All three stay 0.0 when no enabled
		// provider matches or the provider has no last known fix, so callers cannot tell a missing
		// fix from a reading at 0,0.
		double[] location = new double[3];
		// 获取位置管理服务
		LocationManager locationManager;

		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) context.getSystemService(serviceName);
		// 查找到服务信息
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
		criteria.setAltitudeRequired(true); //显示海拔
		criteria.setBearingRequired(false); //显示方位
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW); //低功耗

		// Passing true limits the choice to providers that are currently enabled, so provider is
		// null when every matching provider is switched off.
		String provider = locationManager.getBestProvider(criteria, true);
		// getLastKnownLocation returns a stored fix without requesting a new one, so the position
		// can be old.
		Location local = provider == null ? null : locationManager.getLastKnownLocation(provider);
		if (local != null) {
			double longitude = local.getLongitude();
			double latitude = local.getLatitude();
			double altitude = local.getAltitude();
			location[0] = longitude;
			location[1] = latitude;
			location[2] = altitude;
		}
		System.out.println("获取的真实地址 longitude=" + location[0] + "  latitude="
				+ location[1] + "   altitude=" + location[2]);
		return location;
	}

	public static String getCachedImei(Context context) {
		// Only null triggers a lookup. A SecurityException leaves the cache null so the next call
		// tries again, while an empty ID stays cached.
		if (cachedDeviceId == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				cachedDeviceId = tm.getDeviceId();
			} catch (SecurityException e) {
				cachedDeviceId = null;
			}
		}
		// Both a null and an empty device ID are reported as fourteen zeros.
		return TextUtils.isEmpty(cachedDeviceId) ? "00000000000000" : cachedDeviceId;
	}

	private static String cachedDeviceId;

	public static String getCachedNetworkTypeName(Context context) {
		// Any non-null value is kept for the rest of the process, including the empty string
		// stored when there is no active network, so later network changes are not reflected.
		if (cachedNetworkType == null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			cachedNetworkType = networkInfo == null ? "" : networkInfo
					.getTypeName();
		}

		return cachedNetworkType;
	}

	private static String cachedNetworkType;
}
