/*
 * Stand-in for the app's API server, which can't be had: a game's detail page (area B and F of
 * the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A game with what its detail page shows (servers, QQ groups, articles, video posts, goods,
 * players and related games), following games and users, the articles with their collections,
 * and the gift packs whose codes users claim.
 */
final class DetailArea {

    /** Articles shown on the detail page; the page offers "more" when the game has more than 9. */
    private static final int DETAIL_INFORMS = 10;

    private final Store store;
    private final PostArea posts;
    private final TradeArea trade;

    DetailArea(Store store) {
        this.store = store;
        posts = new PostArea(store);
        trade = new TradeArea(store);
    }

    void register(Routes routes) {
        routes.open("/app/gameEyo/game", this::detail);
        routes.login("/app/game3rd/attentionGames", req -> followGame(req, true));
        routes.login("/app/game3rd/unsubscribe", req -> followGame(req, false));
        routes.login("/app/game3rd/myGamesOfConcern",
                req -> Reply.ok(Store.page(store.gamesJson(new ArrayList<>(req.user.followedGames), req.user), req, 10)));
        routes.login("/app/game3rd/attentionUser", req -> followUser(req, true));
        routes.login("/app/game3rd/unsubscribeUsers", req -> followUser(req, false));
        routes.open("/app/informEyo/gameStrategy", req -> informList(req, "1"));
        routes.open("/app/game3rd/getGameInformationList", req -> informList(req, null));
        routes.open("/app/informEyo/getInformDetail", this::informDetail);
        routes.login("/app/game3rd/collectionInformation", this::collect);
        routes.open("/app/game3rd/getGameGift", this::gameGifts);
        routes.login("/app/game/giftreceive", this::receiveGift);
    }

    private JSONObject game(Request req) throws Reply.Fault {
        JSONObject game = store.games.get(req.need("gameId"));
        if (game == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "游戏不存在");
        }
        return game;
    }

    private static List<JSONObject> ofGame(List<JSONObject> items, String gameId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) {
            if (gameId.equals(item.getString("gameId"))) {
                out.add(item);
            }
        }
        return out;
    }

    /** The game with its servers, QQ groups, articles, posts, goods on sale, players and related games. */
    private Reply detail(Request req) throws Reply.Fault {
        JSONObject game = game(req);
        String id = game.getString("gameId");
        JSONObject out = store.gameJson(game, req.user);

        JSONArray servers = new JSONArray();
        for (JSONObject server : ofGame(store.list("servers"), id)) {
            JSONObject row = new JSONObject(true);
            row.putAll(server);
            row.remove("inDays");
            row.put("opentime", System.currentTimeMillis() + (long) (server.getDoubleValue("inDays") * Store.DAY));
            servers.add(row);
        }
        out.put("services", servers);
        out.put("serviceAmount", servers.size());
        out.put("qqList", ofGame(store.list("qqGroups"), id));

        List<JSONObject> informs = newest(ofGame(store.informs, id), "publishDate");
        JSONArray informRows = new JSONArray();
        for (JSONObject inform : informs.subList(0, Math.min(DETAIL_INFORMS, informs.size()))) {
            informRows.add(informJson(inform, req.user));
        }
        out.put("informItemList", informRows);
        out.put("informationAmount", informs.size());

        // Players: the users who reviewed the game or posted a video of it.
        Set<String> players = new LinkedHashSet<>();
        JSONArray postRows = new JSONArray();
        for (JSONObject post : newest(ofGame(store.posts, id), "publishTime")) {
            postRows.add(posts.postJson(post, req.user));
            players.add(post.getString("userId"));
        }
        out.put("postVideoList", postRows);
        out.put("communityAmount", postRows.size());
        for (JSONObject comment : ofGame(store.comments, id)) {
            players.add(comment.getString("userId"));
        }
        JSONArray playerRows = new JSONArray();
        for (String uid : players) {
            User user = store.users.get(uid);
            JSONObject row = new JSONObject(true);
            row.put("uid", user.uid);
            row.put("nickname", user.nickname);
            row.put("usericon", user.usericon);
            playerRows.add(row);
        }
        out.put("usrPlayList", playerRows);

        JSONArray goodsRows = new JSONArray();
        for (JSONObject goods : ofGame(store.goods, id)) {
            if (goods.getIntValue("status") == 3) {
                goodsRows.add(trade.goodsJson(goods, req.user));
            }
        }
        out.put("goodsList", goodsRows);

        // Related: released games sharing a tag with this one.
        List<JSONObject> related = new ArrayList<>();
        JSONArray tags = game.getJSONArray("tags");
        for (JSONObject other : store.released()) {
            JSONArray otherTags = other.getJSONArray("tags");
            if (!id.equals(other.getString("gameId")) && tags != null && otherTags != null
                    && otherTags.stream().anyMatch(tags::contains)) {
                related.add(other);
            }
        }
        out.put("relatedGameList", store.gamesJson(related, req.user));
        out.put("giftAmount", ofGame(store.gifts, id).size());
        return Reply.ok(out);
    }

    private static List<JSONObject> newest(List<JSONObject> items, String timeKey) {
        items.sort(Comparator.comparingLong((JSONObject item) -> item.getLongValue(timeKey)).reversed());
        return items;
    }

    private Reply followGame(Request req, boolean follow) throws Reply.Fault {
        String id = game(req).getString("gameId");
        if (follow ? !req.user.followedGames.add(id) : !req.user.followedGames.remove(id)) {
            throw new Reply.Fault(follow ? "已经关注过该游戏" : "还没有关注该游戏");
        }
        return Reply.ack(follow ? "关注成功" : "取消关注成功");
    }

    private Reply followUser(Request req, boolean follow) throws Reply.Fault {
        User user = store.users.get(req.need("userId"));
        if (user == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "用户不存在");
        }
        if (user == req.user) {
            throw new Reply.Fault("不能关注自己");
        }
        if (follow ? !req.user.followedUsers.add(user.uid) : !req.user.followedUsers.remove(user.uid)) {
            throw new Reply.Fault(follow ? "已经关注过了" : "还没有关注");
        }
        return Reply.ack(follow ? "关注成功" : "取消关注成功");
    }

    /** An article as the app's InformationModel, seen by viewer (null when logged out). */
    JSONObject informJson(JSONObject inform, User viewer) {
        User author = store.users.get(inform.getString("userId"));
        JSONArray likes = inform.getJSONArray("likes") == null ? new JSONArray() : inform.getJSONArray("likes");
        JSONObject out = new JSONObject(true);
        out.putAll(inform);
        out.remove("likes");
        out.remove("userId");
        out.remove("gameId");
        out.put("likeNums", likes.size());
        out.put("likedState", viewer != null && likes.contains(viewer.uid));
        out.put("collectState", viewer != null && viewer.collectedInforms.contains(inform.getString("informId")));
        out.put("isSelf", viewer == author);
        boolean following = viewer != null && viewer.followedUsers.contains(author.uid);
        out.put("attentionState", !following ? 0 : author.followedUsers.contains(viewer.uid) ? 2 : 1);
        JSONObject user = new JSONObject(true);
        user.put("userId", author.uid);
        user.put("userIcon", author.usericon);
        user.put("nickname", author.nickname);
        user.put("introduce", author.introduce);
        user.put("isFollowed", following);
        user.put("vipLevel", store.vipLevel(author));
        user.put("expLevel", store.expLevel(author));
        out.put("user", user);
        out.put("games", store.gameJson(inform.getString("gameId"), viewer));
        // A video article (kind 0) is shared with remarkId 0, which opens the video page.
        out.put("shareUrl", store.shareUrl(0, inform.getString("informId")) + "&remarkId=" + inform.getString("kind"));
        return out;
    }

    /** One page of a game's articles, newest first; only strategy guides (type 1) when type is "1". */
    private Reply informList(Request req, String type) throws Reply.Fault {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject inform : newest(ofGame(store.informs, game(req).getString("gameId")), "publishDate")) {
            if (type == null || type.equals(inform.getString("informTypeId"))) {
                rows.add(informJson(inform, req.user));
            }
        }
        return Reply.ok(Store.page(rows, req, 10));
    }

    /** The article; one that is gone answers 418, which the app shows as deleted. */
    private Reply informDetail(Request req) throws Reply.Fault {
        JSONObject inform = store.inform(req.need("informId"));
        if (inform == null) {
            throw new Reply.Fault(418, "该资讯已被删除");
        }
        inform.put("showCount", inform.getIntValue("showCount") + 1);
        return Reply.ok(informJson(inform, req.user));
    }

    private Reply collect(Request req) throws Reply.Fault {
        JSONObject inform = store.inform(req.need("informId"));
        if (inform == null) {
            throw new Reply.Fault(418, "该资讯已被删除");
        }
        if (!req.user.collectedInforms.add(inform.getString("informId"))) {
            throw new Reply.Fault("已经收藏过了");
        }
        return Reply.ack("收藏成功");
    }

    /** A gift as the app's GiftModel: the remaining count is the size of its pool. */
    JSONObject giftJson(JSONObject gift, User viewer) {
        JSONObject out = new JSONObject(true);
        out.putAll(gift);
        out.remove("codes");
        out.remove("gameId");
        String code = viewer == null ? null : viewer.giftCodes.get(gift.getString("giftId"));
        out.put("giftRemain", gift.getJSONArray("codes").size());
        out.put("isReceive", code != null);
        out.put("giftCode", code == null ? "" : code);
        out.put("isExpired", gift.getLongValue("expireData") < System.currentTimeMillis());
        return out;
    }

    JSONObject gift(String giftId) throws Reply.Fault {
        for (JSONObject gift : store.gifts) {
            if (giftId.equals(gift.getString("giftId"))) {
                return gift;
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "礼包不存在");
    }

    /** A game with its gifts: all of them by gameId, or the one gift by giftId. */
    private Reply gameGifts(Request req) throws Reply.Fault {
        List<JSONObject> gifts;
        JSONObject game;
        if (!req.get("giftId").isEmpty()) {
            JSONObject gift = gift(req.get("giftId"));
            gifts = new ArrayList<>();
            gifts.add(gift);
            game = store.games.get(gift.getString("gameId"));
        } else {
            game = game(req);
            gifts = ofGame(store.gifts, game.getString("gameId"));
        }
        JSONObject out = store.gameJson(game, req.user);
        JSONArray rows = new JSONArray();
        for (JSONObject gift : gifts) {
            rows.add(giftJson(gift, req.user));
        }
        out.put("gifts", rows);
        return Reply.ok(out);
    }

    /** Hands the user one code from the gift's pool, once per user. */
    private Reply receiveGift(Request req) throws Reply.Fault {
        JSONObject gift = gift(req.need("giftId"));
        if (!store.games.get(gift.getString("gameId")).getString("appKey").equals(req.get("appKey"))) {
            throw new Reply.Fault("礼包与游戏不符");
        }
        if (req.user.giftCodes.containsKey(gift.getString("giftId"))) {
            throw new Reply.Fault("您已领取过该礼包");
        }
        if (gift.getLongValue("expireData") < System.currentTimeMillis()) {
            throw new Reply.Fault("该礼包已过期");
        }
        JSONArray codes = gift.getJSONArray("codes");
        if (codes.isEmpty()) {
            throw new Reply.Fault("您来晚了一步，该礼包已领完");
        }
        String code = (String) codes.remove(0);
        req.user.giftCodes.put(gift.getString("giftId"), code);
        JSONObject out = new JSONObject();
        out.put("giftCode", code);
        return Reply.ok(out);
    }
}
