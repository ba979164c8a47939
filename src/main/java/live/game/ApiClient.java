/*
 * Wraps the app's game-related HTTP endpoints in one shared client. Each load method builds a
 * Retrofit call from the nested ApiService interface and hands it, with a BaseCallback, to the
 * inherited execute. When the call completes, listeners are told through CallbackDispatcher under
 * the success and error keys the caller supplies. Methods that return game lists first pass the
 * items to the GameDownloadManager singleton, which refreshes their states and files them under a
 * numeric group. Only then are the same objects dispatched. receiveGift is different: it drives an
 * activity's progress dialog and toasts itself.
 */
package live.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.BannerParse;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.game.model.GiftCode;
import live.eyo.app.ui.home.game.model.GiftModel;
import live.eyo.app.ui.home.game.model.HomeNoticeParse;
import live.eyo.app.ui.home.game.model.HomeRecommendModel;
import live.eyo.app.ui.home.game.model.HomeRecommendParse;
import live.eyo.app.ui.home.game.model.InformationListParse;
import live.eyo.app.ui.home.game.model.TopicParse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * One process-wide instance, obtained through getInstance. The private constructor prevents direct
 * creation.
 */
public class ApiClient extends BaseApiClient {

    /**
     * Created lazily on the first getInstance call and then kept. A Context passed on any later
     * call is ignored.
     */
    private static ApiClient instance;
    /**
     * Proxy for ApiService, created from RetrofitClient's shared instance when this object is
     * constructed. Every request method below goes through it.
     */
    private ApiService api = RetrofitClient.getInstance().create(ApiService.class);

    private ApiClient(Context context) {
        super(context);
    }

    /**
     * Returns the existing instance, building it from the given context only on the first call.
     * The method is synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * 网络接口
     */
    public interface ApiService {
        /**
         * Endpoints without arguments carry no FormUrlEncoded, because Retrofit rejects a
         * form-encoded method that has no fields.
         */
        @POST("/app/homeEyo/banner")
        Call<BannerParse> getBanner();

        @POST("/app/homeEyo/appHomeNotice")
        Call<HomeNoticeParse> getHomeNotice();

        @POST("/app/homeEyo/homeFirstPart")
        Call<HomeRecommendParse> getHomeFirstPart();

        /**
         * Both path segments are substituted into the URL, so this one method serves several list
         * endpoints. Every entry of param is sent as a separate form field.
         */
        @FormUrlEncoded
        @POST("/app/{path1}/{path2}")
        Call<GameListParse> getGameListByPath(@Path("path1") String path1,
                                                 @Path("path2") String path2,
                                                 @FieldMap Map<String, Object> param);

        @FormUrlEncoded
        @POST("/app/homeEyo/recommendGameList")
        Call<GameListParse> getRecommendGames(@Field("pageSize") int pageSize,
                                                 @Field("pageNumber") int pageNumber);

        /**
         * giftId and appKey are sent as form fields. The response carries the received code, which
         * receiveGift copies into the GiftModel.
         */
        @FormUrlEncoded
        @POST("/app/game/giftreceive")
        Call<GiftCode> getGiftCode(@Field("giftId") String giftId, @Field("appKey") String appKey);

        @FormUrlEncoded
        @POST("/app/informEyo/gameStrategy")
        Call<InformationListParse> getGameStrategy(@Field("gameId") String gameId,
                                                      @Field("pageSize") int pageSize,
                                                      @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/topicEyo/recommendedTopics")
        Call<TopicParse> getRecommendedTopics(@Field("pageSize") int pageSize,
                                                 @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/topicEyo/getTopicDetail")
        Call<GameListParse> getTopicDetail(@Field("topicId") String topicId,
                                              @Field("pageSize") int pageSize,
                                              @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/game3rd/getGameGift")
        Call<GameInfo> getGameGift(@Field("gameId") String gameId, @Field("giftId") String giftId);

        @FormUrlEncoded
        @POST("/app/gameEyo/game")
        Call<GameInfo> getGameInfo(@Field("gameId") String gameId);

        /**
         * The path segment selects the action under /app/game3rd. updateSubscription derives it
         * from its status argument.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/{path}")
        Call<BaseModel> updateSubscriptionStatus(@Path("path") String path, @Field("gameId") String gameId);

    }

    public void loadGameList(Object target, String path1, String path2, Map<String, ?> params,
                             int group, boolean clear, String successKey, String errorKey) {
        // The parameters are copied into a new HashMap because FieldMap here is declared
        // Map<String, Object>, and a Map<String, ?> cannot be passed to it directly. The request
        // then works on the copy, not on the caller's map.
        execute(api.getGameListByPath(path1, path2, new HashMap<String, Object>(params)), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse response) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // With clear set, the group's old entries are removed first, so this page replaces
                // the group's contents instead of being appended to them.
                if (clear) {
                    manager.removeGroup(group);
                }
                // States are refreshed before the items join the group and before any listener
                // runs. Receivers therefore get list objects the download manager has already
                // updated.
                manager.refreshStates(response.itemList);
                manager.addGroup(group, response.itemList);
                // clear is forwarded as the last argument, so receivers get the same flag that
                // decided whether the group was reset.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response, clear);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadGameInfo(Object target, String gameId, int group, String successKey, String errorKey) {
        execute(api.getGameInfo(gameId), new BaseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // A single game is refreshed and then added to the group without clearing it, so
                // it joins whatever entries the group already holds.
                manager.refreshState(response);
                manager.addToGroup(group, response);
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadGameGift(Object target, String gameId, String giftId, String successKey, String errorKey) {
        // Gift details are dispatched as received, with no download-manager bookkeeping, even
        // though loadGameInfo uses the same GameInfo response type.
        execute(api.getGameGift(gameId, giftId), new BaseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadInformation(Object target, String gameId, int pageSize, int pageNumber, String successKey, String errorKey) {
        execute(api.getGameStrategy(gameId, pageSize, pageNumber), new BaseCallback<InformationListParse>() {
            @Override
            public void onSuccess(InformationListParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void receiveGift(final BaseActivity activity, final GiftModel gift, String appKey) {
        // The dialog is shown before the request, and both the success and error paths dismiss it.
        activity.showProgressDialog("正在领取");
        execute(api.getGiftCode(gift.giftId, appKey), new BaseCallback<GiftCode>() {
            @Override
            public void onSuccess(GiftCode received) {
                activity.dismissProgressDialog();
                // The gift model is updated in place: it is marked received, given the returned
                // code, and its remaining count drops by one (10 becomes 9). Listeners registered
                // for receiveGift then get this same object.
                gift.isReceive = true;
                gift.giftCode = received.giftCode;
                gift.giftRemain--;
                CallbackDispatcher.getInstance().invokeCallbacksForTarget("receiveGift", true, gift);
                activity.showToast("领取成功");

            }

            @Override
            public void onError(int code, String message) {
                activity.dismissProgressDialog();
                // On failure only the server message is shown as a toast. No dispatcher callback
                // fires, so receiveGift listeners hear only about successes.
                activity.showToast(message);
            }
        });
    }

    public void loadBanners(Object target, String successKey, String errorKey) {
        execute(api.getBanner(), new BaseCallback<BannerParse>() {
            @Override
            public void onSuccess(BannerParse response) {
                // Only the banners list is dispatched, not the whole parse object.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response.banners);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadNotices(Object target, String successKey, String errorKey) {
        execute(api.getHomeNotice(), new BaseCallback<HomeNoticeParse>() {
            @Override
            public void onSuccess(HomeNoticeParse response) {
                // As with banners, only resultList is passed on to listeners.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response.resultList);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadHomeRecommend(Object target, int groupId, String successKey, String errorKey) {
        execute(api.getHomeFirstPart(), new BaseCallback<HomeRecommendParse>() {
            @Override
            public void onSuccess(HomeRecommendParse response) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // Every recommendation section's games go into the same groupId. The group is not
                // cleared first, and sections whose itemList is null are skipped.
                for (HomeRecommendModel recommend : response.resultList) {
                    if (recommend.itemList != null) {
                        manager.refreshStates(recommend.itemList);
                        manager.addGroup(groupId, recommend.itemList);
                    }
                }
                // Listeners receive the full section list, including sections that carried no
                // games.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response.resultList);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadRecommendGames(Object target, int pageSize, int pageNumber,
                                   boolean reload, int group, String successKey, String errorKey) {
        execute(api.getRecommendGames(pageSize, pageNumber), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse response) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // reload works like clear in loadGameList. For example, page 1 with reload true
                // empties the group and then adds its items, while page 2 with reload false
                // appends to them.
                if (reload) {
                    manager.removeGroup(group);
                }
                manager.refreshStates(response.itemList);
                manager.addGroup(group, response.itemList);
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadTopicDetail(Object target, String topicId, int pageSize, int pageNumber,
                                boolean reload, int group, String successKey, String errorKey) {
        execute(api.getTopicDetail(topicId, pageSize, pageNumber), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse response) {

                // Same download-manager flow as loadRecommendGames, using the topic's games as the
                // page.
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                if (reload) {
                    manager.removeGroup(group);
                }
                manager.refreshStates(response.itemList);
                manager.addGroup(group, response.itemList);
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadTopics(Object target, int pageSize, int pageNumber,
                           boolean reload, String successKey, String errorKey) {
        execute(api.getRecommendedTopics(pageSize, pageNumber), new BaseCallback<TopicParse>() {
            @Override
            public void onSuccess(TopicParse response) {
                // Topics carry no download state, so the response and the reload flag go straight
                // to listeners.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void updateSubscription(Object target, final int status, String gameId,
                                   String successKey, String errorKey) {

        String path = "";
        // A status of 0 selects the attentionGames endpoint and a status of 1 selects unsubscribe.
        if (status == 0) {
            path = "attentionGames";
        } else if (status == 1) {
            path = "unsubscribe";
        }

        execute(api.updateSubscriptionStatus(path, gameId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // Listeners get back the status that was requested rather than anything from the
                // response body, which tells them which of the two actions succeeded.
                CallbackDispatcher.getInstance().invokeCallbacks(successKey, target, true, status);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

}
