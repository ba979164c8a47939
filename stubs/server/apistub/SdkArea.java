/*
 * Stand-in for the app's API server, which can't be had: the in-app game SDK's paths (/sdk/*).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The game SDK's accounts: the SDK logs in with the app's accounts (one user store) into the
 * game named by the appKey of its header parameters (Request.sdk), and plays it with one of the
 * user's sub-accounts (小号) of that game. A sub-account logs in with its own token (sonToken)
 * and carries the role the game last reported. Sub-accounts are kept on User.subAccounts as
 * {id, gameId, nickname, status, sonToken, createTime, zoneId, zoneName, roleId, roleName, roleLevel,
 * vipLevel}; status 1 is free, 2-6 are the market's on-sale states. Also the game's gift packs,
 * claimed per sub-account; what a purchase in the game may be paid with and its orders; and the
 * SDK's account forms (registration, SMS codes, passwords, binding, real name), the app's own.
 */
final class SdkArea {

    /** Sub-accounts one user may hold in one game. */
    static final int MAX_SUB_ACCOUNTS = 10;
    private static final String[] GIFT_FIELDS = {"giftId", "giftIcon", "giftName", "giftCount", "expireData", "giftDetail", "giftUsage"};
    private static final String[] COUPON_FIELDS = {"couponName", "couponDesc", "startTime", "limitTime", "limitMoney"};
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
        routes.login("/sdk/user/updateson", this::renameSubAccount);
        routes.login("/sdk/game/gifts", this::gifts);
        routes.login("/sdk/game/giftreceive", this::receiveGift);
        routes.login("/sdk/user/balance", this::balance);
        routes.login("/sdk/user3rd/couponlist", this::coupons);
        routes.login("/sdk/user3rd/placeorder", this::placeOrder);
        routes.login("/sdk/user3rd/getUserLevel", this::level);
        // The SDK's account forms are the app's (one user store): its handlers, registered before.
        Routes.Handler sendCode = routes.open.get("/app/verificationEyo/verifycode");
        routes.open("/sdk/user/verifycode", req -> {
            req.params.put("phone", req.get("uName"));
            return sendCode.handle(req);
        });
        routes.open("/sdk/user3rd/registphone", routes.open.get("/app/user/regist"));
        routes.open("/sdk/user3rd/registaccount", routes.open.get("/app/user3rd/registaccount"));
        routes.open("/sdk/user/pwdupdate", routes.open.get("/app/user/pwdupdate"));
        routes.login("/sdk/user3rd/bindubind", routes.login.get("/app/user3rd/bindubind"));
        routes.login("/sdk/user/userAuthentication", routes.login.get("/app/user/userAuthentication"));
        routes.open("/sdk/user3rd/getrandomaccount", this::randomAccount);
        routes.open("/sdk/user3rd/requestoauthurl", this::oauthUrl);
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
        sub.put("createTime", System.currentTimeMillis());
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

    private Reply renameSubAccount(Request req) throws Reply.Fault {
        subAccount(req, req.need("id")).put("nickname", req.need("nickname"));
        return Reply.ack("修改成功");
    }

    /** The codes a sub-account has claimed, by giftId. */
    private static JSONObject claimedGifts(JSONObject sub) {
        if (!sub.containsKey("giftCodes")) {
            sub.put("giftCodes", new JSONObject());
        }
        return sub.getJSONObject("giftCodes");
    }

    /** The game's gift packs as the SDK's GiftModel, for the sub-account (sonid): its code where it has claimed one. */
    private Reply gifts(Request req) throws Reply.Fault {
        JSONObject sub = subAccount(req, req.need("sonid"));
        JSONArray out = new JSONArray();
        for (JSONObject gift : store.gifts) {
            if (gift.getString("gameId").equals(sub.getString("gameId"))) {
                String code = claimedGifts(sub).getString(gift.getString("giftId"));
                JSONObject row = new JSONObject(true);
                for (String field : GIFT_FIELDS) {
                    row.put(field, gift.get(field));
                }
                row.put("receiveCondition", gift.getString("conditionLong"));
                row.put("giftRemain", gift.getJSONArray("codes").size());
                row.put("isReceive", code != null);
                row.put("giftCode", code == null ? "" : code);
                out.add(row);
            }
        }
        return Reply.ok(out);
    }

    /** Hands the sub-account one code from the pool of a gift of its game, once per sub-account. */
    private Reply receiveGift(Request req) throws Reply.Fault {
        JSONObject sub = subAccount(req, req.need("sonid"));
        String giftId = req.need("giftId");
        for (JSONObject gift : store.gifts) {
            if (gift.getString("giftId").equals(giftId) && gift.getString("gameId").equals(sub.getString("gameId"))) {
                JSONArray pool = gift.getJSONArray("codes");
                if (claimedGifts(sub).containsKey(giftId)) {
                    throw new Reply.Fault("您已领取过该礼包");
                } else if (gift.getLongValue("expireData") < System.currentTimeMillis()) {
                    throw new Reply.Fault("该礼包已过期");
                } else if (pool.isEmpty()) {
                    throw new Reply.Fault("您来晚了一步，该礼包已领完");
                }
                String code = (String) pool.remove(0);
                claimedGifts(sub).put(giftId, code);
                JSONObject out = new JSONObject();
                out.put("giftCode", code);
                return Reply.ok(out);
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "礼包不存在");
    }

    /** The game's discount in percent of the price (100 for none). */
    private static int discountPercent(JSONObject game) {
        double discount = Store.discount(game);
        return discount > 0 ? (int) Math.round(discount * 10) : 100;
    }

    /** What the user may pay a purchase in the game with: balance, platform currency, the game's currency; its discount. */
    private Reply balance(Request req) throws Reply.Fault {
        JSONObject game = game(req);
        JSONObject out = new JSONObject(true);
        out.put("balance", req.user.vMoney);
        out.put("platformMoney", req.user.pMoney);
        out.put("pGameMoney", req.user.proxyMoney.getOrDefault(game.getString("gameId"), 0));
        out.put("disVal", discountPercent(game));
        out.put("disDec", discountPercent(game) < 100 ? game.getString("gameDiscount") : "");
        out.put("pVal", 100);
        return Reply.ok(out);
    }

    /** The user's coupon of this record id that can still be used, or null. */
    private static JSONObject usableCoupon(User user, String recordId) {
        for (JSONObject coupon : user.coupons) {
            if (coupon.getString("couponRecordId").equals(recordId) && !coupon.getBooleanValue("isUsed")
                    && coupon.getLongValue("limitTime") >= System.currentTimeMillis()) {
                return coupon;
            }
        }
        return null;
    }

    /** The user's coupons that can still be used (couponUsedType 0), as the SDK's CouponModel; its couponId is the record's. */
    private Reply coupons(Request req) throws Reply.Fault {
        List<JSONObject> usable = new ArrayList<>();
        for (JSONObject coupon : req.user.coupons) {
            if (req.getInt("couponUsedType", 0) == 0 && usableCoupon(req.user, coupon.getString("couponRecordId")) != null) {
                JSONObject row = new JSONObject(true);
                row.put("couponId", coupon.getString("couponRecordId"));
                for (String field : COUPON_FIELDS) {
                    row.put(field, coupon.get(field));
                }
                row.put("reduceMoney", coupon.getIntValue("reducedMoney"));
                usable.add(row);
            }
        }
        JSONObject page = Store.page(usable, req, 100);
        JSONObject out = new JSONObject(true);
        out.put("couponList", page.get("itemList"));
        out.put("pageNext", page.get("pageNext"));
        return Reply.ok(out);
    }

    /** What the SDK signs an order with: the non-empty form fields but paysign, appKey and extrasParams, by name, then the appKey. */
    private static String paySign(Request req, String appKey) throws Reply.Fault {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(req.params).entrySet()) {
            if (!field.getValue().isEmpty() && !Arrays.asList("paysign", "appKey", "extrasParams").contains(field.getKey())) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        text.append("appKey=").append(appKey);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new Reply.Fault(Reply.SERVER_ERROR, e.toString());
        }
    }

    /**
     * A purchase in the game (type 2) for the sub-account (id): the price (txAmount) less the
     * coupon (couponId, worth yMoney) and the game's discount (none when the game's currency is
     * spent) is amountPay, paid from the game's currency (pGameMoney), platform currency (pMoney),
     * balance (vMoney) and the rest (mMoney) by WeChat (payType 1) or Alipay (2); payType 0, with
     * nothing left, needs the pay password (the account's). The order is signed with the game's
     * appKey (paysign). What it spends goes once it is paid: at once for payType 0.
     */
    private Reply placeOrder(Request req) throws Reply.Fault {
        JSONObject game = game(req);
        if (!game.getString("appKey").equals(req.get("appKey")) || !paySign(req, req.get("appKey")).equals(req.get("paysign"))) {
            throw new Reply.Fault("签名错误");
        }
        if (req.getInt("type", 0) != 2) {
            throw new Reply.Fault("不支持的订单类型");
        }
        User user = req.user;
        JSONObject sub = subAccount(req, req.need("id"));
        int price = req.getInt("txAmount", 0);
        int coupon = req.getInt("yMoney", 0);
        int gameMoney = req.getInt("pGameMoney", 0);
        int pMoney = req.getInt("pMoney", 0);
        int vMoney = req.getInt("vMoney", 0);
        int mMoney = req.getInt("mMoney", 0);
        JSONObject used = null;
        if (!req.get("couponId").isEmpty()) {
            used = usableCoupon(user, req.get("couponId"));
            if (used == null || used.getIntValue("reducedMoney") != coupon || used.getIntValue("limitMoney") > price) {
                throw new Reply.Fault("代金券不可用");
            }
        } else if (coupon != 0) {
            throw new Reply.Fault("代金券不可用");
        }
        int afterCoupon = price - Math.min(coupon, price);
        // The discount as the SDK rounds it (in float, then up from a tenth of a fen).
        int amountPay = gameMoney > 0 ? afterCoupon : (int) Math.round((double) (afterCoupon * (discountPercent(game) / 100.0F)) + 0.4);
        if (price <= 0 || amountPay != req.getInt("amountPay", -1) || gameMoney + pMoney + vMoney + mMoney != amountPay
                || Math.min(Math.min(gameMoney, pMoney), Math.min(vMoney, mMoney)) < 0) {
            throw new Reply.Fault("金额不正确");
        }
        String gameId = game.getString("gameId");
        if (gameMoney > user.proxyMoney.getOrDefault(gameId, 0) || pMoney > user.pMoney || vMoney > user.vMoney) {
            throw new Reply.Fault("余额不足");
        }
        final JSONObject spentCoupon = used;
        String item = req.need("itemName");
        Runnable effect = () -> {
            user.proxyMoney.merge(gameId, -gameMoney, Integer::sum);
            user.pMoney -= pMoney;
            user.vMoney -= vMoney;
            if (spentCoupon != null) {
                spentCoupon.put("isUsed", true);
                spentCoupon.put("usedTime", System.currentTimeMillis());
            }
            JSONObject row = store.bill(user, "game", amountPay, item);
            row.put("txPrice", price);
            for (String field : new String[]{"gameOrderId", "mMoney", "vMoney", "yMoney", "pMoney", "pGameMoney"}) {
                row.put(field, req.get(field));
            }
            row.put("itemId", req.get("itemCode"));
            row.put("serverName", sub.getString("zoneName"));
            row.put("nickname", sub.getString("nickname"));
            row.put("txTypes", "2");
            row.put("txPayType", req.get("payType"));
            row.put("gameId", gameId);
            row.put("gameName", game.getString("gameName"));
            for (Object[] spent : new Object[][]{{"proxy", gameMoney}, {"platform", pMoney}, {"balance", vMoney}}) {
                if ((int) spent[1] > 0) {
                    store.bill(user, (String) spent[0], -(int) spent[1], item).put("gameId", gameId);
                }
            }
        };
        if (req.getInt("payType", 0) != 0) {
            return Reply.ok(store.startPayment(user, mMoney, req.getInt("payType", 0), item, effect));
        }
        if (mMoney != 0) {
            throw new Reply.Fault("金额不正确");
        }
        if (!req.get("payPwd").equals(user.pwd)) {
            throw new Reply.Fault("支付密码错误");
        }
        effect.run();
        return Reply.ack("支付成功");
    }

    private Reply level(Request req) {
        JSONObject out = new JSONObject();
        out.put("vipLevel", store.vipLevel(req.user));
        return Reply.ok(out);
    }

    /** A user name no account has, with a password to go with it, for a quick registration. */
    private Reply randomAccount(Request req) {
        String name;
        do {
            name = "yx" + store.randomDigits(8);
        } while (store.findAccount(name) != null);
        JSONObject out = new JSONObject(true);
        out.put("uName", name);
        out.put("pwd", Long.toString(store.random.nextLong() & Long.MAX_VALUE | 1L << 62, 36).substring(0, 8));
        return Reply.ok(out);
    }

    /** The third-party sign-in page of optype (3 QQ); that sign-in is a service not had here, whose page answers cancelled. */
    private Reply oauthUrl(Request req) throws Reply.Fault {
        JSONObject out = new JSONObject();
        out.put("url", store.baseUrl + "/files/oauth/" + req.getInt("optype", 0));
        return Reply.ok(out);
    }
}
