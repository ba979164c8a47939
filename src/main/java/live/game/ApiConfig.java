package live.game;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

import live.eyo.app.App;

/**
 * The API settings: base URLs and the server's RSA public key. They are read from
 * assets/config.properties; a JVM system property of the same key wins over the file.
 */
public class ApiConfig {

    public static final String KEY_API_BASE_URL = "api.baseUrl";
    public static final String KEY_SDK_BASE_URL = "sdk.baseUrl";
    public static final String KEY_SERVER_PUBLIC_KEY = "server.publicKey";

    private static final String SETTINGS_FILE = "config.properties";

    private static Properties settings;
    private static ApiConfig instance;

    /**
     * The URL of the request being made; kept for the SDK's requests.
     */
    private String url;

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Cancels the queued and running requests with this tag; their callbacks are not called.
     */
    public void cancelRequest(String tag) {
        HttpRequest.cancel(tag);
    }

    /**
     * A setting by key: the system property when set, else the file's value, else def.
     */
    public static String getSetting(String key, String def) {
        String value = System.getProperty(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = loadSettings().getProperty(key);
        return TextUtils.isEmpty(value) ? def : value.trim();
    }

    /**
     * The Retrofit base URL, ending in "/".
     */
    public static String getApiBaseUrl() {
        String url = getSetting(KEY_API_BASE_URL, "http://127.0.0.1:8080/");
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The SDK's scheme and host, without a trailing "/", to be followed by a path such as "/sdk/...".
     */
    public static String getSdkBaseUrl() {
        String url = getSetting(KEY_SDK_BASE_URL, "http://127.0.0.1:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The server's RSA public key as X.509 bytes; empty when the setting is empty.
     */
    public static byte[] getSecretKey() {
        String key = getSetting(KEY_SERVER_PUBLIC_KEY, "");
        return TextUtils.isEmpty(key) ? new byte[0] : Base64Codec.decode(key);
    }

    private static synchronized Properties loadSettings() {
        if (settings == null) {
            Properties loaded = new Properties();
            Context context = App.getAppContext();
            if (context == null) {
                // Before the application starts there is nothing to read; try again next time.
                return loaded;
            }
            try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
                loaded.load(in);
            } catch (Exception e) {
                LogUtils.error("settings: " + e.getMessage());
            }
            settings = loaded;
        }
        return settings;
    }
}
