/*
 * Stand-in for the app's API server, which can't be had: the wallet and its payments (areas A
 * and I of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recharging the balance (零钱) and buying the VIP page's goods with WeChat or Alipay, the pay
 * status the app polls, exchanging points for platform currency (游币), the five bills and the
 * proxy currency (代币) list. Money and proxy currency are in fen.
 */
final class WalletArea {

    /** Each bill path and the kind of row it lists. */
    private static final String[][] BILLS = {{"getBalanceBill", "balance"}, {"getPlatformBill", "platform"},
            {"getPointsBill", "points"}, {"getProxyBill", "proxy"}, {"getGameBill", "game"}};

    private final Store store;

    WalletArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.login("/app/user/placeorder", this::recharge);
        routes.login("/app/welfareEyo/buyBalancePlatform", this::buyGoods);
        routes.login("/app/user/paystatus", this::payStatus);
        routes.login("/sdk/user/paystatus", this::payStatus); // the game SDK polls its orders the same way
        routes.login("/app/welfareEyo/exchangeBalancePlatform", this::exchange);
        for (String[] bill : BILLS) {
            routes.login("/app/transEyo/" + bill[0], req -> bills(req, bill[1]));
        }
        routes.login("/app/transEyo/getProxyCurrencyList", this::proxyCurrencies);
    }

    /** Type 1, the only one the app sends: txAmount fen into the balance once paid. */
    private Reply recharge(Request req) throws Reply.Fault {
        if (req.getInt("type", 0) != 1) {
            throw new Reply.Fault("不支持的充值类型");
        }
        User user = req.user;
        int amount = req.getInt("txAmount", 0);
        int payType = req.getInt("payType", 0);
        return Reply.ok(store.startPayment(user, amount, payType, "零钱充值", () -> {
            user.vMoney += amount;
            user.totalRecharge += amount;
            store.bill(user, "balance", amount, "零钱充值").put("txPayType", String.valueOf(payType));
        }));
    }

    /** A goods item of the VIP page: its platform currency once paid; its price counts as recharge. */
    private Reply buyGoods(Request req) throws Reply.Fault {
        JSONObject goods = null;
        for (JSONObject item : store.list("vipGoods")) {
            if (item.getString("vipGoodsId").equals(req.get("vipGoodsId"))) {
                goods = item;
            }
        }
        if (goods == null) {
            throw new Reply.Fault("商品不存在");
        }
        User user = req.user;
        int price = goods.getIntValue("price");
        int pMoney = goods.getIntValue("pMoney");
        String name = goods.getString("name");
        int payType = req.getInt("payType", 0);
        return Reply.ok(store.startPayment(user, price, payType, name, () -> {
            user.pMoney += pMoney;
            user.totalRecharge += price;
            store.bill(user, "platform", pMoney, "购买" + name).put("txPayType", String.valueOf(payType));
        }));
    }

    /** status 1 while unpaid, 2 once paid. */
    private Reply payStatus(Request req) throws Reply.Fault {
        Store.Payment payment = store.payments.get(req.need("tradeNo"));
        if (payment == null || !payment.uid.equals(req.user.uid)) {
            throw new Reply.Fault("订单不存在");
        }
        JSONObject out = new JSONObject();
        out.put("status", store.settle(payment) ? 2 : 1);
        return Reply.ok(out);
    }

    /** All whole steps of exchangePoints points become exchangePMoney platform currency each. */
    private Reply exchange(Request req) throws Reply.Fault {
        JSONObject wallet = store.seed.getJSONObject("wallet");
        int step = wallet.getIntValue("exchangePoints");
        User user = req.user;
        int steps = user.pointsValue / step;
        if (steps == 0) {
            throw new Reply.Fault("积分高于" + step + "才能兑换哦");
        }
        int pMoney = steps * wallet.getIntValue("exchangePMoney");
        user.pointsValue -= steps * step;
        user.pMoney += pMoney;
        store.bill(user, "points", -steps * step, "兑换游币");
        store.bill(user, "platform", pMoney, "积分兑换");
        return Reply.ack("兑换成功");
    }

    /** The user's rows of one kind, newest first; with a gameId, that game's only. */
    private Reply bills(Request req, String kind) throws Reply.Fault {
        String gameId = req.get("gameId");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : req.user.bills) {
            if (kind.equals(row.getString("kind")) && (gameId.isEmpty() || gameId.equals(row.getString("gameId")))) {
                rows.add(row);
            }
        }
        return Reply.ok(Store.page(rows, req, 20));
    }

    private Reply proxyCurrencies(Request req) throws Reply.Fault {
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String, Integer> money : req.user.proxyMoney.entrySet()) {
            JSONObject game = store.games.get(money.getKey());
            JSONObject item = new JSONObject(true);
            item.put("gameId", money.getKey());
            item.put("gameName", game.getString("gameName"));
            item.put("gameIcon", game.getString("gameIcon"));
            item.put("money", money.getValue());
            items.add(item);
        }
        return Reply.ok(Store.page(items, req, 20));
    }
}
