/*
 * Stand-in for the app's API server, which can't be had: video posts (area E of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Discover tab's video feed. Posts are seeded (the app has no call that creates one); their
 * views, likes, comments and replies come from what users do.
 */
final class PostArea {

    /** What postLike and deleteCommunityDetail act on: 0 a post, 1 a comment, 2 a reply. */
    private static final int COMMENT = 1;
    private static final int REPLY = 2;

    private final Store store;
    private int seq;

    PostArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/community/videoList", this::videos);
        routes.open("/community/postDetail", req -> Reply.ok(postJson(post(req.need("postId"), true), req.user)));
        routes.open("/community/getPostCommentDetail", this::comments);
        routes.open("/community/getCommentReplyDetail", this::replies);
        routes.login("/community/postLike", this::like);
        routes.login("/community/publishComment", this::publish);
        routes.login("/community/deleteCommunityDetail", this::delete);
    }

    /** The post; a missing one answers 417, which the post page shows as gone. */
    private JSONObject post(String postId, boolean viewed) throws Reply.Fault {
        for (JSONObject post : store.posts) {
            if (postId.equals(post.getString("postId"))) {
                if (viewed) {
                    post.put("viewNums", post.getIntValue("viewNums") + 1);
                }
                return post;
            }
        }
        throw new Reply.Fault(417, "帖子不存在或已被删除");
    }

    private static JSONArray array(JSONObject record, String key) {
        if (record.getJSONArray(key) == null) {
            record.put(key, new JSONArray());
        }
        return record.getJSONArray(key);
    }

    /** The post's comments, newest first. */
    private List<JSONObject> commentsOf(String postId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject comment : store.postComments) {
            if (postId.equals(comment.getString("postId"))) {
                out.add(comment);
            }
        }
        out.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("publishTime")).reversed());
        return out;
    }

    private JSONObject comment(String commentId) throws Reply.Fault {
        for (JSONObject comment : store.postComments) {
            if (commentId.equals(comment.getString("commentId"))) {
                return comment;
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "评论不存在或已被删除");
    }

    /** The reply and, first, the comment it belongs to. */
    private JSONObject[] reply(String replyId) throws Reply.Fault {
        for (JSONObject comment : store.postComments) {
            for (Object item : array(comment, "replies")) {
                if (replyId.equals(((JSONObject) item).getString("replyId"))) {
                    return new JSONObject[] {comment, (JSONObject) item};
                }
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "回复不存在或已被删除");
    }

    /** A post as the app's PostModel, seen by viewer (null when logged out). */
    JSONObject postJson(JSONObject post, User viewer) {
        String postId = post.getString("postId");
        User author = store.users.get(post.getString("userId"));
        JSONObject game = store.games.get(post.getString("gameId"));
        Set<String> likes = store.postLikes.getOrDefault(postId, Collections.emptySet());
        // Comments and their replies count together.
        int commentCount = 0;
        for (JSONObject comment : commentsOf(postId)) {
            commentCount += 1 + array(comment, "replies").size();
        }
        JSONObject out = new JSONObject(true);
        out.putAll(post);
        out.put("video", true);
        out.put("userNickname", author.nickname);
        out.put("userIcon", author.usericon);
        if (game != null) {
            out.put("gameName", game.getString("gameName"));
            out.put("moduleId", game.getString("gameId"));
            out.put("moduleName", game.getString("gameName"));
            out.put("moduleLogo", game.getString("gameIcon"));
        }
        out.put("likeNums", likes.size());
        out.put("isLikePost", viewer != null && likes.contains(viewer.uid));
        out.put("commentNums", commentCount);
        out.put("isOwer", viewer != null && viewer.uid.equals(author.uid));
        out.put("isSelf", viewer != null && viewer.uid.equals(author.uid));
        out.put("imgList", new JSONArray());
        out.put("shareUrl", store.shareUrl(3, postId));
        return out;
    }

    private Reply videos(Request req) throws Reply.Fault {
        List<JSONObject> sorted = new ArrayList<>(store.posts);
        sorted.sort(Comparator.comparingLong((JSONObject p) -> p.getLongValue("publishTime")).reversed());
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject post : sorted) {
            rendered.add(postJson(post, req.user));
        }
        JSONObject out = Store.page(rendered, req, 10);
        out.put("recommendModuleList", new JSONArray());
        return Reply.ok(out);
    }

    /**
     * A comment or reply's author, text and likes, seen by viewer (likedKey tells whether the
     * viewer liked it); isAuthor marks the post's author.
     */
    private void putAuthor(JSONObject out, JSONObject record, String postAuthor, User viewer, String likedKey) {
        User author = store.users.get(record.getString("userId"));
        JSONArray likes = array(record, "likes");
        out.put("userId", author.uid);
        out.put("userNickname", author.nickname);
        out.put("userIcon", author.usericon);
        out.put("content", record.getString("content"));
        out.put("publishTime", record.getLongValue("publishTime"));
        out.put("likeNums", likes.size());
        out.put("isAuthor", author.uid.equals(postAuthor));
        out.put("isOwer", viewer != null && viewer.uid.equals(author.uid));
        out.put(likedKey, viewer != null && likes.contains(viewer.uid));
    }

    private JSONObject commentJson(JSONObject comment, User viewer) throws Reply.Fault {
        JSONObject post = post(comment.getString("postId"), false);
        JSONObject out = new JSONObject(true);
        out.put("commentId", comment.getString("commentId"));
        out.put("postId", post.getString("postId"));
        out.put("moduleId", post.getString("gameId"));
        out.put("floor", comment.getIntValue("floor"));
        out.put("replyNums", array(comment, "replies").size());
        putAuthor(out, comment, post.getString("userId"), viewer, "isLikeComment");
        return out;
    }

    private JSONObject replyJson(JSONObject comment, JSONObject reply, User viewer) throws Reply.Fault {
        JSONObject out = new JSONObject(true);
        out.put("replyId", reply.getString("replyId"));
        putAuthor(out, reply, post(comment.getString("postId"), false).getString("userId"), viewer, "isLikeReply");
        User to = store.users.get(reply.getString("replyUserId"));
        if (to != null) {
            out.put("replyUserId", to.uid);
            out.put("replyUserNickname", to.nickname);
            out.put("replyContent", reply.getString("replyContent"));
        }
        return out;
    }

    private Reply comments(Request req) throws Reply.Fault {
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject comment : commentsOf(post(req.need("postId"), false).getString("postId"))) {
            rendered.add(commentJson(comment, req.user));
        }
        return Reply.ok(Store.page(rendered, req, 15));
    }

    /** A comment's replies, newest first. */
    private Reply replies(Request req) throws Reply.Fault {
        JSONObject comment = comment(req.need("commentId"));
        List<JSONObject> rendered = new ArrayList<>();
        JSONArray replies = array(comment, "replies");
        for (int i = replies.size() - 1; i >= 0; i--) {
            rendered.add(replyJson(comment, replies.getJSONObject(i), req.user));
        }
        return Reply.ok(Store.page(rendered, req, 15));
    }

    private Reply like(Request req) throws Reply.Fault {
        String id = req.need("communityId");
        int type = req.getInt("type", 0);
        if (type == COMMENT) {
            addOnce(array(comment(id), "likes"), req.user.uid);
        } else if (type == REPLY) {
            addOnce(array(reply(id)[1], "likes"), req.user.uid);
        } else {
            store.postLikes.computeIfAbsent(post(id, false).getString("postId"), k -> new LinkedHashSet<>()).add(req.user.uid);
        }
        return Reply.ack("点赞成功");
    }

    private static void addOnce(JSONArray likes, String uid) {
        if (!likes.contains(uid)) {
            likes.add(uid);
        }
    }

    /** A comment on the post, or with a commentId a reply to that comment (and replyId, to that reply). */
    private Reply publish(Request req) throws Reply.Fault {
        JSONObject post = post(req.need("postId"), false);
        String content = req.need("content");
        JSONObject record = new JSONObject(true);
        record.put("userId", req.user.uid);
        record.put("content", content);
        record.put("publishTime", System.currentTimeMillis());
        String commentId = req.get("commentId");
        if (commentId.isEmpty()) {
            record.put("commentId", "pc" + (++seq));
            record.put("postId", post.getString("postId"));
            record.put("floor", commentsOf(post.getString("postId")).size() + 1);
            store.postComments.add(record);
            return Reply.ok(commentJson(record, req.user));
        }
        JSONObject comment = comment(commentId);
        record.put("replyId", "pr" + (++seq));
        String replyId = req.get("replyId");
        if (!replyId.isEmpty()) {
            JSONObject to = reply(replyId)[1];
            record.put("replyUserId", to.getString("userId"));
            record.put("replyContent", to.getString("content"));
        }
        array(comment, "replies").add(record);
        return Reply.ok(replyJson(comment, record, req.user));
    }

    /** Deletes the user's own comment (with its replies) or reply. */
    private Reply delete(Request req) throws Reply.Fault {
        String id = req.need("communityId");
        int action = req.getInt("action", COMMENT);
        JSONObject[] found = action == REPLY ? reply(id) : new JSONObject[] {comment(id), comment(id)};
        if (!req.user.uid.equals(found[1].getString("userId"))) {
            throw new Reply.Fault("只能删除自己的评论");
        }
        if (action == REPLY) {
            array(found[0], "replies").remove(found[1]);
        } else {
            store.postComments.remove(found[0]);
        }
        return Reply.ack("删除成功");
    }
}
