/*
 * Stand-in for the app's API server, which can't be had: the Mine tab's own pages (areas A, B
 * and F of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONObject;

/**
 * The daily sign-in (once a day, a bound phone required; it gives the seed's signReward).
 */
final class MineArea {

    private final Store store;

    MineArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.login("/app/taskEyo/userSign", this::sign);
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
}
