/*
 * Sends search-related POST requests through a Retrofit interface and forwards each parsed result
 * to CallbackDispatcher. A success sends the model under the caller's success key; a failure sends
 * an error code and description under its error key. Loaders that return game lists first refresh
 * those games' states in GameDownloadManager and add them under a caller-supplied group id, and
 * only then notify receivers. One shared instance, created on the first getInstance call, holds
 * the proxy.
 */
package live.game;

import android.content.Context;

import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.search.model.GameTagParse;
import live.eyo.app.ui.home.search.model.WordParse;
import live.eyo.app.ui.home.transaction.model.GameIndexListParse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Each method passes a Call to the inherited execute with a BaseCallback, so results arrive later
 * through onSuccess or onError, not as return values.
 */
public class SearchService extends BaseApiClient {

    /**
     * fetchSearchGames and fetchSearchGameIndex post the same fields to the same endpoint; they
     * differ only in the model the response is parsed into.
     */
    public interface SearchApi {

        @POST("/app/searchEyo/hotsearch")
        Call<GameListParse> fetchHotSearch();

        @FormUrlEncoded
        @POST("/app/search/contactWords")
        Call<WordParse> fetchContactWords(@Field("contactWords") String words);

        @FormUrlEncoded
        @POST("/app/search/searchGameList")
        Call<GameListParse> fetchSearchGames(
                @Field("contactWords") String words,
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);

        @POST("/app/searchEyo/getGameTagList")
        Call<GameTagParse> fetchGameTags();

        @FormUrlEncoded
        @POST("/app/search/searchGameList")
        Call<GameIndexListParse> fetchSearchGameIndex(
                @Field("contactWords") String words,
                @Field("pageSize") int pageSize,
                @Field("pageNumber") int pageNumber);
    }

    private static SearchService instance;
    private SearchApi api;

    private SearchService(Context context) {
        super(context);
        // The proxy is built once from the RetrofitClient instance and reused by every request.
        api = RetrofitClient.getInstance().create(SearchApi.class);
    }

    /**
     * The context is used only when the instance is first built; later calls ignore it.
     */
    public static synchronized SearchService getInstance(Context context) {
        if (instance == null) {
            synchronized (SearchService.class) {
                if (instance == null) {
                    instance = new SearchService(context);
                }
            }
        }
        return instance;
    }

    public void searchWords(final Object target, String words, final String successKey,
                            final String errorKey) {
        // Suggestions go straight to receivers, with no download-manager bookkeeping.
        execute(api.fetchContactWords(words), new BaseCallback<WordParse>() {
            @Override
            public void onSuccess(WordParse parse) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void loadHotSearch(final Object target, final int groupId,
                              final String successKey, final String errorKey) {
        execute(api.fetchHotSearch(), new BaseCallback<GameListParse>() {
            @Override
            public void onSuccess(GameListParse parse) {
                GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                // Hot search takes no page arguments, so the group is always removed before the
                // new list is added under groupId.
                manager.removeGroup(groupId);
                manager.refreshStates(parse.itemList);
                manager.addGroup(groupId, parse.itemList);
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void loadGameTags(final Object target, final String successKey,
                             final String errorKey) {
        execute(api.fetchGameTags(), new BaseCallback<GameTagParse>() {
            @Override
            public void onSuccess(GameTagParse parse) {
                // The tag list is converted before dispatch, so receivers get the converted form.
                parse.convertTagList();
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                        target, true, parse);
            }

            @Override
            public void onError(int errorCode, String desc) {
                CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                        target, true, errorCode, desc);
            }
        });
    }

    public void searchGames(final Object target, String words, int pageSize, int pageNumber,
                            final boolean isRefresh, final int groupId,
                            final String successKey, final String errorKey) {
        execute(api.fetchSearchGames(words, pageSize, pageNumber),
                new BaseCallback<GameListParse>() {
                    @Override
                    public void onSuccess(GameListParse parse) {
                        GameDownloadManager manager = GameDownloadManager.getInstance(appContext);
                        // Only a refresh removes the group first. A later page (isRefresh false)
                        // is added without removing what groupId holds, and isRefresh is forwarded
                        // so receivers can tell the two cases apart.
                        if (isRefresh) {
                            manager.removeGroup(groupId);
                        }
                        // States are refreshed before the games join the group, and both steps
                        // finish before receivers hear of the result.
                        manager.refreshStates(parse.itemList);
                        manager.addGroup(groupId, parse.itemList);
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                                target, true, parse, isRefresh);
                    }

                    @Override
                    public void onError(int errorCode, String desc) {
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                                target, true, errorCode, desc);
                    }
                });
    }

    public void searchGameIndex(final Object target, String words, int pageSize, int pageNumber,
                                final String successKey, final String errorKey) {
        // Same query as searchGames, but the result is an index-list model and nothing is
        // registered with GameDownloadManager.
        execute(api.fetchSearchGameIndex(words, pageSize, pageNumber),
                new BaseCallback<GameIndexListParse>() {
                    @Override
                    public void onSuccess(GameIndexListParse parse) {
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(successKey,
                                target, true, parse);
                    }

                    @Override
                    public void onError(int errorCode, String desc) {
                        CallbackDispatcher.getInstance().invokeCallbacksOnThread(errorKey,
                                target, true, errorCode, desc);
                    }
                });
    }
}
