package live.eyo.app;

import android.app.Application;
import android.content.Context;

import live.game.CrashReporter;
import live.game.DataCache;

/**
 * The application: keeps the application context for code that has none at hand, opens the
 * shared cache and installs the crash reporter before any screen starts.
 */
public class App extends Application {

    private static Context appContext;
    private static VideoProxy videoProxy;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DataCache.init(this);
        CrashReporter.getInstance(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The local proxy that video URLs go through before the player gets them.
     */
    public static synchronized VideoProxy getProxy(Context context) {
        if (videoProxy == null) {
            videoProxy = new VideoProxy();
        }
        return videoProxy;
    }

    /**
     * A video proxy without a cache: the player plays the remote URL directly.
     */
    public static class VideoProxy {

        public String getProxyUrl(String url) {
            return url;
        }
    }
}
