/*
 * Stand-in for the app's API server, which can't be had: task rewards, the lucky wheel, VIP
 * rights and coupons (area F of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Claiming a finished task's points and experience; the lucky wheel (a draw per luckDrawBase fen
 * recharged; prize type 1 a coupon, 2 points, 3 platform currency); the VIP page's rights, one
 * claim per level reached; the user's coupons by state (0 unused, 1 used, 2 expired).
 */
final class WelfareArea {

    private final Store store;

    WelfareArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.login("/app/taskEyo/receivePoints", this::claimTask);
        routes.login("/app/points/getLotteryItem", this::wheel);
        routes.login("/app/points/startLottery", this::spin);
        routes.login("/app/points/getUserPrizeList", req -> Reply.ok(Store.page(req.user.prizes, req, 20)));
        routes.login("/app/welfareEyo/vipRights", req -> Reply.ok(vipRights(req.user)));
        routes.login("/app/welfareEyo/receiveVipRights", this::claimVipRight);
        routes.login("/app/user3rd/getUserCoupons", this::coupons);
    }

    private Reply claimTask(Request req) throws Reply.Fault {
        String taskId = req.need("taskId");
        User user = req.user;
        for (JSONObject group : store.list("tasks")) {
            JSONArray items = group.getJSONArray("items");
            for (int i = 0; i < items.size(); i++) {
                JSONObject task = items.getJSONObject(i);
                if (!taskId.equals(task.getString("taskId"))) {
                    continue;
                }
                int status = store.taskStatus(user, group, task);
                if (status == 0) {
                    throw new Reply.Fault("任务还没有完成哦");
                }
                if (status == 2) {
                    throw new Reply.Fault("您已领取过奖励哦");
                }
                user.claimedTasks.add(Store.taskClaimKey(group, task));
                user.expValue += task.getIntValue("expValue");
                user.pointsValue += task.getIntValue("pointsValue");
                store.bill(user, "points", task.getIntValue("pointsValue"), task.getString("taskName"));
                return Reply.ack("领取成功");
            }
        }
        throw new Reply.Fault("任务不存在");
    }

    private JSONObject lottery() {
        return store.seed.getJSONObject("lottery");
    }

    /** The wheel's picture and the latest wins of all users. */
    private Reply wheel(Request req) {
        JSONObject out = new JSONObject(true);
        out.put("plateImgUrl", lottery().getString("plateImgUrl"));
        out.put("lotteryRecordList", new ArrayList<>(store.lotteryWins.subList(0, Math.min(20, store.lotteryWins.size()))));
        return Reply.ok(out);
    }

    /** Spends a draw on a prize picked by weight; lotteryResult is the prize's sector of the wheel. */
    private Reply spin(Request req) throws Reply.Fault {
        User user = req.user;
        if (store.luckDrawTimes(user) <= 0) {
            throw new Reply.Fault("抽奖次数用完了哦");
        }
        List<JSONObject> prizes = store.list("lotteryPrizes");
        int total = 0;
        for (JSONObject prize : prizes) {
            total += prize.getIntValue("weight");
        }
        int pick = store.random.nextInt(total);
        JSONObject prize = prizes.get(0);
        for (JSONObject candidate : prizes) {
            prize = candidate;
            pick -= candidate.getIntValue("weight");
            if (pick < 0) {
                break;
            }
        }
        user.drawsUsed++;
        int type = prize.getIntValue("type");
        int value = prize.getIntValue("value");
        String name = prize.getString("name");
        if (type == 1) {
            store.giveCoupon(user, prize.getJSONObject("coupon"));
        } else if (type == 2) {
            user.pointsValue += value;
            store.bill(user, "points", value, "幸运大转盘");
        } else {
            user.pMoney += value;
            store.bill(user, "platform", value, "幸运大转盘");
        }
        JSONObject won = new JSONObject(true);
        won.put("prizeName", name);
        won.put("winningTime", System.currentTimeMillis());
        user.prizes.add(0, won);
        JSONObject record = new JSONObject(true);
        record.put("prizeName", name);
        record.put("userNickname", user.nickname);
        record.put("userIcon", user.usericon);
        store.lotteryWins.add(0, record);
        JSONObject out = new JSONObject(true);
        out.put("lotteryResultType", type);
        out.put("lotteryResult", prize.getIntValue("sector"));
        out.put("prizeValue", value);
        return Reply.ok(out);
    }

    /**
     * What the VIP page shows: the user's level and recharge, each level's right (status 0 not
     * reached, 1 to claim, 2 claimed) and the goods on sale.
     */
    private JSONObject vipRights(User user) {
        int level = store.vipLevel(user);
        JSONArray thresholds = store.seed.getJSONArray("vipLevels");
        JSONArray rights = new JSONArray();
        for (JSONObject seeded : store.list("vipRights")) {
            int rightLevel = seeded.getIntValue("vipLevel");
            JSONObject right = new JSONObject(true);
            right.putAll(seeded);
            right.put("totalRecharge", thresholds.getIntValue(rightLevel - 1));
            right.put("status", user.claimedVipRights.contains(rightLevel) ? 2 : rightLevel <= level ? 1 : 0);
            rights.add(right);
        }
        JSONObject out = new JSONObject(true);
        out.put("vipLevel", level);
        out.put("totalRecharge", user.totalRecharge);
        out.put("rights", rights);
        out.put("goods", store.list("vipGoods"));
        return out;
    }

    /** rightsLevel: a level reached and not yet claimed; gives that level's platform currency. */
    private Reply claimVipRight(Request req) throws Reply.Fault {
        int level = req.getInt("rightsLevel", 0);
        User user = req.user;
        for (JSONObject right : store.list("vipRights")) {
            if (right.getIntValue("vipLevel") != level) {
                continue;
            }
            if (level > store.vipLevel(user)) {
                throw new Reply.Fault("VIP等级不足");
            }
            if (!user.claimedVipRights.add(level)) {
                throw new Reply.Fault("该权益已领取");
            }
            user.pMoney += right.getIntValue("pMoney");
            store.bill(user, "platform", right.getIntValue("pMoney"), "VIP" + level + "福利");
            return Reply.ok(vipRights(user));
        }
        throw new Reply.Fault("权益不存在");
    }

    private static int couponState(JSONObject coupon, long now) {
        return coupon.getBooleanValue("isUsed") ? 1 : coupon.getLongValue("limitTime") < now ? 2 : 0;
    }

    /** One page of the coupons in state couponUsedType, with the count of each state. */
    private Reply coupons(Request req) throws Reply.Fault {
        int wanted = req.getInt("couponUsedType", 0);
        long now = System.currentTimeMillis();
        int[] counts = new int[3];
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject coupon : req.user.coupons) {
            int state = couponState(coupon, now);
            counts[state]++;
            if (state == wanted) {
                shown.add(coupon);
            }
        }
        JSONObject out = Store.page(shown, req, 20);
        out.put("noUseAmount", counts[0]);
        out.put("usedAmount", counts[1]);
        out.put("pastAmount", counts[2]);
        return Reply.ok(out);
    }
}
