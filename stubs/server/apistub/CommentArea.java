/*
 * Stand-in for the app's API server, which can't be had: game comments (area B of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Discover tab's review feed and its ranking of review authors, both computed from the
 * comments users have written.
 */
final class CommentArea {

    private final Store store;

    CommentArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/app/commentEyo/getCommentList", this::feed);
        routes.open("/app/commentEyo/getCommentTalentList", this::talents);
    }

    private static JSONArray array(JSONObject record, String key) {
        JSONArray array = record.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** Shown comments, newest first. */
    List<JSONObject> shown() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject comment : store.comments) {
            if (comment.getIntValue("status") == 1) {
                out.add(comment);
            }
        }
        out.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("publishTime")).reversed());
        return out;
    }

    /** A comment as the app's GameCommentModel, seen by viewer (null when logged out). */
    JSONObject commentJson(JSONObject comment, User viewer) {
        User author = store.users.get(comment.getString("userId"));
        JSONArray likes = array(comment, "likes");
        JSONArray replies = new JSONArray();
        for (Object item : array(comment, "replies")) {
            replies.add(replyJson((JSONObject) item, viewer));
        }
        JSONObject out = new JSONObject(true);
        out.put("commentId", comment.getString("commentId"));
        out.put("publishTime", comment.getLongValue("publishTime"));
        out.put("content", comment.getString("content"));
        out.put("imgList", array(comment, "imgList"));
        out.put("status", comment.getIntValue("status"));
        out.put("userId", author.uid);
        out.put("nickname", author.nickname);
        out.put("userIcon", author.usericon);
        out.put("expLevel", store.expLevel(author));
        out.put("vipLevel", store.vipLevel(author));
        out.put("totalLikeNums", likes.size());
        out.put("likedComment", viewer != null && likes.contains(viewer.uid));
        out.put("totalReplyNums", replies.size());
        out.put("replyList", replies);
        out.put("gameInfo", store.gameJson(comment.getString("gameId"), viewer));
        return out;
    }

    JSONObject replyJson(JSONObject reply, User viewer) {
        User sender = store.users.get(reply.getString("sendId"));
        User receiver = store.users.get(reply.getString("receiveId"));
        JSONArray likes = array(reply, "likes");
        JSONObject out = new JSONObject(true);
        out.put("replyId", reply.getString("replyId"));
        out.put("publishTime", reply.getLongValue("publishTime"));
        out.put("sendId", sender.uid);
        out.put("sendNickname", sender.nickname);
        out.put("sendIcon", sender.usericon);
        out.put("sendContent", reply.getString("sendContent"));
        out.put("receiveId", receiver == null ? "" : receiver.uid);
        out.put("receiveNickname", receiver == null ? "" : receiver.nickname);
        out.put("receiveContent", reply.getString("receiveContent"));
        out.put("totalReplyLikeNums", likes.size());
        out.put("likedReply", viewer != null && likes.contains(viewer.uid));
        return out;
    }

    private Reply feed(Request req) throws Reply.Fault {
        List<JSONObject> shown = shown();
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject comment : shown) {
            rendered.add(commentJson(comment, req.user));
        }
        JSONObject out = Store.page(rendered, req, 10);
        out.put("commentCount", shown.size());
        return Reply.ok(out);
    }

    /** Authors of shown comments, most comments first, then most worshipped. */
    private Reply talents(Request req) throws Reply.Fault {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject comment : shown()) {
            counts.merge(comment.getString("userId"), 1, Integer::sum);
        }
        List<JSONObject> talents = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            User user = store.users.get(entry.getKey());
            Set<String> fans = store.worships.getOrDefault(user.uid, Collections.emptySet());
            JSONObject talent = new JSONObject(true);
            talent.put("userId", user.uid);
            talent.put("nickname", user.nickname);
            talent.put("userIcon", user.usericon);
            talent.put("commentCount", entry.getValue());
            talent.put("worshipCount", fans.size());
            talent.put("worship", req.user != null && fans.contains(req.user.uid));
            talents.add(talent);
        }
        talents.sort(Comparator.comparingInt((JSONObject t) -> t.getIntValue("commentCount"))
                .thenComparingInt(t -> t.getIntValue("worshipCount")).reversed());
        JSONObject out = new JSONObject();
        out.put("itemList", Store.page(talents, req, 10).getJSONArray("itemList"));
        return Reply.ok(out);
    }
}
