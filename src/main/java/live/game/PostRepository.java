/*
 * Sends the community video, post, like, delete and post-comment requests, and reports each result
 * by key through CallbackDispatcher. One lazily created instance owns a Retrofit proxy of
 * PostService. Each public method builds a Call, hands it to executeForTarget with a BaseCallback,
 * and forwards the outcome under callKey or errorKey together with the caller's target.
 * loadPostComments is the only method that keeps state across calls: it reads and advances the
 * page counter on the PostModel it receives and appends the results to that model's lists.
 */
package live.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.ui.home.find.model.CommentReplyModel;
import live.eyo.app.ui.home.find.model.CommentReplyParse;
import live.eyo.app.ui.home.find.model.PostCommentModel;
import live.eyo.app.ui.home.find.model.PostCommentParse;
import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.model.PostModelParse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class PostRepository extends BaseApiClient {
    /**
     * Created by the first getInstance call and shared by every caller after that.
     */
    private static PostRepository instance;
    private PostService service;

    private PostRepository(Context context) {
        super(context);
        service = RetrofitClient.getInstance().create(PostService.class);
    }

    /**
     * The first context passed builds the instance; contexts passed later are ignored.
     */
    public static synchronized PostRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (PostRepository.class) {
                if (instance == null) {
                    instance = new PostRepository(context);
                }
            }
        }
        return instance;
    }

    // ========== 定义所有接口 ==========

    public interface PostService {

        // 获取视频列表
        @FormUrlEncoded
        @POST("/community/videoList")
        Call<PostModelParse> getVideoList(@Field("pageSize") int pageSize,
                                             @Field("pageNumber") int pageNumber);

        /**
         * Returns the PostModel itself rather than a parse wrapper; loadPostDetail forwards it
         * unchanged.
         */
        @FormUrlEncoded
        @POST("/community/postDetail")
        Call<PostModel> getPostDetail(@Field("postId") String postId);

        @FormUrlEncoded
        @POST("/community/deleteCommunityDetail")
        Call<BaseModel> deleteCommunityDetail(@Field("communityId") String communityId, @Field("action") int action);

        /**
         * type and action travel as separate form fields; likePost reports only type back to its
         * listeners.
         */
        @FormUrlEncoded
        @POST("/community/postLike")
        Call<BaseModel> postLike(@Field("communityId") String communityId, @Field("type") int type,
                                    @Field("action") int action);

        /**
         * The map values are Objects, so Retrofit sends each one in its string form; for example,
         * sort=1 goes out as "1".
         */
        @FormUrlEncoded
        @POST("/community/getPostCommentDetail")
        Call<PostCommentParse> getPostCommentDetail(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/community/getCommentReplyDetail")
        Call<CommentReplyParse> getCommentReplyDetail(@FieldMap Map<String, Object> params);

        /**
         * Both publish methods hit /community/publishComment and differ only in the model the body
         * is parsed into; publishComment picks one by type.
         */
        @FormUrlEncoded
        @POST("/community/publishComment")
        Call<PostCommentModel> publishPostComment(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/community/publishComment")
        Call<CommentReplyModel> publishPostReply(@FieldMap Map<String, Object> params);
    }

    // ========== 所有接口调用方法 ==========
    public void loadVideoList(final Object target, int pageSize, int pageNumber,
                              final String callKey, final String errorKey) {
        // Unlike the comment loaders, the argument order here already matches the service:
        // pageSize, then pageNumber.
        Call<PostModelParse> call = service.getVideoList(pageSize, pageNumber);
        executeForTarget(call, new BaseCallback<PostModelParse>() {
            @Override
            public void onSuccess(PostModelParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    // 请求后页码先加一，失败时回退
    public void loadPostComments(final Object target, final PostModel post, int pageSize, final String callKey, final String errorKey) {
        // Each call builds its own map, so separate requests never share fields.
        Map<String, Object> params = new HashMap<>();
        params.put("postId", post.postId);
        params.put("moduleId", post.moduleId);
        // Post comments are always requested with sort fixed to 1, whereas loadPostCommentReplies
        // lets the caller choose.
        params.put("sort", 1);
        params.put("pageSize", pageSize);
        // The page sent is the counter's current value; the increment after the request call moves
        // it on for the next call.
        params.put("pageNumber", post.commentPage);

        Call<PostCommentParse> call = service.getPostCommentDetail(params);
        executeForTarget(call, new BaseCallback<PostCommentParse>() {
            @Override
            public void onSuccess(PostCommentParse response) {
                // loadingFlag is cleared on both success and error, so callers can use it to gate
                // repeat requests.
                post.loadingFlag = false;
                // A false pageNext marks this page as the last one.
                post.finalPage = !response.pageNext;
                // Results are appended to both lists and never replace them. itemList must not be
                // null, because addAll throws on a null argument.
                post.postCommentList.addAll(response.itemList);
                post.danmakuCommentList.addAll(response.itemList);
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                post.loadingFlag = false;
                // Undoes the page advance so a retry asks for the same page, and the guard keeps
                // the counter at 1 or above. For example, with commentPage at 3 the request asks
                // for page 3, the counter moves to 4, and an error returns it to 3.
                if (post.commentPage > 1) {
                    post.commentPage--;
                }
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
        // Runs after the request has been handed to executeForTarget, so the next call asks for
        // the following page; onError above steps it back.
        post.commentPage++;
    }

    public void loadPostCommentReplies(final Object target, int pageSize, int pageNumber,
                                       String commentId, String moduleId, int sort,
                                       final String callKey, final String errorKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("commentId", commentId);
        params.put("moduleId", moduleId);
        params.put("sort", sort);
        params.put("pageSize", pageSize);
        // All five reply-paging values, including sort, come from the caller unchanged.
        params.put("pageNumber", pageNumber);

        Call<CommentReplyParse> call = service.getCommentReplyDetail(params);
        executeForTarget(call, new BaseCallback<CommentReplyParse>() {
            @Override
            public void onSuccess(CommentReplyParse response) {
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void likePost(final Object target, String communityId, int type, int action,
                         final String callKey, final String errorKey) {
        // type is never reassigned, so the anonymous callback can capture it even though it is not
        // declared final.
        Call<BaseModel> call = service.postLike(communityId, type, action);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // Listeners get type only; action and the response body are not reported.
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, type);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void deletePost(final Object target, String communityId, final int action,
                           final String callKey, final String errorKey) {
        Call<BaseModel> call = service.deleteCommunityDetail(communityId, action);
        executeForTarget(call, new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // The server reply is dropped; listeners receive the action they requested.
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, action);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    public void loadPostDetail(final Object target, String postId,
                               final String callKey, final String errorKey) {
        Call<PostModel> call = service.getPostDetail(postId);
        executeForTarget(call, new BaseCallback<PostModel>() {
            @Override
            public void onSuccess(PostModel response) {
                // The PostModel from the server is delivered unchanged; this method updates no
                // local state.
                CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
            }
        });
    }

    // type 为 0 时发表评论，否则发表回复
    public void publishComment(final Object target, String moduleId, String postId,
                               String commentId, String replyId, String content,
                               String userId, String receiveContent, int type,
                               final String callKey, final String errorKey) {
        // These five fields are sent for comments and replies alike. Retrofit rejects null values
        // in a field map, so each must be non-null.
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        params.put("postId", postId);
        params.put("moduleId", moduleId);
        params.put("userId", userId);
        params.put("receiveContent", receiveContent);

        // A type of 0 publishes a top-level comment and ignores commentId and replyId; any other
        // value adds them and expects a CommentReplyModel back.
        if (type == 0) {
            Call<PostCommentModel> call = service.publishPostComment(params);
            executeForTarget(call, new BaseCallback<PostCommentModel>() {
                @Override
                public void onSuccess(PostCommentModel response) {
                    CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
                }

                @Override
                public void onError(int code, String message) {
                    CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
                }
            });
        } else {
            // The reply fields go into the same map, so a reply request carries seven fields in
            // total.
            params.put("replyId", replyId);
            params.put("commentId", commentId);
            Call<CommentReplyModel> call = service.publishPostReply(params);
            executeForTarget(call, new BaseCallback<CommentReplyModel>() {
                @Override
                public void onSuccess(CommentReplyModel response) {
                    CallbackDispatcher.getInstance().invokeCallbacks(callKey, target, true, response);
                }

                @Override
                public void onError(int code, String message) {
                    CallbackDispatcher.getInstance().invokeCallbacks(errorKey, target, true, code, message);
                }
            });
        }
    }
}
