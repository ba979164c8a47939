/*
 * Stand-in for the app's API server, which can't be had: the account market (area D of the notes).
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
 * The Trade tab's first pages: the buyer header (the buyer's order counts and the games with
 * most goods on sale), the goods on sale, and the seller centre's counts. Goods status: 0 to
 * review, 1 in review, 2 refused, 3 on sale, 4 off sale, 5 in trade, 6 sold; order status:
 * 0 unpaid, 1 paid, 2 failed. Prices are in fen.
 */
final class TradeArea {

    private final Store store;

    TradeArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.login("/app/gameFour/getHeadBuyerInfo", this::buyerHeader);
        routes.open("/app/gameFour/getMainBuyerInfo", this::onSale);
        routes.login("/app/gameFour/merchants", this::sellerCounts);
    }

    private JSONObject trade() {
        return store.seed.getJSONObject("trade");
    }

    int serviceCharge(JSONObject goods) {
        return Math.max(trade().getIntValue("minimumConsumption"),
                goods.getIntValue("goodsPrice") * trade().getIntValue("fees") / 100);
    }

    /** Goods as the app's GoodsInfo, seen by viewer (null when logged out). */
    JSONObject goodsJson(JSONObject goods, User viewer) {
        JSONObject game = store.games.get(goods.getString("gameId"));
        User seller = store.users.get(goods.getString("sellerId"));
        Set<String> likes = store.goodsLikes.getOrDefault(goods.getString("goodsId"), Collections.emptySet());
        JSONArray pics = goods.getJSONArray("pics") == null ? new JSONArray() : goods.getJSONArray("pics");
        JSONObject out = new JSONObject(true);
        out.putAll(goods);
        out.remove("pics");
        out.remove("password");
        out.put("picPaths", pics);
        out.put("goodsPic", pics.isEmpty() ? "" : pics.getString(0));
        out.put("gameName", game.getString("gameName"));
        out.put("gameIcon", game.getString("gameIcon"));
        out.put("sellerNickname", seller.nickname);
        out.put("sellerIcon", seller.usericon);
        out.put("serviceCharge", serviceCharge(goods));
        out.put("income", goods.getIntValue("goodsPrice") - serviceCharge(goods));
        JSONArray likeList = new JSONArray();
        for (String uid : likes) {
            likeList.add(store.users.get(uid).usericon);
        }
        out.put("likeList", likeList);
        out.put("likeCount", likes.size());
        out.put("isLiked", viewer != null && likes.contains(viewer.uid));
        return out;
    }

    /** Milliseconds until the first of the unpaid orders closes; 0 when none is open. */
    private long firstClosing(List<JSONObject> orders) {
        long now = System.currentTimeMillis();
        long first = 0;
        for (JSONObject order : orders) {
            long left = order.getLongValue("orderOffTime") - now;
            if (order.getIntValue("orderStatus") == 0 && left > 0 && (first == 0 || left < first)) {
                first = left;
            }
        }
        return first;
    }

    private List<JSONObject> ordersOf(String key, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject order : store.orders) {
            if (uid.equals(order.getString(key))) {
                out.add(order);
            }
        }
        return out;
    }

    private static int countStatus(List<JSONObject> records, String key, int... statuses) {
        int count = 0;
        for (JSONObject record : records) {
            for (int status : statuses) {
                if (record.getIntValue(key) == status) {
                    count++;
                }
            }
        }
        return count;
    }

    private Reply buyerHeader(Request req) {
        Map<String, Integer> onSale = new LinkedHashMap<>();
        for (JSONObject goods : store.goods) {
            if (goods.getIntValue("status") == 3) {
                onSale.merge(goods.getString("gameId"), 1, Integer::sum);
            }
        }
        List<String> gameIds = new ArrayList<>(onSale.keySet());
        gameIds.sort(Comparator.comparingInt((String id) -> onSale.get(id)).reversed());
        List<JSONObject> orders = ordersOf("buyerId", req.user.uid);
        JSONObject out = new JSONObject(true);
        out.put("itemList", store.gamesJson(gameIds.subList(0, Math.min(2, gameIds.size())), req.user));
        out.put("allOrderNum", orders.size());
        out.put("payedOrderNum", countStatus(orders, "orderStatus", 1));
        out.put("notPayOrderNum", countStatus(orders, "orderStatus", 0));
        out.put("orderDuration", firstClosing(orders));
        return Reply.ok(out);
    }

    /** Goods on sale, optionally of one game; priceSort 0 newest, 1 cheapest, 2 dearest first. */
    private Reply onSale(Request req) throws Reply.Fault {
        String gameId = req.get("gameId");
        int sort = req.getInt("priceSort", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject goods : store.goods) {
            if (goods.getIntValue("status") == 3 && (gameId.isEmpty() || gameId.equals(goods.getString("gameId")))) {
                list.add(goods);
            }
        }
        Comparator<JSONObject> byPrice = Comparator.comparingInt(g -> g.getIntValue("goodsPrice"));
        list.sort(sort == 1 ? byPrice : sort == 2 ? byPrice.reversed()
                : Comparator.comparingLong((JSONObject g) -> g.getLongValue("onSaleTime")).reversed());
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject goods : list) {
            rendered.add(goodsJson(goods, req.user));
        }
        return Reply.ok(Store.page(rendered, req, 10));
    }

    private Reply sellerCounts(Request req) {
        List<JSONObject> mine = new ArrayList<>();
        int income = 0;
        for (JSONObject goods : store.goods) {
            if (req.user.uid.equals(goods.getString("sellerId"))) {
                mine.add(goods);
                if (goods.getIntValue("status") == 6) {
                    income += goods.getIntValue("goodsPrice") - serviceCharge(goods);
                }
            }
        }
        List<JSONObject> orders = ordersOf("sellerId", req.user.uid);
        JSONObject out = new JSONObject(true);
        out.put("allGoods", mine.size());
        out.put("onOffer", countStatus(mine, "status", 3));
        out.put("sold", countStatus(mine, "status", 6));
        out.put("notOnTheShelf", countStatus(mine, "status", 0, 1, 2, 4));
        out.put("fullOrder", orders.size());
        out.put("waitBuyerPay", countStatus(orders, "orderStatus", 0));
        out.put("successfulTrading", countStatus(orders, "orderStatus", 1));
        out.put("income", income);
        out.put("fees", trade().getIntValue("fees"));
        out.put("minimumConsumption", trade().getIntValue("minimumConsumption"));
        out.put("minSalePrice", trade().getIntValue("minSalePrice"));
        out.put("orderDuration", firstClosing(orders));
        return Reply.ok(out);
    }
}
