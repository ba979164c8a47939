package live.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    private volatile static SharedPrefs instance;
    /**
     * Reads and writes the app's default SharedPreferences file. The public constructor can create
     * instances outside the singleton.
     */
    private SharedPreferences preferences = null;
    private String PREF_NAME = "sp_settings";
    private Context appContext;


    public SharedPrefs(Context context) {
        appContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * 获取SharedPrefs单例对象
     * 提供了一种双重加锁的机制
     *
     * @param context Context上下文对象
     * @return SharedPrefs实例
     */
    public synchronized static SharedPrefs getInstance(Context context) {
        // The method is already synchronized on SharedPrefs.class, so the inner block re-enters
        // the same lock. Only the first caller's context is used, and it is reduced to the
        // application context so no Activity is held.
        if (instance == null) {//第一重判断
            //只有当instance==null时当前线程才去抢锁，否则跳过此步骤
            synchronized (SharedPrefs.class) {//获取锁
                if (instance == null) {//第二重判断
                    //如果两个线程一起执行到第一重判断，但只有一个线程会获得锁，进入synchronized代码块，
                    //并执行instance = new SharedPrefs(context);这时候另一个线程在锁外等待。
                    //当获得锁的线程释放锁后，等待的线程也会进入同步代码块，此时instance不为null，
                    //所以不会执行instance = new SharedPrefs(context);
                    instance = new SharedPrefs(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * 存布尔值
     *
     * @param key   键名
     * @param value 布尔值
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously on the calling thread. Every put method does the same.
        editor.commit();
    }

    /**
     * 取布尔值（默认值为false）
     *
     * @param key 键名
     * @return 布尔值
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * 取布尔值（默认值为defValue）
     *
     * @param key      键名
     * @param defValue 默认值
     * @return 布尔值
     */
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * 存整型
     *
     * @param key   键名
     * @param value 整型值
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 取整型
     *
     * @param key      键名
     * @param defValue 默认值
     * @return 整型值
     */
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * 存长整型
     *
     * @param key   键名
     * @param value 长整型值
     */
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 取长整型（默认值为0）
     *
     * @param key 键名
     * @return 长整型值
     */
    public long getLong(String key) {

        return preferences.getLong(key, 0);
    }

    /**
     * 存字符串
     *
     * @param key   键名
     * @param value 字符串值
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 取字符串（默认值为""）
     *
     * @param key 键名
     * @return 字符串
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * 取字符串（默认值为defValue）
     *
     * @param key      键名
     * @param defValue 默认值
     * @return 字符串
     */
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
