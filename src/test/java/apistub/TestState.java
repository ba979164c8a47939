package apistub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test access to the stand-in's state, for what only a test does there: play the payment
 * provider (the server never marks a payment paid itself), and give a user what the app's own
 * jobs don't (a phone bound, points, recharge, a game's proxy currency, a purchase in a game).
 */
public final class TestState {

    private TestState() {
    }

    /** The provider's notice to the server: the payment the user started last is paid. */
    public static void markPaid(ApiServer server, String uid) {
        Store store = server.store();
        synchronized (store) {
            Store.Payment last = null;
            for (Store.Payment payment : store.payments.values()) {
                last = payment.uid.equals(uid) ? payment : last;
            }
            last.paid = true;
            store.settle(last);
        }
    }

    /** The user's payments, newest first, as "amount by payType, paid" or "..., unpaid". */
    public static List<String> payments(ApiServer server, String uid) {
        Store store = server.store();
        List<String> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Payment payment : store.payments.values()) {
                if (payment.uid.equals(uid)) {
                    out.add(0, payment.amount + " by " + payment.payType + ", " + (payment.settled ? "paid" : "unpaid"));
                }
            }
        }
        return out;
    }

    /** Sets one of the user's fields (int or String), e.g. "pointsValue", "totalRecharge", "phone". */
    public static void set(ApiServer server, String uid, String field, Object value) throws Exception {
        Store store = server.store();
        synchronized (store) {
            User.class.getDeclaredField(field).set(store.users.get(uid), value);
        }
    }

    /** Reads one of the user's fields. */
    public static Object get(ApiServer server, String uid, String field) throws Exception {
        Store store = server.store();
        synchronized (store) {
            return User.class.getDeclaredField(field).get(store.users.get(uid));
        }
    }

    /** Copies of the user's game-SDK sub-accounts in every game, as SdkArea keeps them (tokens included). */
    public static List<JSONObject> subAccounts(ApiServer server, String uid) {
        Store store = server.store();
        List<JSONObject> out = new ArrayList<>();
        synchronized (store) {
            for (JSONObject sub : store.users.get(uid).subAccounts) {
                out.add((JSONObject) sub.clone());
            }
        }
        return out;
    }

    /** The market's state of the user's sub-account (2-6 while it is on sale, as the trade puts it). */
    public static void setSubAccountStatus(ApiServer server, String uid, String id, int status) {
        Store store = server.store();
        synchronized (store) {
            for (JSONObject sub : store.users.get(uid).subAccounts) {
                if (sub.getString("id").equals(id)) {
                    sub.put("status", status);
                }
            }
        }
    }

    /** The newcomer coupons (seed newcomerCoupons), given to the user as the home pop-up's claim gives them. */
    public static void giveNewcomerCoupons(ApiServer server, String uid) {
        Store store = server.store();
        synchronized (store) {
            for (JSONObject seeded : store.list("newcomerCoupons")) {
                store.giveCoupon(store.users.get(uid), seeded);
            }
        }
    }

    /** The game's proxy currency of the user, as the game's operator credits it. */
    public static void addProxyMoney(ApiServer server, String uid, String gameId, int fen) {
        Store store = server.store();
        synchronized (store) {
            store.users.get(uid).proxyMoney.merge(gameId, fen, Integer::sum);
        }
    }

    /**
     * A purchase made inside a game (the SDK's pay): a row of the game bill with the given fields
     * besides itemName and txAmount, and, when it spent proxy currency, a row of that bill.
     */
    public static void addGamePurchase(ApiServer server, String uid, String gameId, String itemName, int paid, JSONObject fields) {
        Store store = server.store();
        synchronized (store) {
            User user = store.users.get(uid);
            JSONObject row = store.bill(user, "game", paid, itemName);
            row.putAll(fields);
            row.put("txTypes", "2");
            row.put("gameId", gameId);
            row.put("gameName", store.games.get(gameId).getString("gameName"));
            int proxy = fields.getIntValue("pGameMoney");
            if (proxy > 0) {
                user.proxyMoney.merge(gameId, -proxy, Integer::sum);
                store.bill(user, "proxy", -proxy, itemName).put("gameId", gameId);
            }
        }
    }

    /** The goods of this id as the market keeps it (TradeArea tells its fields). */
    public static JSONObject goods(ApiServer server, String goodsId) {
        synchronized (server.store()) {
            return new TradeArea(server.store()).goods(goodsId);
        }
    }

    /**
     * New goods on sale, a copy of this goods with other fields (a seller's publishing, done in
     * the market's state); its goodsId.
     */
    public static String putOnSale(ApiServer server, String likeGoodsId, JSONObject fields) {
        Store store = server.store();
        synchronized (store) {
            JSONObject goods = new JSONObject(true);
            goods.putAll(goods(server, likeGoodsId));
            goods.putAll(fields);
            goods.put("goodsId", "gd" + store.randomDigits(10));
            goods.put("status", 3);
            store.goods.add(goods);
            return goods.getString("goodsId");
        }
    }

    /** The last order the user placed. */
    public static JSONObject lastOrder(ApiServer server, String uid) {
        return last(server, server.store().orders, "buyerId", uid);
    }

    /** The last of the records whose key holds the value, or null. */
    private static JSONObject last(ApiServer server, List<JSONObject> records, String key, String value) {
        JSONObject last = null;
        synchronized (server.store()) {
            for (JSONObject record : records) {
                last = value.equals(record.getString(key)) ? record : last;
            }
        }
        return last;
    }

    /** A paid order of the goods by the buyer, as if paid now: the goods is sold. */
    public static JSONObject sold(ApiServer server, String goodsId, String buyerId) {
        Store store = server.store();
        synchronized (store) {
            JSONObject goods = goods(server, goodsId);
            JSONObject order = store.newOrder(goods, buyerId, System.currentTimeMillis());
            order.put("orderStatus", 1);
            order.put("payTime", System.currentTimeMillis());
            goods.put("status", 6);
            return order;
        }
    }

    /** Sets a field of the user's coupon of this couponId (the SDK's pay uses one; time expires one). */
    public static void setCoupon(ApiServer server, String uid, String couponId, String field, Object value) {
        Store store = server.store();
        synchronized (store) {
            for (JSONObject coupon : store.users.get(uid).coupons) {
                if (couponId.equals(coupon.getString("couponId"))) {
                    coupon.put(field, value);
                }
            }
        }
    }

    /** An unpaid order of the goods by the buyer, placed now: the goods is in trade. */
    public static JSONObject ordered(ApiServer server, String goodsId, String buyerId) {
        Store store = server.store();
        synchronized (store) {
            JSONObject goods = goods(server, goodsId);
            goods.put("status", 5);
            return store.newOrder(goods, buyerId, System.currentTimeMillis());
        }
    }

    /** The goods the seller published last (TradeArea tells its fields), or null. */
    public static JSONObject lastGoods(ApiServer server, String sellerId) {
        return last(server, server.store().goods, "sellerId", sellerId);
    }

    /** Copies of the analytics rows the stand-in received under /app/rpt/path from this device (uuid). */
    public static List<JSONObject> reports(ApiServer server, String path, String uuid) {
        Store store = server.store();
        List<JSONObject> out = new ArrayList<>();
        synchronized (store) {
            for (JSONObject row : store.reports.getOrDefault(path, new ArrayList<>())) {
                if (uuid.equals(row.getString("uuid"))) {
                    out.add((JSONObject) row.clone());
                }
            }
        }
        return out;
    }
}
