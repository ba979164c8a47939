/*
 * Installs a process-wide uncaught-exception handler. For each crash it builds a text report (app
 * version, device, package JSON, Build fields, stack), hands it to StatsReporter and writes it to
 * a timestamped file under AppStorage's root directory. It then passes the exception on to the
 * handler that was installed before. getInstance has to be called for the handler to be in place;
 * later calls return the same object without installing again. The static report helpers also work
 * on their own, as saveErrorReport shows for any Throwable.
 */
package live.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CrashReporter , 捕获未处理的异常，记录并保存到文件.
 * <p>
 */
public class CrashReporter {

    private static CrashReporter instance;
    private Context context;
    /**
     * Handler that was in place before this one; the crash handler ends by delegating to it, so
     * whatever handling existed earlier still happens.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter(Context context) {
        this.context = context;
        // Captured before replacing it; otherwise the new handler would have nothing to chain to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String errorReport = buildReport(CrashReporter.this.context, ex);
                StatsReporter.reportCrash(CrashReporter.this.context, errorReport);
                StatsReporter.flush(CrashReporter.this.context);
                File crashFile = new File(AppStorage.getRootDir(CrashReporter.this.context),
                        "error" + DateUtils.formatIsoDateTime(System.currentTimeMillis()) + ".txt");
                try {
                    // The finally closes the writer even if the write fails. Any write error is
                    // only printed, so the second flush, the wait and the delegation still run.
                    FileWriter fw = new FileWriter(crashFile);
                    try {
                        char[] chars = errorReport.toCharArray();
                        fw.write(chars, 0, chars.length);
                        fw.flush();
                    } finally {
                        try { fw.close(); } catch (IOException ioe) { }
                    }
                } catch (Exception writeError) {
                    writeError.printStackTrace();
                }

                StatsReporter.flush(CrashReporter.this.context);

                try {
                    // Waits 3 seconds before delegating, because the previous handler may end the
                    // process. This gives any work started by the flushes time to run.
                    Thread.sleep(3000);
                } catch (InterruptedException interrupted) {
                    interrupted.printStackTrace();
                }
                // 交给系统默认的处理器处理
                defaultHandler.uncaughtException(thread, ex);
            }
        });
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds the report line by line. If the package lookup fails, only the Version line is
     * missing and the rest is still built. The finished report is also logged before being
     * returned.
     */
    public static String buildReport(Context context, Throwable ex) {
        StringBuffer errorReport = new StringBuffer();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            errorReport.append("Version: " + pi.versionName + "(" + pi.versionCode + ")\n");
        } catch (PackageManager.NameNotFoundException notFound) {
            notFound.printStackTrace();
        }

        errorReport.append("Android: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.MODEL + ")\n");
        errorReport.append("System package Info:" + getPackageInfoText(context) + "\n");
        errorReport.append("System os Info:" + getSystemInfo() + "\n");
        errorReport.append("Exception: " + ex.getMessage() + "\n");
        errorReport.append("Exception stack：" + getStackTraceText(context, ex) + "\n");
        LogUtils.info("ERROR_HANDLER" + errorReport.toString());
        return errorReport.toString();
    }

    /**
     * Yields "[active Package]" followed by a JSON object with versionName ("null" when absent)
     * and versionCode, both as strings. If the lookup fails the object stays empty, giving
     * "[active Package]{}".
     */
    public static String getPackageInfoText(Context context) {
        StringBuilder builder = new StringBuilder();
        JSONObject packGeJson = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String appVersion = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String version = "" + packageInfo.versionCode;
                packGeJson.put("versionName", appVersion);
                packGeJson.put("versionCode", version);
            }
        } catch (PackageManager.NameNotFoundException | JSONException ignored) {

        }
        builder.append("[active Package]").append(packGeJson.toString());
        return builder.toString();
    }

    public static StringBuffer getStackTraceText(Context context, Throwable ex) {

        StringBuffer errorText = new StringBuffer();
        // Uses the cause's frames when ex has a cause, otherwise ex's own. Each frame becomes one
        // line that ends with the same cause.toString() text, so three frames give three lines
        // repeating that text.
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        StackTraceElement[] stackElements = cause.getStackTrace();
        for (int i = 0; i < stackElements.length; i++) {
            errorText.append("class: ");
            errorText.append(stackElements[i].getClassName());
            errorText.append("; method: ");
            errorText.append(stackElements[i].getMethodName());
            errorText.append("; line: ");
            errorText.append(stackElements[i].getLineNumber());
            errorText.append(";  Exception: ");
            errorText.append(cause.toString() + "\n");
        }
        return errorText;
    }

    /**
     * Reads each declared field of Build by reflection into a JSON object of string values. A
     * field whose value is null throws on toString and is skipped, as is any field that can't be
     * read.
     */
    public static String getSystemInfo() {
        JSONObject obj = new JSONObject();
        Field[] fields = Build.class.getDeclaredFields();

        for (Field f : fields) {
            try {
                f.setAccessible(true);
                obj.put(f.getName(), f.get(null).toString());
            } catch (Exception e) {

            }
        }

        return obj.toString();
    }


    /**
     * Writes the same report as the crash handler to a timestamped file, but without reporting to
     * StatsReporter or delegating. It works for any Throwable, not only uncaught ones.
     */
    public static void saveErrorReport(Context context, Throwable ex) {
        String errorReport = buildReport(context, ex);
        File crashFile = new File(AppStorage.getRootDir(context),
                "error" + DateUtils.formatIsoDateTime(System.currentTimeMillis()) + ".txt");
        try {
            FileWriter fw = new FileWriter(crashFile);
            char[] chars = errorReport.toCharArray();
            fw.write(chars, 0, chars.length);
            fw.flush();
            try { fw.close(); } catch (IOException ioe) { }
        } catch (Exception writeError) {
            writeError.printStackTrace();
        }
    }
}
