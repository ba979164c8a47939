/*
 * Stand-in for the app's API server, which can't be had: the Mine tab's own pages (areas A, B
 * and F of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The daily sign-in (once a day, a bound phone required; it gives the seed's signReward); a
 * user's homepage (a logged-in visitor is counted as a guest) with the games the user played,
 * the user's reviews and goods, and the lists of fans, follows and guests; the profile (avatar
 * upload, nickname and signature); the gifts the user claimed, by game; the collected articles.
 */
final class MineArea {

    private static final String NICKNAME = "^[\\u4e00-\\u9fa5\\w]{2,8}$";
    private static final int SIGNATURE_MAX = 30;

    private final Store store;
    private final CommentArea comments;
    private final TradeArea trade;
    private final DetailArea detail;

    MineArea(Store store) {
        this.store = store;
        comments = new CommentArea(store);
        trade = new TradeArea(store);
        detail = new DetailArea(store);
    }

    void register(Routes routes) {
        routes.login("/app/taskEyo/userSign", this::sign);
        routes.open("/app/userinfoEyo/personalInformation", this::homepage);
        routes.open("/app/userinfoEyo/playgame",
                req -> Reply.ok(Store.page(store.gamesJson(store.playedGames(user(req)), req.user), req, 10)));
        routes.open("/app/commentEyo/userGameComment", this::reviews);
        routes.open("/app/game3rd/myTransaction", this::trades);
        routes.open("/app/userinfoEyo/myFans", req -> users(req, fans(user(req))));
        routes.open("/app/userinfoEyo/myFollower", req -> users(req, user(req).followedUsers));
        routes.open("/app/userinfoEyo/myGuest", req -> users(req, newestFirst(user(req).visitors)));
        routes.login("/app/user/upload", this::upload);
        routes.login("/app/user/userupdate", this::update);
        routes.login("/app/game/mygifts", this::gifts);
        routes.login("/app/game3rd/myCollection", this::collection);
        routes.login("/app/game3rd/myCollectionDelete", this::uncollect);
    }

    private Reply sign(Request req) throws Reply.Fault {
        User user = req.user;
        if (user.phone == null || user.phone.isEmpty()) {
            throw new Reply.Fault("需要绑定手机号才能签到哦");
        }
        if (Store.today().equals(user.signDay)) {
            throw new Reply.Fault("今天已经签到过了");
        }
        JSONObject reward = store.seed.getJSONObject("signReward");
        user.signDay = Store.today();
        user.pointsValue += reward.getIntValue("pointsValue");
        user.expValue += reward.getIntValue("expValue");
        store.count(user, "sign");
        store.bill(user, "points", reward.getIntValue("pointsValue"), "每日签到");
        return Reply.ok(reward);
    }

    /** The user of the request's userId. */
    private User user(Request req) throws Reply.Fault {
        User user = store.users.get(req.need("userId"));
        if (user == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "用户不存在");
        }
        return user;
    }

    private List<String> fans(User user) {
        List<String> out = new ArrayList<>();
        for (User other : store.users.values()) {
            if (other.followedUsers.contains(user.uid)) {
                out.add(other.uid);
            }
        }
        return out;
    }

    private static List<String> newestFirst(Collection<String> ids) {
        List<String> out = new ArrayList<>(ids);
        Collections.reverse(out);
        return out;
    }

    /** The user's card and counts; a logged-in viewer of another's page becomes its latest guest. */
    private Reply homepage(Request req) throws Reply.Fault {
        User user = user(req);
        if (req.user != null && req.user != user) {
            user.visitors.remove(req.user.uid);
            user.visitors.add(req.user.uid);
        }
        JSONObject out = userJson(user, req.user);
        out.put("outUserId", user.outUserId);
        out.put("followNums", user.followedUsers.size());
        out.put("fansNums", fans(user).size());
        out.put("guestNums", user.visitors.size());
        out.put("officialDescription", "");
        return Reply.ok(out);
    }

    /** A user as the app's UserInfoModel, seen by viewer (null when logged out). */
    private JSONObject userJson(User user, User viewer) {
        JSONObject out = new JSONObject(true);
        out.put("userId", user.uid);
        out.put("nickname", user.nickname);
        out.put("userIcon", user.usericon);
        out.put("introduce", user.introduce);
        out.put("vipLevel", store.vipLevel(user));
        out.put("expLevel", store.expLevel(user));
        out.put("certification", false);
        out.put("isFollowed", viewer != null && viewer.followedUsers.contains(user.uid));
        return out;
    }

    private Reply users(Request req, Collection<String> uids) throws Reply.Fault {
        List<JSONObject> rows = new ArrayList<>();
        for (String uid : uids) {
            rows.add(userJson(store.users.get(uid), req.user));
        }
        return Reply.ok(Store.page(rows, req, 10));
    }

    /** A page of the user's reviews, newest first. */
    private Reply reviews(Request req) throws Reply.Fault {
        User user = user(req);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject comment : comments.shown()) {
            if (user.uid.equals(comment.getString("userId"))) {
                rows.add(comments.commentJson(comment, req.user));
            }
        }
        JSONObject out = Store.page(rows, req, 10);
        out.put("commentCount", rows.size());
        return Reply.ok(out);
    }

    /** A page of the user's goods on sale and sold, newest first, with the counts and the income of the sold ones. */
    private Reply trades(Request req) throws Reply.Fault {
        User user = user(req);
        List<JSONObject> rows = new ArrayList<>();
        int onSale = 0;
        int sold = 0;
        int income = 0;
        List<JSONObject> goods = new ArrayList<>(store.goods);
        goods.sort(Comparator.comparingLong((JSONObject g) -> g.getLongValue("updateTime")).reversed());
        for (JSONObject item : goods) {
            int status = item.getIntValue("status");
            if (user.uid.equals(item.getString("sellerId")) && (status == 3 || status == 6)) {
                JSONObject row = trade.goodsJson(item, req.user);
                rows.add(row);
                onSale += status == 3 ? 1 : 0;
                sold += status == 6 ? 1 : 0;
                income += status == 6 ? row.getIntValue("income") : 0;
            }
        }
        JSONObject out = Store.page(rows, req, 10);
        out.put("onSaleCount", onSale);
        out.put("saleOutCount", sold);
        out.put("income", income);
        return Reply.ok(out);
    }

    /** action 0: the file becomes the user's avatar. */
    private Reply upload(Request req) throws Reply.Fault {
        Request.Upload file = req.files.get("file");
        if (file == null || file.bytes.length == 0) {
            throw new Reply.Fault("请选择图片");
        }
        if (!"0".equals(req.get("action"))) {
            throw new Reply.Fault("不支持的上传类型");
        }
        req.user.usericon = store.keep(file);
        store.count(req.user, "avatar");
        JSONObject out = new JSONObject();
        out.put("filefullpath", req.user.usericon);
        return Reply.ok(out);
    }

    /** action 0 the nickname (2 to 8 Chinese characters, letters, digits or _), 1 the signature (at most 30 characters). */
    private Reply update(Request req) throws Reply.Fault {
        String action = req.need("action");
        if ("0".equals(action)) {
            String nickname = req.get("nickname");
            if (!nickname.matches(NICKNAME)) {
                throw new Reply.Fault("昵称格式不正确");
            }
            req.user.nickname = nickname;
            store.count(req.user, "nickname");
        } else if ("1".equals(action)) {
            String signature = req.get("introduction");
            if (signature.length() > SIGNATURE_MAX) {
                throw new Reply.Fault("个性签名不能超过" + SIGNATURE_MAX + "个字");
            }
            req.user.introduce = signature;
        } else {
            throw new Reply.Fault("修改类型错误");
        }
        return Reply.ack("保存成功");
    }

    /** A page of the games whose gifts the user claimed, the latest claim first, each with those gifts. */
    private Reply gifts(Request req) throws Reply.Fault {
        Map<String, JSONArray> byGame = new LinkedHashMap<>();
        for (String giftId : newestFirst(req.user.giftCodes.keySet())) {
            JSONObject gift = detail.gift(giftId);
            byGame.computeIfAbsent(gift.getString("gameId"), id -> new JSONArray()).add(detail.giftJson(gift, req.user));
        }
        List<JSONObject> games = new ArrayList<>();
        for (Map.Entry<String, JSONArray> entry : byGame.entrySet()) {
            JSONObject game = store.gameJson(entry.getKey(), req.user);
            game.put("gifts", entry.getValue());
            games.add(game);
        }
        JSONObject out = Store.page(games, req, 10);
        out.put("mygifts", out.remove("itemList"));
        return Reply.ok(out);
    }

    /** A page of the articles the user collected, the latest first. */
    private Reply collection(Request req) throws Reply.Fault {
        List<JSONObject> rows = new ArrayList<>();
        for (String informId : newestFirst(req.user.collectedInforms)) {
            JSONObject inform = store.inform(informId);
            if (inform != null) {
                rows.add(detail.informJson(inform, req.user));
            }
        }
        return Reply.ok(Store.page(rows, req, 10));
    }

    /** informIdList: the ids to drop, each followed by a comma. */
    private Reply uncollect(Request req) throws Reply.Fault {
        boolean removed = false;
        for (String informId : req.need("informIdList").split(",")) {
            removed |= req.user.collectedInforms.remove(informId.trim());
        }
        if (!removed) {
            throw new Reply.Fault("没有可删除的收藏");
        }
        return Reply.ack("删除成功");
    }
}
