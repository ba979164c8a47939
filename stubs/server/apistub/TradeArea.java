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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The market, one model for both sides. Goods (Store.goods): goodsId, gameId, sellerId, sonId,
 * sonNickname, txService, goodsTitle, goodsDesc, goodsPrice, totalRechargeMoney, sonExistDays,
 * pics, password, buyerId (a designated buyer, or none), showCount, the times, and status: 0 to
 * review, 1 in review, 2 refused, 3 on sale, 4 off sale, 5 in trade, 6 sold. Orders (Store.orders):
 * orderId, orderNumber, goodsId, buyerId, sellerId, goodsPrice, orderTime, orderOffTime, payTime,
 * tradeNo (its payment, Store.payments), buyerDeleted / sellerDeleted, and orderStatus: 0 unpaid,
 * 1 paid, 2 failed, 3 closed. Placing an order puts the goods in trade; an unpaid order closes at
 * orderOffTime (or when the buyer deletes it) and the goods is on sale again; once its payment is
 * paid, the order is paid and the goods sold. Likes (Store.goodsLikes), collections and views
 * (User) are kept per user. Prices are in fen.
 * <p>
 * The seller publishes one of the SDK's sub-accounts (User.subAccounts) as goods to review; the
 * platform's review, which no one here does, passes it reviewMinutes after its last change
 * (then it is on sale). A published goods keeps its sub-account in the SDK's on-sale states
 * (subStatus) until the seller deletes it; a deleted goods stays for its orders (deleted, off
 * sale), out of the seller's goods.
 */
final class TradeArea {

    private final Store store;

    TradeArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.login("/app/gameFour/getHeadBuyerInfo", afterClosing(this::buyerHeader));
        routes.open("/app/gameFour/getMainBuyerInfo", afterClosing(this::onSale));
        routes.login("/app/gameFour/merchants", afterClosing(this::sellerCounts));
        routes.open("/app/gameFour/getAllGame", req -> Reply.ok(Store.page(store.gamesJson(store.released(), req.user), req, 0)));
        routes.login("/app/gameFour/getGoodsByPlayedGame", this::playedGames);
        routes.open("/app/gameFour/getGoodsDetail", afterClosing(this::detail));
        routes.login("/app/gameFour/operateCollection", this::collect);
        routes.login("/app/gameFour/operateLike", this::like);
        routes.login("/app/gameFour/deleteInterestedGoods", this::forget);
        routes.login("/app/gameFour/getBuyerLikedGoodsList", afterClosing(this::interested));
        routes.login("/app/gameFour/placeInternalOrder", afterClosing(this::placeOrder));
        routes.login("/app/gameFour/getOrderDetail", afterClosing(this::orderDetail));
        routes.login("/app/gameFour/payForOrder", afterClosing(this::pay));
        routes.login("/app/gameFour/checkTxnStatus", afterClosing(this::payResult));
        routes.login("/app/gameFour/getBuyerOrderList", afterClosing(this::buyerOrders));
        routes.login("/app/gameFour/deleteOrder", afterClosing(this::deleteOrder));
        routes.open("/app/gameFour/getAllTransaction", afterClosing(this::allTrades));
        routes.open("/app/gameFour/getSellerOtherGoods", afterClosing(this::sellerGoods));
        routes.login("/app/gameFour/playgame4", this::playedGames);
        routes.login("/app/gameFour/searchTrumpet", afterClosing(this::subAccountsForSale));
        routes.open("/app/search/searchUser", this::findUser);
        routes.login("/app/gameFour/publishProduct", afterClosing(this::publish));
        routes.login("/app/gameFour/commodityManagement", afterClosing(this::managedGoods));
        routes.login("/app/gameFour/getSellerGoodsDetail", afterClosing(req -> Reply.ok(sellerGoodsJson(ownGoods(req), req.user))));
        routes.login("/app/gameFour/updateGoods", afterClosing(req -> Reply.ok(sellerGoodsJson(ownGoods(req), req.user))));
        routes.login("/app/gameFour/deleteGoods", afterClosing(this::deleteGoods));
        routes.login("/app/gameFour/getOrderList", afterClosing(this::sellerOrders));
    }

    private JSONObject trade() {
        return store.seed.getJSONObject("trade");
    }

    /**
     * The handler, run after the unpaid orders past their time are closed and the goods whose
     * review time has passed are on sale; the sub-accounts then follow their goods.
     */
    private Routes.Handler afterClosing(Routes.Handler handler) {
        return req -> {
            long now = System.currentTimeMillis();
            for (JSONObject order : store.orders) {
                if (order.getIntValue("orderStatus") == 0 && order.getLongValue("orderOffTime") <= now) {
                    close(order);
                }
            }
            long reviewed = now - trade().getIntValue("reviewMinutes") * 60 * 1000L;
            for (JSONObject goods : store.goods) {
                if (goods.getIntValue("status") == 0 && goods.getLongValue("updateTime") <= reviewed) {
                    goods.put("status", 3);
                    goods.put("onSaleTime", goods.getLongValue("updateTime") + now - reviewed);
                }
            }
            syncSubAccounts();
            Reply reply = handler.handle(req);
            syncSubAccounts();
            return reply;
        };
    }

    private void close(JSONObject order) {
        order.put("orderStatus", 3);
        JSONObject goods = goods(order.getString("goodsId"));
        if (goods != null && goods.getIntValue("status") == 5) {
            goods.put("status", 3);
        }
    }

    /** The goods of this id, or null. */
    JSONObject goods(String goodsId) {
        for (JSONObject goods : store.goods) {
            if (goods.getString("goodsId").equals(goodsId)) {
                return goods;
            }
        }
        return null;
    }

    private JSONObject existingGoods(Request req) throws Reply.Fault {
        JSONObject goods = goods(req.need("goodsId"));
        if (goods == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "商品不存在");
        }
        return goods;
    }

    int serviceCharge(JSONObject goods) {
        return Math.max(trade().getIntValue("minimumConsumption"),
                goods.getIntValue("goodsPrice") * trade().getIntValue("fees") / 100);
    }

    /** Goods as the app's GoodsInfo, seen by viewer (null when logged out). */
    JSONObject goodsJson(JSONObject goods, User viewer) {
        JSONObject game = store.games.get(goods.getString("gameId"));
        User seller = store.users.get(goods.getString("sellerId"));
        User buyer = store.users.get(goods.getString("buyerId"));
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
        out.put("sellerExistDays", (System.currentTimeMillis() - seller.createTime) / Store.DAY);
        out.put("onSale", countStatus(goodsOf(seller.uid), "status", 3));
        out.put("isSaled", countStatus(goodsOf(seller.uid), "status", 6));
        if (buyer != null) {
            out.put("buyerNickname", buyer.nickname);
            out.put("buyerOutId", buyer.outUserId);
        }
        out.put("serviceCharge", serviceCharge(goods));
        out.put("income", goods.getIntValue("goodsPrice") - serviceCharge(goods));
        JSONArray likeList = new JSONArray();
        for (String uid : likes) {
            likeList.add(0, store.users.get(uid).usericon);
        }
        out.put("likeList", likeList);
        out.put("likeCount", likes.size());
        out.put("isLiked", viewer != null && likes.contains(viewer.uid));
        out.put("isCollected", viewer != null && viewer.collectedGoods.contains(goods.getString("goodsId")));
        out.put("shareUrl", store.shareUrl(1, goods.getString("goodsId")));
        return out;
    }

    private List<JSONObject> goodsOf(String sellerId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject goods : store.goods) {
            if (sellerId.equals(goods.getString("sellerId")) && !goods.getBooleanValue("deleted")) {
                out.add(goods);
            }
        }
        return out;
    }

    /** An order as the app's GoodsInfo: its goods with the order's fields, seen by viewer. */
    JSONObject orderJson(JSONObject order, User viewer) {
        JSONObject out = goodsJson(goods(order.getString("goodsId")), viewer);
        User buyer = store.users.get(order.getString("buyerId"));
        out.putAll(order);
        out.remove("tradeNo");
        out.put("buyerNickname", buyer.nickname);
        out.put("buyerOutId", buyer.outUserId);
        int status = order.getIntValue("orderStatus");
        out.put("orderDuration", status == 0 ? Math.max(0, order.getLongValue("orderOffTime") - System.currentTimeMillis()) : 0);
        if (status == 1 && viewer != null && viewer.uid.equals(buyer.uid)) {
            out.put("password", goods(order.getString("goodsId")).getString("password"));
        }
        out.put("tips", "请在" + trade().getIntValue("orderMinutes") + "分钟内完成支付，超时订单将自动关闭");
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

    /** The orders of uid in the role ("buyer" or "seller") that it has not deleted, newest first. */
    private List<JSONObject> ordersOf(String role, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject order : store.orders) {
            if (uid.equals(order.getString(role + "Id")) && !order.getBooleanValue(role + "Deleted")) {
                out.add(order);
            }
        }
        out.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("orderTime")).reversed());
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
        List<JSONObject> orders = ordersOf("buyer", req.user.uid);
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

    /** The games the user has played, those the SDK gave the user sub-accounts in. */
    private Reply playedGames(Request req) throws Reply.Fault {
        return Reply.ok(Store.page(store.gamesJson(store.playedGames(req.user), req.user), req, 0));
    }

    /** One goods with its game's other goods on sale; a logged-in viewer's view goes into the history. */
    private Reply detail(Request req) throws Reply.Fault {
        JSONObject goods = existingGoods(req);
        String goodsId = goods.getString("goodsId");
        goods.put("showCount", goods.getIntValue("showCount") + 1);
        if (req.user != null) {
            req.user.viewedGoods.remove(goodsId);
            req.user.viewedGoods.add(goodsId);
        }
        JSONArray related = new JSONArray();
        for (JSONObject other : store.goods) {
            if (related.size() < 3 && other.getIntValue("status") == 3 && other != goods
                    && other.getString("gameId").equals(goods.getString("gameId"))) {
                related.add(goodsJson(other, req.user));
            }
        }
        JSONObject out = goodsJson(goods, req.user);
        out.put("relatedGoodsList", related);
        return Reply.ok(out);
    }

    private Reply collect(Request req) throws Reply.Fault {
        String goodsId = existingGoods(req).getString("goodsId");
        if (!req.user.collectedGoods.remove(goodsId)) {
            req.user.collectedGoods.add(goodsId);
            return Reply.ack("收藏成功");
        }
        return Reply.ack("已取消收藏");
    }

    private Reply like(Request req) throws Reply.Fault {
        String goodsId = existingGoods(req).getString("goodsId");
        Set<String> likes = store.goodsLikes.computeIfAbsent(goodsId, k -> new LinkedHashSet<>());
        if (!likes.remove(req.user.uid)) {
            likes.add(req.user.uid);
            return Reply.ack("点赞成功");
        }
        return Reply.ack("已取消点赞");
    }

    /** type 1 the collections, 0 the browsing history; goodsIdList separated by commas. */
    private Reply forget(Request req) throws Reply.Fault {
        Set<String> ids = req.getInt("type", 0) == 1 ? req.user.collectedGoods : req.user.viewedGoods;
        for (String goodsId : req.need("goodsIdList").split(",")) {
            ids.remove(goodsId.trim());
        }
        return Reply.ack("删除成功");
    }

    /** likedType 1 the collections, 0 the browsing history, newest first. */
    private Reply interested(Request req) throws Reply.Fault {
        List<String> ids = new ArrayList<>(req.getInt("likedType", 0) == 1 ? req.user.collectedGoods : req.user.viewedGoods);
        Collections.reverse(ids);
        List<JSONObject> rendered = new ArrayList<>();
        for (String goodsId : ids) {
            JSONObject goods = goods(goodsId);
            if (goods != null) {
                rendered.add(goodsJson(goods, req.user));
            }
        }
        return Reply.ok(Store.page(rendered, req, 10));
    }

    private Reply placeOrder(Request req) throws Reply.Fault {
        JSONObject goods = existingGoods(req);
        String designated = goods.getString("buyerId");
        if (req.user.uid.equals(goods.getString("sellerId"))) {
            throw new Reply.Fault("不能购买自己出售的商品");
        } else if (goods.getIntValue("status") != 3) {
            throw new Reply.Fault(goods.getIntValue("status") == 5 ? "商品交易中" : "商品已下架或已卖出");
        } else if (designated != null && !designated.isEmpty() && !designated.equals(req.user.uid)) {
            throw new Reply.Fault("该商品已设置指定买家，您暂无权限购买哦！");
        }
        goods.put("status", 5);
        JSONObject out = new JSONObject();
        out.put("orderId", store.newOrder(goods, req.user.uid, System.currentTimeMillis()).getString("orderId"));
        return Reply.ok(out);
    }

    /** The order of this id that the user bought or sold. */
    private JSONObject ownOrder(Request req, String key, String value) throws Reply.Fault {
        for (JSONObject order : store.orders) {
            if (value.equals(order.getString(key)) && (req.user.uid.equals(order.getString("buyerId"))
                    || req.user.uid.equals(order.getString("sellerId")))) {
                return order;
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "订单不存在");
    }

    private Reply orderDetail(Request req) throws Reply.Fault {
        return Reply.ok(orderJson(ownOrder(req, "orderId", req.need("orderId")), req.user));
    }

    /**
     * Starts paying an unpaid order through WeChat (payType 1) or Alipay; once the payment is
     * paid, the order is paid and the goods sold (an order closed meanwhile stays closed).
     */
    private Reply pay(Request req) throws Reply.Fault {
        JSONObject order = ownOrder(req, "orderId", req.need("orderId"));
        if (!req.user.uid.equals(order.getString("buyerId")) || order.getIntValue("orderStatus") != 0) {
            throw new Reply.Fault("订单已关闭或已支付");
        }
        JSONObject goods = goods(order.getString("goodsId"));
        JSONObject payment = store.startPayment(req.user, order.getIntValue("goodsPrice"), req.getInt("payType", 0),
                goods.getString("goodsTitle"), () -> {
                    if (order.getIntValue("orderStatus") == 0) {
                        order.put("orderStatus", 1);
                        order.put("payTime", System.currentTimeMillis());
                        goods.put("status", 6);
                    }
                });
        order.put("tradeNo", payment.getString("tradeNo"));
        return Reply.ok(payment);
    }

    /** Succeeds once the order of this trade is paid; 514 when it closed or failed unpaid. */
    private Reply payResult(Request req) throws Reply.Fault {
        JSONObject order = ownOrder(req, "tradeNo", req.need("tradeNo"));
        store.settle(store.payments.get(order.getString("tradeNo")));
        int status = order.getIntValue("orderStatus");
        if (status == 1) {
            return Reply.ack("交易成功");
        }
        throw new Reply.Fault(status == 0 ? Reply.BAD_REQUEST : 514, status == 0 ? "订单尚未支付" : "交易失败");
    }

    /** orderStatus 0 unpaid, 1 paid, anything else all. */
    private Reply buyerOrders(Request req) throws Reply.Fault {
        int status = req.getInt("orderStatus", 2);
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject order : ordersOf("buyer", req.user.uid)) {
            if ((status != 0 && status != 1) || order.getIntValue("orderStatus") == status) {
                rendered.add(orderJson(order, req.user));
            }
        }
        return Reply.ok(Store.page(rendered, req, 10));
    }

    /** Gone from the deleting side's lists; an unpaid order is closed, its goods on sale again. */
    private Reply deleteOrder(Request req) throws Reply.Fault {
        JSONObject order = ownOrder(req, "orderId", req.need("orderId"));
        if (order.getIntValue("orderStatus") == 0) {
            close(order);
        }
        order.put(req.user.uid.equals(order.getString("buyerId")) ? "buyerDeleted" : "sellerDeleted", true);
        return Reply.ack("删除成功");
    }

    /** Every paid order on the platform, latest first. */
    private Reply allTrades(Request req) throws Reply.Fault {
        List<JSONObject> paid = new ArrayList<>();
        for (JSONObject order : store.orders) {
            if (order.getIntValue("orderStatus") == 1) {
                paid.add(order);
            }
        }
        paid.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("payTime")).reversed());
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject order : paid) {
            rendered.add(orderJson(order, req.user));
        }
        return Reply.ok(Store.page(rendered, req, 10));
    }

    /** A seller's goods: goodsStatus 0 on sale (newest first), 1 sold (latest sale first). */
    private Reply sellerGoods(Request req) throws Reply.Fault {
        String sellerId = req.need("sellerId");
        boolean sold = req.getInt("goodsStatus", 0) == 1;
        List<JSONObject> rendered = new ArrayList<>();
        if (sold) {
            for (JSONObject order : store.orders) {
                if (order.getIntValue("orderStatus") == 1 && sellerId.equals(order.getString("sellerId"))) {
                    rendered.add(orderJson(order, req.user));
                }
            }
        } else {
            for (JSONObject goods : goodsOf(sellerId)) {
                if (goods.getIntValue("status") == 3) {
                    rendered.add(goodsJson(goods, req.user));
                }
            }
        }
        String time = sold ? "payTime" : "onSaleTime";
        rendered.sort(Comparator.comparingLong((JSONObject g) -> g.getLongValue(time)).reversed());
        return Reply.ok(Store.page(rendered, req, 10));
    }

    private Reply sellerCounts(Request req) {
        List<JSONObject> mine = goodsOf(req.user.uid);
        int income = 0;
        for (JSONObject goods : mine) {
            if (goods.getIntValue("status") == 6) {
                income += goods.getIntValue("goodsPrice") - serviceCharge(goods);
            }
        }
        List<JSONObject> orders = ordersOf("seller", req.user.uid);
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

    // ---------- the seller's side ----------

    /**
     * The SDK's state of a published goods's sub-account: 2 to review, 3 in review, 4 on sale,
     * 5 refused, 6 in trade, 7 not for sale (off sale or sold); 1, free, once the goods is deleted.
     */
    private static int subStatus(JSONObject goods) {
        if (goods.getBooleanValue("deleted")) {
            return 1;
        }
        switch (goods.getIntValue("status")) {
            case 0: return 2;
            case 1: return 3;
            case 2: return 5;
            case 3: return 4;
            case 5: return 6;
            default: return 7;
        }
    }

    /** Each sub-account of a goods takes the state of its latest goods. */
    private void syncSubAccounts() {
        for (JSONObject goods : store.goods) {
            JSONObject sub = subAccount(store.users.get(goods.getString("sellerId")), goods.getString("sonId"));
            if (sub != null) {
                sub.put("status", subStatus(goods));
            }
        }
    }

    /** The user's sub-account of this id, or null. */
    private static JSONObject subAccount(User user, String id) {
        for (JSONObject sub : user == null ? Collections.<JSONObject>emptyList() : user.subAccounts) {
            if (sub.getString("id").equals(id)) {
                return sub;
            }
        }
        return null;
    }

    /** What the user paid in the game as the sub-account (the SDK's game bill rows carry its nickname). */
    private static int recharged(User user, JSONObject sub) {
        int total = 0;
        for (JSONObject row : user.bills) {
            if ("game".equals(row.getString("kind")) && sub.getString("gameId").equals(row.getString("gameId"))
                    && sub.getString("nickname").equals(row.getString("nickname"))) {
                total += row.getIntValue("txAmount");
            }
        }
        return total;
    }

    /** The user's sub-accounts in the game, as the app's SaleSmallAccountParse; status 1 may be sold. */
    private Reply subAccountsForSale(Request req) throws Reply.Fault {
        JSONObject game = store.games.get(req.need("gameId"));
        if (game == null) {
            throw new Reply.Fault(Reply.NOT_FOUND, "游戏不存在");
        }
        JSONArray items = new JSONArray();
        for (JSONObject sub : req.user.subAccounts) {
            if (sub.getString("gameId").equals(game.getString("gameId"))) {
                JSONObject item = new JSONObject(true);
                item.put("sonId", sub.getString("id"));
                item.put("sonNickname", sub.getString("nickname"));
                item.put("money", recharged(req.user, sub));
                item.put("status", sub.getString("status"));
                items.add(item);
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("gameId", game.getString("gameId"));
        out.put("gameIcon", game.getString("gameIcon"));
        out.put("gameName", game.getString("gameName"));
        out.put("itemList", items);
        return Reply.ok(out);
    }

    /** A user by the ID users see (outUserId); 501 when there is none. */
    private Reply findUser(Request req) throws Reply.Fault {
        String outUserId = req.need("outUserId");
        for (User user : store.users.values()) {
            if (outUserId.equals(user.outUserId)) {
                JSONObject out = new JSONObject(true);
                out.put("uid", user.uid);
                out.put("outUserId", user.outUserId);
                out.put("nickname", user.nickname);
                out.put("usericon", user.usericon);
                return Reply.ok(out);
            }
        }
        throw new Reply.Fault(501, "用户不存在");
    }

    /** The user's own goods of the request's goodsId; 512 when it is gone (deleted, or not the user's). */
    private JSONObject ownGoods(Request req) throws Reply.Fault {
        JSONObject goods = goods(req.need("goodsId"));
        if (goods == null || goods.getBooleanValue("deleted") || !req.user.uid.equals(goods.getString("sellerId"))) {
            throw new Reply.Fault(512, "商品已删除");
        }
        return goods;
    }

    /** A goods as its seller sees it: with its password and, once sold, its sale time. */
    private JSONObject sellerGoodsJson(JSONObject goods, User seller) {
        JSONObject out = goodsJson(goods, seller);
        out.put("password", goods.getString("password"));
        for (JSONObject order : store.orders) {
            if (order.getIntValue("orderStatus") == 1 && order.getString("goodsId").equals(goods.getString("goodsId"))) {
                out.put("payTime", order.getLongValue("payTime"));
            }
        }
        return out;
    }

    /**
     * A new goods (action 0) or an edit of one to review, refused or off sale (action 1, goodsId):
     * gameId and the seller's free sub-account sonId in it, gameService, goodsMoney (fen, at least
     * minSalePrice), title (6-20), goodsDesc (none or 10-200), password, an optional designated
     * buyerId, and the screenshots pic0..pic8 (3-9, all new ones). It goes to review.
     */
    private Reply publish(Request req) throws Reply.Fault {
        boolean edit = "1".equals(req.get("action"));
        JSONObject goods = edit ? ownGoods(req) : new JSONObject(true);
        int status = goods.getIntValue("status");
        if (edit && status != 0 && status != 2 && status != 4) {
            throw new Reply.Fault("商品当前状态不能修改");
        }
        JSONObject game = store.games.get(req.need("gameId"));
        JSONObject sub = subAccount(req.user, req.need("sonId"));
        if (game == null || sub == null || !sub.getString("gameId").equals(game.getString("gameId"))) {
            throw new Reply.Fault("请选择您在该游戏的小号");
        }
        if (!edit && sub.getIntValue("status") != 1) {
            throw new Reply.Fault("该小号暂不能出售");
        }
        int price = req.getInt("goodsMoney", 0);
        String title = req.need("title");
        String desc = req.get("goodsDesc");
        String buyerId = req.get("buyerId");
        int pics = 0;
        while (req.files.containsKey("pic" + pics)) {
            pics++;
        }
        if (price < trade().getIntValue("minSalePrice")) {
            throw new Reply.Fault("售价不能低于最低售价");
        } else if (title.length() < 6 || title.length() > 20) {
            throw new Reply.Fault("标题字数为6-20个");
        } else if (desc.length() > 200 || !desc.isEmpty() && desc.length() < 10) {
            throw new Reply.Fault("商品描述字数为10-200个");
        } else if (pics < 3 || pics > 9) {
            throw new Reply.Fault("游戏截图为3~9张");
        } else if (!buyerId.isEmpty() && (!store.users.containsKey(buyerId) || buyerId.equals(req.user.uid))) {
            throw new Reply.Fault("指定买家不存在");
        }
        long now = System.currentTimeMillis();
        if (!edit) {
            goods.put("goodsId", "gd" + store.randomDigits(10));
            goods.put("sellerId", req.user.uid);
            goods.put("createTime", now);
            store.goods.add(goods);
        }
        JSONArray shots = new JSONArray();
        for (int i = 0; i < pics; i++) {
            shots.add(store.keep(req.files.get("pic" + i)));
        }
        goods.put("gameId", game.getString("gameId"));
        goods.put("sonId", sub.getString("id"));
        goods.put("sonNickname", sub.getString("nickname"));
        goods.put("txService", req.need("gameService"));
        goods.put("goodsTitle", title);
        goods.put("goodsDesc", desc);
        goods.put("goodsPrice", price);
        goods.put("totalRechargeMoney", recharged(req.user, sub));
        goods.put("sonExistDays", sub.containsKey("createTime") ? (now - sub.getLongValue("createTime")) / Store.DAY : 0);
        goods.put("pics", shots);
        goods.put("password", req.get("password"));
        goods.put("buyerId", buyerId);
        goods.put("feedback", "");
        goods.put("status", 0);
        goods.put("updateTime", now);
        return Reply.ack("提交成功");
    }

    /** The user's goods, newest first: action 0 all, 1 not on sale, 2 on sale, 3 sold. */
    private Reply managedGoods(Request req) throws Reply.Fault {
        int action = req.getInt("action", 0);
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject goods : goodsOf(req.user.uid)) {
            int status = goods.getIntValue("status");
            if (action == 1 ? status != 3 && status < 5 : action == 2 ? status == 3 : action != 3 || status == 6) {
                rendered.add(0, sellerGoodsJson(goods, req.user));
            }
        }
        rendered.sort(Comparator.comparingLong((JSONObject g) -> g.getLongValue("updateTime")).reversed());
        return Reply.ok(Store.page(rendered, req, 10));
    }

    /** 取消出售 and 删除: the goods leaves the market and the seller's goods; its sub-account is free again. */
    private Reply deleteGoods(Request req) throws Reply.Fault {
        JSONObject goods = ownGoods(req);
        int status = goods.getIntValue("status");
        if (status == 1 || status == 5 || status == 6) {
            throw new Reply.Fault(status == 1 ? "商品审核中，不能删除" : status == 5 ? "商品交易中，不能删除" : "商品已卖出，不能删除");
        }
        goods.put("deleted", true);
        goods.put("status", 4);
        goods.put("updateTime", System.currentTimeMillis());
        return Reply.ack("删除成功");
    }

    /** The seller's orders, newest first: orderStatus 0 all, 1 awaiting payment, 2 sold. */
    private Reply sellerOrders(Request req) throws Reply.Fault {
        int status = req.getInt("orderStatus", 0);
        List<JSONObject> orders = ordersOf("seller", req.user.uid);
        List<JSONObject> rendered = new ArrayList<>();
        for (JSONObject order : orders) {
            if (status == 0 || order.getIntValue("orderStatus") == status - 1) {
                rendered.add(orderJson(order, req.user));
            }
        }
        JSONObject out = Store.page(rendered, req, 10);
        out.put("orderDuration", firstClosing(orders));
        return Reply.ok(out);
    }
}
