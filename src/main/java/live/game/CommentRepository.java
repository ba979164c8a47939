/*
 * Sends the game-comment requests and reports each result to listeners registered by key. One
 * shared instance builds a Retrofit proxy of CommentService once. Each public method turns its
 * arguments into a single Call and hands it to executeForTarget with a BaseCallback. The callback
 * forwards the outcome through CallbackDispatcher: success goes out under callKey, failure under
 * errorKey with code and message, and both are tagged with the caller's target object. Callers
 * must go through getInstance, because the constructor is private.
 */
package live.game;

import android.content.Context;

import java.util.Map;

import live.eyo.app.ui.home.find.model.CommentTalentParse;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameCommentParse;
import live.eyo.app.ui.home.game.model.GameReplyParse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class CommentRepository extends BaseApiClient {
    /**
     * Set by the first getInstance call and never replaced afterwards, so every caller shares it.
     */
    private static CommentRepository instance;
    /**
     * Retrofit-generated implementation of CommentService; every request method below goes through
     * it.
     */
    private CommentService service;

    private CommentRepository(Context context) {
        super(context);
        // The proxy comes from RetrofitClient's shared instance, so the base URL and converters
        // are configured there. The interface paths begin with a slash, which Retrofit resolves
        // against the host root of that base URL.
        service = RetrofitClient.getInstance().create(CommentService.class);
    }

    /**
     * Only the first context passed is used to build the instance; later calls return that
     * instance and ignore their argument.
     */
    public static synchronized CommentRepository getInstance(Context context) {
        if (instance == null) {
            // The null check is repeated under the class lock, so two callers cannot each
            // construct an instance.
            synchronized (CommentRepository.class) {
                if (instance == null) {
                    instance = new CommentRepository(context);
                }
            }
        }
        return instance;
    }

    // ========== 定义所有接口 ==========

    public interface CommentService {

        // 获取评论列表
        @FormUrlEncoded
        @POST("/app/commentEyo/getCommentList")
        Call<GameCommentParse> getCommentList(@Field("pageNumber") int pageNumber,
                                                 @Field("pageSize") int pageSize);

        // 获取评论详情
        @FormUrlEncoded
        @POST("/app/commentEyo/getCommentDetail")
        Call<GameCommentModel> getCommentDetail(@Field("commentId") String commentId);

        /**
         * Same id/action shape as getUserLike. deleteComment echoes the action back to its
         * listeners on success instead of this body.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/deleteCommentOrReply")
        Call<BaseModel> deleteCommentOrReply(@Field("id") String id,
                                                @Field("action") int action);

        // 获取用户游戏评论列表
        @FormUrlEncoded
        @POST("/app/commentEyo/userGameComment")
        Call<GameCommentParse> getUserCommentList(@Field("userId") String userId,
                                                     @Field("pageNumber") int pageNumber,
                                                     @Field("pageSize") int pageSize);

        // 接口名由调用方通过路径传入
        @FormUrlEncoded
        @POST("/app/commentEyo/{path}")
        Call<GameCommentParse> getCommentsByPath(@Path("path") String path,
                                                    @FieldMap Map<String, String> params);

        /**
         * All form fields come from the caller's map, so the paging and filter keys are chosen by
         * callers of loadCommentReplies, not here.
         */
        @FormUrlEncoded
        @POST("/app/commentEyo/getCommentReplyList")
        Call<GameReplyParse> getCommentReplyList(@FieldMap Map<String, String> params);

        // 获取达人列表
        @FormUrlEncoded
        @POST("/app/commentEyo/getCommentTalentList")
        Call<CommentTalentParse> getCommentTalentList(@Field("pageNumber") int pageNumber,
                                                         @Field("pageSize") int pageSize);

        /**
         * The GameCommentModel returned here is handed on unchanged by loadPublishCheck.
         */
        @FormUrlEncoded
        @POST("/app/commentEyo/checkIfPublish")
        Call<GameCommentModel> checkIfPublish(@Field("gameId") String gameId);

        /**
         * This is a POST form request despite its get prefix. Only success or failure matters,
         * because loadUserLike forwards action rather than the body.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/getUserLike")
        Call<BaseModel> getUserLike(@Field("id") String id,
                                       @Field("action") int action);

        /**
         * Unlike the other game3rd calls, this takes a free-form map, so the reply fields are
         * whatever the caller puts in it.
         */
        @FormUrlEncoded
        @POST("/app/game3rd/publishCommentReply")
        Call<BaseModel> publishCommentReply(@FieldMap Map<String, String> params);

        /**
         * Only the userId form field is sent.
         */
        @FormUrlEncoded
        @POST("/app/commentEyo/worship")
        Call<BaseModel> worship(@Field("userId") String userId);
    }

    // ========== 所有接口调用方法 ==========
    public void loadCommentList(final Object target, String path, Map<String, String> params, final boolean reload,
                                final String callKey, final String errorKey) {
        // path fills {path} under /app/commentEyo/, so the endpoint name comes from the caller and
        // every form field comes from params.
        Call<GameCommentParse> call = service.getCommentsByPath(path, params);
        executeForTarget(call, new BaseCallback<GameCommentParse>() {
            @Override
            public void onSuccess(GameCommentParse response) {
                // reload is not read here; it is forwarded alongside the response, so the callKey
                // listeners receive both.
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                // Every method in this class reports failure the same way: errorKey listeners get
                // the target, the same true flag, and the code and message supplied by
                // BaseCallback.
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadCommentPage(final Object target, int pageSize, int pageNumber, final boolean reload,
                                final String callKey, final String errorKey) {
        // Arguments arrive as (pageSize, pageNumber) but the service takes (pageNumber, pageSize).
        // Swapping them here keeps each value in its own field; for example, loadCommentPage(t,
        // 20, 3, ...) sends pageNumber=3 and pageSize=20.
        Call<GameCommentParse> call = service.getCommentList(pageNumber, pageSize);
        executeForTarget(call, new BaseCallback<GameCommentParse>() {
            @Override
            public void onSuccess(GameCommentParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadUserComments(final Object target, String userId, int pageSize, int pageNumber,
                                 final boolean reload, final String callKey, final String errorKey) {
        // Same reordering as loadCommentPage: userId first, then pageNumber before pageSize.
        Call<GameCommentParse> call = service.getUserCommentList(userId, pageNumber, pageSize);
        executeForTarget(call, new BaseCallback<GameCommentParse>() {
            @Override
            public void onSuccess(GameCommentParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response, reload);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadCommentTalents(final Object target, int pageSize, int pageNumber,
                                   final String callKey, final String errorKey) {
        // There is no reload flag on this path, so talent listeners receive only the response.
        Call<CommentTalentParse> call = service.getCommentTalentList(pageNumber, pageSize);
        executeForTarget(call, new BaseCallback<CommentTalentParse>() {
            @Override
            public void onSuccess(CommentTalentParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadCommentDetail(final Object target, String commentId,
                                  final String callKey, final String errorKey) {
        // The detail is forwarded unchanged; nothing is cached on the repository.
        Call<GameCommentModel> call = service.getCommentDetail(commentId);
        executeForTarget(call, new BaseCallback<GameCommentModel>() {
            @Override
            public void onSuccess(GameCommentModel response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadCommentReplies(final Object target, Map<String, String> params, final boolean loadMore,
                                   final String callKey, final String errorKey) {
        // The flag is named loadMore but takes the same callback position that reload takes in the
        // other list loaders.
        Call<GameReplyParse> call = service.getCommentReplyList(params);
        executeForTarget(call, new BaseCallback<GameReplyParse>() {
            @Override
            public void onSuccess(GameReplyParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response, loadMore);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadPublishCheck(final Object target, String gameId,
                                 final String callKey, final String errorKey) {
        // The GameCommentModel is forwarded as-is; this method does not read it.
        Call<GameCommentModel> call = service.checkIfPublish(gameId);
        executeForTarget(call, new BaseCallback<GameCommentModel>() {
            @Override
            public void onSuccess(GameCommentModel response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadUserLike(final Object target, String id, final int action,
                             final String callKey, final String errorKey) {
        // action is final so the anonymous callback can capture it and report it on success.
        Call<BaseModel> call = service.getUserLike(id, action);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // The response body is dropped. Listeners get back only the action they requested,
                // so they must already know which item it concerns.
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, action);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void deleteComment(final Object target, String id, final int action,
                              final String callKey, final String errorKey) {
        // As in loadUserLike, the success path carries the requested action rather than the server
        // reply.
        Call<BaseModel> call = service.deleteCommentOrReply(id, action);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, action);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void worshipComment(final Object target, String userId,
                               final String callKey, final String errorKey) {
        // Only the user id is sent.
        Call<BaseModel> call = service.worship(userId);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // invokeCallbacksForTarget is called without a payload, so these listeners learn
                // only that the request succeeded.
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(callKey, target, true);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void publishCommentReply(final Object target, Map<String, String> params,
                                    final String callKey, final String errorKey) {
        // params goes out unchanged as form fields; the caller supplies every key.
        Call<BaseModel> call = service.publishCommentReply(params);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // As in worshipComment, success carries nothing from the response body.
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(callKey, target, true);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }
}
