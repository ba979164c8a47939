/*
 * Sends user-centred requests through a Retrofit interface: gifts, played and followed games, game
 * news, profile, tasks, collections, follow changes, transactions and user-info lookups. Every
 * public method hands a Call to the inherited execute. Its callback dispatches through
 * CallbackDispatcher, sending the parsed model under the success key or an error code and
 * description under the error key. When a response contains games, their states are refreshed in
 * GameDownloadManager and they are added to the caller's group id before receivers are told. One
 * shared instance, created by getInstance, owns the proxy.
 */
package live.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.game.model.InformationListParse;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;
import live.eyo.app.ui.home.usercenter.model.MyGiftModel;
import live.eyo.app.ui.home.usercenter.model.PersonalInfoModel;
import live.eyo.app.ui.home.usercenter.model.TaskCenterParse;
import live.eyo.app.ui.home.usercenter.model.UserListParse;
import live.eyo.app.webviewroute.Response;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Error handling is the same in every method: the error key receives the target, errorCode and
 * desc.
 */
public class UserGameService extends BaseApiClient {

    public interface UserGameApi {

        @FormUrlEncoded
        @POST("/app/game/mygifts")
        Call<MyGiftModel> fetchMyGifts(
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/userinfoEyo/playgame")
        Call<GameListParse> fetchPlayedGames(
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber,
                @Field("userId") String userId);

        @FormUrlEncoded
        @POST("/app/game3rd/myGamesOfConcern")
        Call<GameListParse> fetchGamesOfConcern(
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/game3rd/getGameInformationList")
        Call<InformationListParse> fetchGameInformationList(
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber,
                @Field("gameId") String gameId);

        @FormUrlEncoded
        @POST("/app/userinfoEyo/personalInformation")
        Call<PersonalInfoModel> fetchPersonalInfo(@Field("userId") String userId);

        @POST("/app/taskEyo/getTaskList")
        Call<TaskCenterParse> fetchTaskList();

        @FormUrlEncoded
        @POST("/app/game3rd/myCollection")
        Call<InformationListParse> fetchCollection(
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/game3rd/myCollectionDelete")
        Call<BaseModel> deleteCollectionRequest(@Field("informIdList") String informIdList);

        /**
         * In this class only updateAttention calls this, choosing the segment from its type.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/{path}")
        Call<BaseModel> postGame3rdPath(
                @Path("path") String path,
                @Field("userId") String userId);

        @FormUrlEncoded
        @POST("/app/informEyo/getInformDetail")
        Call<InformationModel> fetchInformationDetail(@Field("informId") String informId);

        @FormUrlEncoded
        @POST("/app/game3rd/collectionInformation")
        Call<BaseModel> collectInformationRequest(@Field("informId") String informId);

        /**
         * Field order here is userId, pageSize, pageNumber, which loadTransactions matches by
         * reordering its own parameters.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/myTransaction")
        Call<GoodsListParse> fetchTransactions(
                @Field("userId") String userId,
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/userinfoEyo/{path}")
        Call<UserListParse> postUserInfoPath(
                @Path("path") String path,
                @FieldMap Map<String, String> params);
    }

    private static UserGameService instance;
    private UserGameApi api;

    private UserGameService(Context context) {
        super(context);
        // The proxy is built once from the RetrofitClient instance and used for every request of
        // this service.
        api = RetrofitClient.getInstance().create(UserGameApi.class);
    }

    /**
     * Returns the one instance. The context is used only when that instance is first built; later
     * calls ignore it.
     */
    public static synchronized UserGameService getInstance(Context context) {
        if (instance == null) {
            synchronized (UserGameService.class) {
                if (instance == null) {
                    instance = new UserGameService(context);
                }
            }
        }
        return instance;
    }

    public void loadMyGifts(final Object target, int pageSize, int pageNumber,
                            final int groupId, final String successKey, final String errorKey) {
        execute(api.fetchMyGifts(pageSize, pageNumber), new BaseCallback<MyGiftModel>() {
            @Override
            public void onSuccess(MyGiftModel model) {
                // getMygifts is read twice: once to refresh states and once to add the same games
                // to groupId. There is no isRefresh here, so removeGroup is never called and each
                // page goes into the group without clearing what it held.
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                manager.refreshStates(model.getMygifts());
                manager.addGroup(groupId, model.getMygifts());
                CallbackDispatcher.getInstance()
                        .invokeCallbacksOnThread(successKey, target, true, model);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance()
                        .invokeCallbacksOnThread(errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadUserGames(final Object target, int pageSize, int pageNumber,
                              String userId, final int groupId, final boolean isRefresh,
                              final String successKey, final String errorKey) {
        execute(api.fetchPlayedGames(pageSize, pageNumber, userId),
                new BaseCallback<GameListParse>() {
                    @Override
                    public void onSuccess(GameListParse parse) {
                        GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                        // A refresh removes the group before the page is added; other pages leave
                        // what groupId holds in place. isRefresh also travels to receivers with
                        // the model.
                        if (isRefresh) {
                            manager.removeGroup(groupId);
                        }
                        manager.refreshStates(parse.itemList);
                        manager.addGroup(groupId, parse.itemList);
                        CallbackDispatcher.getInstance()
                                .invokeCallbacksOnThread(successKey, target, true, parse,
                                        isRefresh);
                    }

                    @Override
                    public void onError(int errorCode, String desc) {
                        CallbackDispatcher.getInstance()
                                .invokeCallbacksOnThread(errorKey, target, true, errorCode, desc);
                    }
                });
    }

    public void loadGamesOfConcern(final Object target, int pageSize, int pageNumber,
                                   final int groupId, final boolean isRefresh,
                                   final String successKey, final String errorKey) {
        execute(api.fetchGamesOfConcern(pageSize, pageNumber), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse parse) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // Same paging rule as loadUserGames: only a refresh removes the group first.
                if (isRefresh) {
                    manager.removeGroup(groupId);
                }
                manager.refreshStates(parse.itemList);
                manager.addGroup(groupId, parse.itemList);
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, parse, isRefresh);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadGameInformationList(final Object target, int pageSize, int pageNumber,
                                        String gameId, final int groupId, final String successKey,
                                        final String errorKey) {
        execute(api.fetchGameInformationList(pageSize, pageNumber, gameId), new BaseCallback<InformationListParse>() {
            @Override
            public void onSuccess(InformationListParse parse) {
                // Each news item carries at most one game. Items whose games field is null are
                // skipped, so the group gets only real games. Example: three items where the
                // second has no game yield a two-element list.
                List<GameInfo> games = new ArrayList<>();
                for (InformationModel model : parse.itemList) {
                    if (model.games != null) {
                        games.add(model.games);
                    }
                }
                // States are refreshed before the games join groupId. Receivers still get the
                // whole parse, including items without a game.
                GameDownloadManager.getInstance(appContext).refreshStates(games);
                GameDownloadManager.getInstance(appContext).addGroup(groupId, games);
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadPersonalInfo(final Object target, String userId,
                                 final String successKey, final String errorKey) {
        execute(api.fetchPersonalInfo(userId), new BaseCallback<PersonalInfoModel>() {
            @Override
            public void onSuccess(PersonalInfoModel model) {
                // The model is passed through unchanged; nothing is registered with the download
                // manager.
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, model);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadCollectionList(final Object target, int pageSize, int pageNumber,
                                   final String successKey, final String errorKey) {
        execute(api.fetchCollection(pageSize, pageNumber), new BaseCallback<InformationListParse>() {
            @Override
            public void onSuccess(InformationListParse parse) {
                // Collection items are not registered with GameDownloadManager, unlike
                // loadGameInformationList, which parses the same model type.
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void deleteCollection(final Object target, String informIdList,
                                 final String successKey, final String errorKey) {
        // informIdList is sent as one string field exactly as given, so the caller decides how
        // several ids are joined.
        execute(api.deleteCollectionRequest(informIdList), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel baseModel) {
                // The BaseModel body is ignored. Success carries only the target, through
                // invokeCallbacksForTarget rather than invokeCallbacksOnThread.
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(successKey, target, true);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void updateAttention(final Object target, final int type, String userId,
                                final String successKey, final String errorKey) {
        // type 0 selects attentionUser and type 1 selects unsubscribeUsers; any other value leaves
        // path empty, and the request is still sent.
        String path = "";
        if (type == 0) {
            path = "attentionUser";
        } else if (type == 1) {
            path = "unsubscribeUsers";
        }
        // userId goes as the only form field, whichever path is chosen.
        execute(api.postGame3rdPath(path, userId),
                new BaseCallback<BaseModel>() {
                    @Override
                    public void onSuccess(BaseModel baseModel) {
                        // type is echoed on success, so one receiver can tell which of the two
                        // paths succeeded.
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                                successKey, target, true, type);
                    }

                    @Override
                    public void onError(int errorCode, String desc) {
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                                errorKey, target, true, errorCode, desc);
                    }
                });
    }

    public void loadTaskCenter(final Object target, final String successKey, final String errorKey) {
        // The task list is dispatched as parsed.
        execute(api.fetchTaskList(), new BaseCallback<TaskCenterParse>() {
            @Override
            public void onSuccess(TaskCenterParse parse) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadInformationDetailWithResponse(final Object target, final Response response,
                                                  String informId, final int groupId,
                                                  final String successKey, final String errorKey) {
        // Same request and game handling as loadInformationDetail. The only difference is that the
        // caller's Response object is passed back, untouched, ahead of the model.
        execute(api.fetchInformationDetail(informId), new BaseCallback<InformationModel>() {
            @Override
            public void onSuccess(InformationModel model) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // A detail holds a single game, so the one-item refreshState and addToGroup are
                // used, and only when a game is attached; the model is dispatched either way.
                if (model.games != null) {
                    manager.refreshState(model.games);
                    manager.addToGroup(groupId, model.games);
                }
                // response comes before model in the dispatched arguments, so receivers under this
                // key must expect that order.
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, response, model);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadInformationDetail(final Object target, String informId,
                                      final int groupId,
                                      final String successKey, final String errorKey) {
        execute(api.fetchInformationDetail(informId), new BaseCallback<InformationModel>() {
            @Override
            public void onSuccess(InformationModel model) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // A null games field skips the manager but still dispatches the model.
                if (model.games != null) {
                    manager.refreshState(model.games);
                    manager.addToGroup(groupId, model.games);
                }
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, model);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void collectInformation(final Object target, String informId,
                                   final String successKey, final String errorKey) {
        execute(api.collectInformationRequest(informId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel baseModel) {
                // As in deleteCollection, the body is ignored and only the target is dispatched on
                // success.
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(successKey, target, true);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadTransactions(final Object target, int pageSize, int pageNumber, String userId,
                                 final String successKey, final String errorKey) {
        // Arguments are reordered to the interface's userId, pageSize, pageNumber order.
        execute(api.fetchTransactions(userId, pageSize, pageNumber), new BaseCallback<GoodsListParse>() {
            @Override
            public void onSuccess(GoodsListParse parse) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }

    public void loadUserInfo(final Object target, String path, Map<String, String> params,
                             final boolean isModify, final String successKey,
                             final String errorKey) {
        // path picks the endpoint under /app/userinfoEyo/, and every entry of params becomes a
        // form field. isModify is not sent; it is echoed to receivers with the parse.
        execute(api.postUserInfoPath(path, params), new BaseCallback<UserListParse>() {
            @Override
            public void onSuccess(UserListParse parse) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        successKey, target, true, parse, isModify);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(
                        errorKey, target, true, errorCode, desc);
            }
        });
    }
}
