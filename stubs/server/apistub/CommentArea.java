/*
 * Stand-in for the app's API server, which can't be had: game comments (area B of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Game reviews and their reply threads: writing, editing and deleting them, likes, the lists a
 * game's 点评 tab and the Discover tab's feed and ranking of authors show, and worshipping an
 * author. A review's status is as the app's lists read it: 0 for another user's review (it opens
 * its thread and takes likes), 1 for the viewer's own (its menu edits or deletes it).
 */
final class CommentArea {

    /**
     * The shared state every handler reads and changes. ApiServer runs each dispatch inside
     * synchronized (store), so these handlers change store.comments and the likes and replies
     * arrays without locks of their own.
     */
    private final Store store;

    CommentArea(Store store) {
        this.store = store;
    }

    /**
     * Routes added with login make dispatch refuse the call when no user matches the token, so
     * req.user is non-null there. Routes added with open may run with req.user null, which feed,
     * talents, ownReviews, gameReviews, replies and the detail lambda all allow for.
     */
    void register(Routes routes) {
        routes.open("/app/commentEyo/getCommentList", this::feed);
        routes.open("/app/commentEyo/getCommentTalentList", this::talents);
        routes.login("/app/commentEyo/worship", this::worship);
        routes.login("/app/commentEyo/checkIfPublish", this::ownReview);
        routes.login("/app/game3rd/publishGameComment", this::publish);
        routes.open("/app/commentEyo/getUserGameCommentList", this::ownReviews);
        routes.open("/app/commentEyo/getGameCommentList", this::gameReviews);
        // For the detail route, req.user may be null here, and then status is 0 and likedComment
        // is false.
        routes.open("/app/commentEyo/getCommentDetail", req -> Reply.ok(commentJson(comment(req.need("commentId")), req.user)));
        routes.open("/app/commentEyo/getCommentReplyList", this::replies);
        routes.login("/app/game3rd/publishCommentReply", this::reply);
        routes.login("/app/game3rd/deleteCommentOrReply", this::delete);
        routes.login("/app/game3rd/getUserLike", this::like);
    }

    /**
     * A missing key gives a fresh array that is not put into the record, so callers that add to it
     * must store it back, as reply and like do.
     */
    private static JSONArray array(JSONObject record, String key) {
        JSONArray array = record.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** All comments, newest first. */
    List<JSONObject> shown() {
        // The list is copied before sorting so the order of store.comments is left alone. The
        // comparator is reversed, so publish times 100, 300 and 200 come out as 300, 200, 100.
        List<JSONObject> out = new ArrayList<>(store.comments);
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
        // This compares references, so status is 1 only when the viewer is the same User object
        // the store holds for the author.
        out.put("status", viewer == author ? 1 : 0);
        out.put("userId", author.uid);
        out.put("nickname", author.nickname);
        out.put("userIcon", author.usericon);
        out.put("expLevel", store.expLevel(author));
        out.put("vipLevel", store.vipLevel(author));
        out.put("totalLikeNums", likes.size());
        // Likes hold user ids, so the count is the list's size and the flag is a membership test.
        // It is false when logged out.
        out.put("likedComment", viewer != null && likes.contains(viewer.uid));
        out.put("totalReplyNums", replies.size());
        out.put("replyList", replies);
        out.put("gameInfo", store.gameJson(comment.getString("gameId"), viewer));
        return out;
    }

    JSONObject replyJson(JSONObject reply, User viewer) {
        User sender = store.users.get(reply.getString("sendId"));
        // A reply to the review itself stores receiveId "", which finds no user, so the receiver
        // fields become empty strings.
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
        // Every comment is rendered before paging, and commentCount is the full total, not the
        // size of the page.
        JSONObject out = Store.page(rendered, req, 10);
        out.put("commentCount", shown.size());
        return Reply.ok(out);
    }

    /** Authors of shown comments, most comments first, then most worshipped. */
    private Reply talents(Request req) throws Reply.Fault {
        // LinkedHashMap keeps each author in the order first met in the newest-first list, so ties
        // after the sort keep the author of the newer comment first, because List.sort is stable.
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
        // reversed() applies to the whole chain, so both keys sort descending. For example, C with
        // 5 comments comes first, then B with 3 comments and 4 fans, then A with 3 comments and 1
        // fan.
        talents.sort(Comparator.comparingInt((JSONObject t) -> t.getIntValue("commentCount"))
                .thenComparingInt(t -> t.getIntValue("worshipCount")).reversed());
        JSONObject out = new JSONObject();
        // Only itemList is kept from the page; any other fields Store.page adds are dropped.
        out.put("itemList", Store.page(talents, req, 10).getJSONArray("itemList"));
        return Reply.ok(out);
    }

    /** Worships a talent, once per user. */
    private Reply worship(Request req) throws Reply.Fault {
        User talent = store.users.get(req.need("userId"));
        if (talent == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "用户不存在");
        }
        // Set.add returns false when this user is already among the talent's fans, and that turns
        // a repeat into a fault. The set is created on first use.
        if (!store.worships.computeIfAbsent(talent.uid, uid -> new HashSet<>()).add(req.user.uid)) {
            throw new Reply.Fault("已经膜拜过了");
        }
        return Reply.ack("膜拜成功");
    }

    /**
     * This is a linear scan of every comment, and an unknown id ends in a NOT_FOUND fault.
     */
    JSONObject comment(String commentId) throws Reply.Fault {
        for (JSONObject comment : store.comments) {
            if (commentId.equals(comment.getString("commentId"))) {
                return comment;
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "点评不存在");
    }

    /**
     * The search covers only this review's thread, so a reply id belonging to another review is
     * not found here.
     */
    private JSONObject reply(JSONObject comment, String replyId) throws Reply.Fault {
        for (Object item : array(comment, "replies")) {
            if (replyId.equals(((JSONObject) item).getString("replyId"))) {
                return (JSONObject) item;
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "回复不存在");
    }

    /** The review holding the reply of this id. */
    private JSONObject holding(String replyId) throws Reply.Fault {
        for (JSONObject comment : store.comments) {
            for (Object item : array(comment, "replies")) {
                if (replyId.equals(((JSONObject) item).getString("replyId"))) {
                    return comment;
                }
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "回复不存在");
    }

    /** The user's review of the game, or null. */
    private JSONObject reviewOf(User user, String gameId) {
        for (JSONObject comment : store.comments) {
            if (gameId.equals(comment.getString("gameId")) && user.uid.equals(comment.getString("userId"))) {
                return comment;
            }
        }
        return null;
    }

    /** Before writing: the user's review of the game to edit, or an empty one. */
    private Reply ownReview(Request req) throws Reply.Fault {
        JSONObject own = reviewOf(req.user, req.need("gameId"));
        return Reply.ok(own == null ? new JSONObject() : commentJson(own, req.user));
    }

    /**
     * Writes a review (5 to 1000 characters, one per user and game) or, with commentId, edits the
     * user's own: its pictures become the kept ones named in netUrl ("/name," each) followed by
     * the uploaded pic0, pic1…
     */
    private Reply publish(Request req) throws Reply.Fault {
        String gameId = req.need("gameId");
        if (store.games.get(gameId) == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "游戏不存在");
        }
        String content = req.get("content");
        // Length counts UTF-16 chars, so a three-character review such as 好游戏 is refused, while
        // five Chinese characters pass.
        if (content.length() < 5 || content.length() > 1000) {
            throw new Reply.Fault("点评内容需在5到1000字之间");
        }
        JSONObject comment;
        JSONArray images = new JSONArray();
        // A non-empty commentId chooses the edit path. Only the author may edit, and images starts
        // empty, so pictures not named in netUrl are dropped.
        if (!req.get("commentId").isEmpty()) {
            comment = comment(req.get("commentId"));
            if (!req.user.uid.equals(comment.getString("userId"))) {
                throw new Reply.Fault("只能修改自己的点评");
            }
            // Each kept name is matched as a suffix of a stored URL, and empty pieces are skipped.
            // With imgList [.../up/a, .../up/b] and netUrl "/b,", split gives ["/b"], so only
            // .../up/b stays.
            for (String kept : req.get("netUrl").split(",")) {
                for (Object url : array(comment, "imgList")) {
                    if (!kept.isEmpty() && ((String) url).endsWith(kept)) {
                        images.add(url);
                    }
                }
            }
        } else {
            if (reviewOf(req.user, gameId) != null) {
                throw new Reply.Fault("您已经点评过该游戏");
            }
            comment = new JSONObject(true);
            // Masking with Long.MAX_VALUE clears the sign bit, so the hex digits come from a
            // non-negative value. Uniqueness against existing ids is not checked.
            comment.put("commentId", "c" + Long.toHexString(store.random.nextLong() & Long.MAX_VALUE));
            comment.put("gameId", gameId);
            comment.put("userId", req.user.uid);
            store.comments.add(comment);
            // store.count is called only for a new review, never on an edit.
            store.count(req.user, "comment");
        }
        // Uploads are read as pic0, pic1 and so on until the first gap. With pic0, pic1 and pic3,
        // pic3 is ignored. Whatever store.keep returns is added after the kept pictures.
        for (int i = 0; req.files.containsKey("pic" + i); i++) {
            images.add(store.keep(req.files.get("pic" + i)));
        }
        comment.put("content", content);
        comment.put("imgList", images);
        // Both paths set publishTime to now, so an edited review moves to the top of every
        // newest-first list.
        comment.put("publishTime", System.currentTimeMillis());
        return Reply.ack("发布成功");
    }

    private List<JSONObject> reviewsOf(String gameId) {
        List<JSONObject> out = new ArrayList<>();
        // The list is built from shown(), so a game's reviews come out newest first.
        for (JSONObject comment : shown()) {
            if (gameId.equals(comment.getString("gameId"))) {
                out.add(comment);
            }
        }
        return out;
    }

    /** The viewer's own reviews of the game, which the tab shows first. */
    private Reply ownReviews(Request req) throws Reply.Fault {
        JSONArray own = new JSONArray();
        for (JSONObject comment : reviewsOf(req.need("gameId"))) {
            // When logged out, no review matches, and the reply holds an empty itemList.
            if (req.user != null && req.user.uid.equals(comment.getString("userId"))) {
                own.add(commentJson(comment, req.user));
            }
        }
        JSONObject out = new JSONObject();
        out.put("itemList", own);
        return Reply.ok(out);
    }

    /** A page of the others' reviews of the game, newest first; the totals count every review. */
    private Reply gameReviews(Request req) throws Reply.Fault {
        List<JSONObject> all = reviewsOf(req.need("gameId"));
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject comment : all) {
            if (req.user == null || !req.user.uid.equals(comment.getString("userId"))) {
                others.add(commentJson(comment, req.user));
            }
        }
        JSONObject out = Store.page(others, req, 10);
        // Both totals include the viewer's own reviews, which the page leaves out. With 4 reviews,
        // 1 of them the viewer's, the page lists 3 while itemTotal and commentCount say 4.
        out.put("itemTotal", all.size());
        out.put("commentCount", all.size());
        return Reply.ok(out);
    }

    /** A page of a review's replies, newest first. */
    private Reply replies(Request req) throws Reply.Fault {
        JSONObject comment = comment(req.need("commentId"));
        List<JSONObject> rendered = new ArrayList<>();
        // No sort is needed here, because reply inserts each new reply at index 0, which keeps the
        // array newest first.
        for (Object item : array(comment, "replies")) {
            rendered.add(replyJson((JSONObject) item, req.user));
        }
        return Reply.ok(Store.page(rendered, req, 10));
    }

    /** Replies to the review's author, or, with replyId, to that reply's sender, quoting it. */
    private Reply reply(Request req) throws Reply.Fault {
        JSONObject comment = comment(req.need("commentId"));
        String content = req.need("content");
        // userIdReceive must name a known user even when replying to the review. In that case the
        // stored receiveId is "", and the user is only checked.
        User receiver = store.users.get(req.need("userIdReceive"));
        if (receiver == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "用户不存在");
        }
        JSONObject reply = new JSONObject(true);
        reply.put("replyId", "r" + Long.toHexString(store.random.nextLong() & Long.MAX_VALUE));
        reply.put("publishTime", System.currentTimeMillis());
        reply.put("sendId", req.user.uid);
        boolean toReply = !req.get("replyId").isEmpty();
        reply.put("receiveId", toReply ? receiver.uid : "");
        reply.put("sendContent", content);
        // The quoted reply is looked up before the new reply is inserted, so an unknown replyId
        // throws and leaves the thread unchanged.
        reply.put("receiveContent", toReply ? reply(comment, req.get("replyId")).getString("sendContent") : "");
        JSONArray replies = array(comment, "replies");
        replies.add(0, reply);
        // The array is stored back because array() may have made a fresh one for a review with no
        // replies yet.
        comment.put("replies", replies);
        return Reply.ack("回复成功");
    }

    /** Deletes the user's own review (action 0) or reply (action 1). */
    private Reply delete(Request req) throws Reply.Fault {
        String id = req.need("id");
        // Any action other than 0, including a missing one, which defaults to -1, takes the reply
        // path below.
        if (req.getInt("action", -1) == 0) {
            JSONObject comment = comment(id);
            if (!req.user.uid.equals(comment.getString("userId"))) {
                throw new Reply.Fault("只能删除自己的点评");
            }
            // Removing the review removes its reply thread and likes along with it.
            store.comments.remove(comment);
            return Reply.ack("删除成功");
        }
        JSONObject comment = holding(id);
        JSONObject reply = reply(comment, id);
        if (!req.user.uid.equals(reply.getString("sendId"))) {
            throw new Reply.Fault("只能删除自己的回复");
        }
        // holding found the reply inside this array, so getJSONArray cannot give null here.
        comment.getJSONArray("replies").remove(reply);
        return Reply.ack("删除成功");
    }

    /** Likes a review (action 0), a reply (1) or an article (3), once per user. */
    private Reply like(Request req) throws Reply.Fault {
        String id = req.need("id");
        JSONObject liked = null;
        // Action 2 or any other value leaves liked null, and that ends in the NOT_FOUND fault
        // below.
        int action = req.getInt("action", -1);
        if (action == 0) {
            liked = comment(id);
        } else if (action == 1) {
            liked = reply(holding(id), id);
        } else if (action == 3) {
            // If store.inform returns null for the id, that also ends in the NOT_FOUND fault
            // below.
            liked = store.inform(id);
        }
        if (liked == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "内容不存在");
        }
        JSONArray likes = array(liked, "likes");
        // Likes are stored as user ids, so a second like by the same user is refused.
        if (likes.contains(req.user.uid)) {
            throw new Reply.Fault("已经点过赞了");
        }
        likes.add(req.user.uid);
        // The array is stored back because array() may have made a new one for an item that had no
        // likes yet.
        liked.put("likes", likes);
        return Reply.ack("点赞成功");
    }
}
