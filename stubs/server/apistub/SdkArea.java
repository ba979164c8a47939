/*
 * Stand-in for the app's API server, which can't be had: the in-app game SDK's paths (/sdk/*).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The game SDK's accounts: the SDK logs in with the app's accounts (one user store) into the
 * game named by the appKey of its header parameters (Request.sdk), and plays it with one of the
 * user's sub-accounts (小号) of that game. A sub-account logs in with its own token (sonToken)
 * and carries the role the game last reported. Sub-accounts are kept on User.subAccounts as
 * {id, gameId, nickname, status, sonToken, zoneId, zoneName, roleId, roleName, roleLevel,
 * vipLevel}; status 1 is free, 2-6 are the market's on-sale states.
 */
final class SdkArea {

    /** Sub-accounts one user may hold in one game. */
    static final int MAX_SUB_ACCOUNTS = 10;
    private static final String[] ROLE_FIELDS = {"zoneId", "zoneName", "roleId", "roleName", "roleLevel", "vipLevel"};

    private final Store store;
    private int subAccountSeq;

    SdkArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/sdk/user3rd/login", this::login);
        routes.login("/sdk/user/registson", this::registerSubAccount);
        routes.login("/sdk/user/loginson", this::loginSubAccount);
        routes.login("/sdk/user/logingame", this::loginGame);
        routes.login("/sdk/user3rd/sonLogout", this::logoutSubAccount);
    }

    /** The game of the request's appKey (set by the SDK's init). */
    JSONObject game(Request req) throws Reply.Fault {
        String appKey = req.sdk.getString("appKey");
        for (JSONObject game : store.games.values()) {
            if (appKey != null && appKey.equals(game.getString("appKey"))) {
                return game;
            }
        }
        throw new Reply.Fault("游戏不存在: " + appKey);
    }

    /** The user's sub-account with this id in the request's game. */
    JSONObject subAccount(Request req, String id) throws Reply.Fault {
        String gameId = game(req).getString("gameId");
        for (JSONObject sub : req.user.subAccounts) {
            if (sub.getString("id").equals(id) && sub.getString("gameId").equals(gameId)) {
                return sub;
            }
        }
        throw new Reply.Fault("小号不存在");
    }

    /** A sub-account as the SDK's UserInfo.SubAccount; its token only where it is handed out. */
    static JSONObject subAccountJson(JSONObject sub, boolean withToken) {
        JSONObject out = new JSONObject(true);
        out.put("id", sub.getString("id"));
        out.put("nickname", sub.getString("nickname"));
        out.put("status", sub.getIntValue("status"));
        for (String field : ROLE_FIELDS) {
            out.put(field, sub.getString(field));
        }
        if (withToken) {
            out.put("sonToken", sub.getString("sonToken"));
        }
        return out;
    }

    /** The account as the SDK's UserInfo, with its sub-accounts in the game. */
    private JSONObject userInfo(User user, JSONObject game) {
        JSONObject out = new JSONObject(true);
        out.put("uid", user.uid);
        out.put("uName", user.uName);
        out.put("phone", user.phone);
        out.put("nickname", user.nickname);
        out.put("usericon", user.usericon);
        out.put("vipLevel", store.vipLevel(user));
        JSONArray son = new JSONArray();
        for (JSONObject sub : user.subAccounts) {
            if (sub.getString("gameId").equals(game.getString("gameId"))) {
                son.add(subAccountJson(sub, false));
            }
        }
        out.put("son", son);
        return out;
    }

    /** uName (user name or phone) and pwd (the hash the app sends), as the app's login checks them. */
    private Reply login(Request req) throws Reply.Fault {
        JSONObject game = game(req);
        User user = store.checkLogin(req.need("uName"), req.get("pwd"));
        String token = store.issueToken(user);
        return Reply.ok(userInfo(user, game)).withToken(token);
    }

    private Reply registerSubAccount(Request req) throws Reply.Fault {
        String nickname = req.need("nickname");
        if (!req.user.uid.equals(req.get("parentid"))) {
            throw new Reply.Fault("账号不符");
        }
        String gameId = game(req).getString("gameId");
        int count = 0;
        for (JSONObject sub : req.user.subAccounts) {
            if (sub.getString("gameId").equals(gameId)) {
                count++;
            }
        }
        if (count >= MAX_SUB_ACCOUNTS) {
            throw new Reply.Fault("已超过小号最大限制");
        }
        JSONObject sub = new JSONObject(true);
        sub.put("id", "s" + (++subAccountSeq));
        sub.put("gameId", gameId);
        sub.put("nickname", nickname);
        sub.put("status", 1);
        sub.put("sonToken", "");
        req.user.subAccounts.add(sub);
        JSONObject out = new JSONObject();
        out.put("id", sub.getString("id"));
        return Reply.ok(out);
    }

    /** Gives the sub-account a new token; one on sale can't log in. */
    private Reply loginSubAccount(Request req) throws Reply.Fault {
        JSONObject sub = subAccount(req, req.need("id"));
        int status = sub.getIntValue("status");
        if (status >= 2 && status <= 6) {
            throw new Reply.Fault("当前小号正在出售，如需登录请取消出售");
        }
        sub.put("sonToken", Long.toHexString(store.random.nextLong()) + Long.toHexString(store.random.nextLong()));
        return Reply.ok(subAccountJson(sub, true));
    }

    /** The game reports the role the player entered with on the sub-account. */
    private Reply loginGame(Request req) throws Reply.Fault {
        if (!req.user.uid.equals(req.get("userId"))) {
            throw new Reply.Fault("账号不符");
        }
        JSONObject sub = subAccount(req, req.need("sonId"));
        for (String field : ROLE_FIELDS) {
            sub.put(field, req.get(field));
        }
        return Reply.ack("成功");
    }

    private Reply logoutSubAccount(Request req) throws Reply.Fault {
        String sonToken = req.need("sonToken");
        for (JSONObject sub : req.user.subAccounts) {
            if (sonToken.equals(sub.getString("sonToken"))) {
                sub.put("sonToken", "");
                return Reply.ack("成功");
            }
        }
        throw new Reply.Fault("小号未登录");
    }
}
