/*
 * Stand-in for the app's API server, which can't be had: video posts (area E of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The Discover tab's video feed. Posts are seeded (the app has no call that creates one); their
 * likes and comments are counted from what users do.
 */
final class PostArea {

    private final Store store;

    PostArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/community/videoList", this::videos);
    }

    /** A post as the app's PostModel, seen by viewer (null when logged out). */
    JSONObject postJson(JSONObject post, User viewer) {
        String postId = post.getString("postId");
        User author = store.users.get(post.getString("userId"));
        JSONObject game = store.games.get(post.getString("gameId"));
        Set<String> likes = store.postLikes.getOrDefault(postId, Collections.emptySet());
        int commentCount = 0;
        for (JSONObject comment : store.postComments) {
            if (postId.equals(comment.getString("postId"))) {
                commentCount++;
            }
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
}
