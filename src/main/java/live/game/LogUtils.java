/*
 * Wraps android.util.Log, does nothing unless the static enabled flag is true, and tags each
 * message with the calling class, method and line. Each public method checks the flag first, so
 * when logging is off no stack trace is taken.
 */
package live.game;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {
    /**
     * Added in front of every tag with a colon; an empty or null value leaves only the caller
     * part.
     */
    public static String logTag = "x_log";//TAG
    /**
     * 默认日志调试状态。true:开启。false:关闭，不打印任何日志
     */
    public static boolean enabled = false;

    private LogUtils() {

    }

    private static String getCallerTag() {
        // Index 0 is this method and index 1 the public logging method, so index 2 is the code
        // that called LogUtils. This is correct only when getCallerTag is called directly from one
        // of the public methods here.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String fullClsName = caller.getClassName();
        String clsName = fullClsName.substring(fullClsName.lastIndexOf(".") + 1);
        int lineNumber = caller.getLineNumber();
        String methodName = caller.getMethodName();
        // Tags look like "x_log:MainActivity.onCreate(L:42)". The line number comes from the stack
        // frame and is negative when the frame has no line information.
        String tag = String.format("%s.%s(L:%d)", clsName, methodName, lineNumber);

        if (!TextUtils.isEmpty(logTag)) {
            tag = logTag + ":" + tag;
        }
        return tag;
    }

    public static void debug(String msg) {
        if (!enabled) {
            return;
        }
        Log.d(getCallerTag(), msg);
    }

    public static void debug(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.d(getCallerTag(), msg, tr);
    }

    public static void error(String msg) {
        if (!enabled) {
            return;
        }
        Log.e(getCallerTag(), msg);
    }

    public static void error(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.e(getCallerTag(), msg, tr);
    }

    public static void info(String msg) {
        if (!enabled) {
            return;
        }
        Log.i(getCallerTag(), msg);
    }

    public static void info(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.i(getCallerTag(), msg, tr);
    }

    public static void verbose(String msg) {
        if (!enabled) {
            return;
        }
        Log.v(getCallerTag(), msg);
    }

    public static void verbose(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.v(getCallerTag(), msg, tr);
    }

    public static void warn(String msg) {
        if (!enabled) {
            return;
        }
        Log.w(getCallerTag(), msg);
    }

    public static void warn(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.w(getCallerTag(), msg, tr);
    }

    public static void warn(Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.w(getCallerTag(), tr);
    }

    public static void wtf(String msg) {
        if (!enabled) {
            return;
        }
        Log.wtf(getCallerTag(), msg);
    }

    public static void wtf(String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.wtf(getCallerTag(), msg, tr);
    }

    public static void wtf(Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.wtf(getCallerTag(), tr);
    }
}
