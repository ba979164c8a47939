/*
 * Sends app-level configuration requests through a Retrofit interface and turns each reply into a
 * CallbackDispatcher dispatch. Most methods deliver the parsed model under the caller's success
 * key, or an error code and description under its error key, always with the caller's target.
 * loadServiceInfo instead stores its result in DataCache under "serviceModel" and fires a fixed
 * "service" key. checkGameUpdates reports the installed games, then rewrites the shared lists of
 * GameDownloadManager before signalling success. One shared instance, built on the first
 * getInstance call, owns the proxy.
 */
package live.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameUpdateParse;
import live.eyo.app.ui.home.game.model.HomePopModel;
import live.eyo.app.ui.home.game.model.SplashADModel;
import live.eyo.app.ui.home.usercenter.model.CouponParse;
import live.eyo.app.ui.home.usercenter.model.ServiceModel;
import live.eyo.app.ui.home.usercenter.model.VersionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.FieldMap;

/**
 * Each method hands a Call to the inherited execute together with a BaseCallback, so results
 * arrive later through onSuccess or onError rather than as return values.
 */
public class ConfigService extends BaseApiClient {

    public interface ConfigApi {

        @POST("/app/game/csinfo")
        Call<ServiceModel> fetchServiceInfo();

        @FormUrlEncoded
        @POST("/app/platform/versioncheck")
        Call<VersionModel> fetchVersion(
                @Field("version") String version,
                @Field("platform") String platform);

        @FormUrlEncoded
        @POST("/app/game/checkversion")
        Call<GameUpdateParse> fetchGameUpdate(@FieldMap Map<String, Object> games);

        @POST("/app/homeEyo/getAppAdvertisement")
        Call<SplashADModel> fetchSplashAd();

        @POST("/app/welfareEyo/homePop")
        Call<HomePopModel> fetchHomePop();

        @POST("/app/welfareEyo/receiveGifts")
        Call<CouponParse> fetchCoupon();
    }

    /**
     * Created by getInstance on first use and never reset in this class.
     */
    private static ConfigService instance;
    private ConfigApi api;

    private ConfigService(Context context) {
        super(context);
        // The proxy is built once from the RetrofitClient instance and reused by every request of
        // this service.
        api = RetrofitClient.getInstance().create(ConfigApi.class);
    }

    /**
     * The context matters only on the first call, when it is handed to the constructor; later
     * calls return the existing instance and ignore it.
     */
    public static synchronized ConfigService getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigService.class) {
                if (instance == null) {
                    instance = new ConfigService(context);
                }
            }
        }
        return instance;
    }

    public void checkVersion(final Object target, String platform, String version,
                             final String successKey, final String errorKey) {

        // The interface takes version first and platform second, the reverse of this method's
        // parameters, so the arguments are swapped here to match.
        execute(api.fetchVersion(version, platform), new BaseCallback<VersionModel>() {
            @Override
            public void onSuccess(VersionModel model) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, model);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void loadSplashAd(final Object target,
                             final String successKey, final String errorKey) {
        execute(api.fetchSplashAd(), new BaseCallback<SplashADModel>() {
            @Override
            public void onSuccess(SplashADModel body) {
                // Stamps the model with the wall-clock time at which the response was handled,
                // before receivers see it.
                body.timeMillis = System.currentTimeMillis();
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, body);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void loadHomePop(final Object target, String successKey, String errorKey) {
        execute(api.fetchHomePop(), new BaseCallback<HomePopModel>() {
            @Override
            public void onSuccess(HomePopModel body) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, body);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void receiveCoupon(final Object target, String successKey, String errorKey) {
        execute(api.fetchCoupon(), new BaseCallback<CouponParse>() {
            @Override
            public void onSuccess(CouponParse body) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, body);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void loadServiceInfo() {
        execute(api.fetchServiceInfo(), new BaseCallback<ServiceModel>() {
            @Override
            public void onSuccess(ServiceModel serviceModel) {
                // The model is cached before "service" fires, so a listener that reads DataCache
                // under "serviceModel" sees the new value. This dispatch carries no target and no
                // payload.
                DataCache.getInstance().put("serviceModel", serviceModel);
                CallbackDispatcher.getInstance().invokeCallbacks("service", true);
            }

            @Override
            public void onError(int errorCode, String desc) {
                // Fall back to default contact details when the request fails
                ServiceModel serviceModel = new ServiceModel();
                serviceModel.cQQ = "100000000";
                serviceModel.tel = "01000000000";
                // Both branches end the same way, so once "service" fires the cache holds a
                // ServiceModel: either the server's or this one with fixed cQQ and tel values.
                DataCache.getInstance().put("serviceModel", serviceModel);
                CallbackDispatcher.getInstance().invokeCallbacks("service", true);
            }
        });
    }

    // Reports the installed games' versions and files the games returned by the server
    public void checkGameUpdates(Object target, final int groupId, final String successKey, final String errorKey) {
        // Each installed game becomes an object with its versionCode and its gamePackage, sent as
        // packageName. A JSONException stops filling that object, but the object is still
        // appended.
        JSONArray array = new JSONArray();
        final GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
        for (GameInfo info : manager.installedGames) {
            JSONObject object = new JSONObject();
            try {
                object.put("versionCode", info.versionCode);
                object.put("packageName", info.gamePackage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        // The whole array is sent under the single form field "games".
        Map<String, Object> request = new HashMap<>();
        request.put("games", array);
        execute(api.fetchGameUpdate(request), new BaseCallback<GameUpdateParse>() {
            @Override
            public void onSuccess(GameUpdateParse model) {
                // Collects the games that replaceIfNewer adds while each returned game is checked
                // against the queued, completed and pending-update lists. Those games are then
                // removed from the server list. Example: the server returns [A, B, A] and A is
                // collected; removeAll drops both A entries, so refreshStates sees only [B].
                List<GameInfo> duplicate = new ArrayList<>();
                // With a null games list, neither key is dispatched and the target hears nothing.
                if (model.games != null) {
                    for (GameInfo info : model.games) {
                        manager.replaceIfNewer(duplicate, manager.queuedGames, info);
                        manager.replaceIfNewer(duplicate, manager.completedGames, info);
                        manager.replaceIfNewer(duplicate, manager.pendingUpdates, info);
                    }
                    model.games.removeAll(duplicate);
                    manager.refreshStates(model.games);
                    manager.addGroup(groupId, duplicate);

                    // The same list is reused to hold the remaining games without repeats, using
                    // equals through contains, and it becomes the new contents of activeDownloads.
                    duplicate.clear();
                    for (GameInfo info : model.games) {
                        if (!duplicate.contains(info)) {
                            duplicate.add(info);
                        }
                    }
                    manager.addGroup(groupId, duplicate);
                    manager.activeDownloads.clear();
                    manager.activeDownloads.addAll(duplicate);
                    // The success handlers announce this count ("setDownCount"); the manager
                    // announces the next change from it.
                    manager.downloadCount = manager.getDownloadCount();
                    // Success carries only the target, with no model.
                    CallbackDispatcher.getInstance().invokeCallbacksForTarget(successKey, target, true);
                }
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey, target, true, errorCode, desc);
            }
        });
    }
}
