/*
 * Stand-in for the app's API server, which can't be had: configuration and analytics (area G).
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's version check, game update check, customer-service details, splash ad, home pop-up
 * and the analytics reports.
 */
final class ConfigArea {

    /** Report path -> the form field holding its JSON array. */
    private static final String[][] REPORTS = {
            {"errors", "errors"}, {"launch", "opens"}, {"stays", "activitys"}, {"events", "events"}};

    private final Store store;

    ConfigArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/app/platform/versioncheck", this::versionCheck);
        routes.open("/app/game/checkversion", this::gameUpdates);
        routes.open("/app/game/csinfo", req -> Reply.ok(store.seed.getJSONObject("service")));
        routes.open("/app/homeEyo/getAppAdvertisement", this::splashAd);
        routes.open("/app/welfareEyo/homePop", this::homePop);
        routes.login("/app/welfareEyo/receiveGifts", this::receiveGifts);
        for (String[] report : REPORTS) {
            routes.open("/app/rpt/" + report[0], req -> report(req, report[0], report[1]));
        }
        routes.open("/app/rpt/device", this::device);
    }

    /** The splash ad, running from today (timeMillis: its start time, which the app's daily show count follows). */
    private Reply splashAd(Request req) {
        JSONObject ad = (JSONObject) store.seed.getJSONObject("splashAd").clone();
        ad.put("timeMillis", System.currentTimeMillis());
        return Reply.ok(ad);
    }

    /** Succeeds only when a newer version than the caller's exists; otherwise answers 201. */
    private Reply versionCheck(Request req) throws Reply.Fault {
        int version = req.getInt("version", -1);
        if (version < 0) {
            throw new Reply.Fault("缺少参数 version");
        }
        JSONObject latest = store.seed.getJSONObject("version");
        if (version >= latest.getIntValue("versionCode")) {
            return Reply.error(201, "已是最新版本");
        }
        return Reply.ok(latest);
    }

    /** games = [{versionCode, packageName}] of installed games; answers the ones with a newer version. */
    private Reply gameUpdates(Request req) throws Reply.Fault {
        JSONArray installed = parseArray(req.get("games").isEmpty() ? "[]" : req.get("games"));
        JSONArray newer = new JSONArray();
        for (int i = 0; i < installed.size(); i++) {
            JSONObject app = installed.getJSONObject(i);
            for (JSONObject game : store.games.values()) {
                if (game.getString("gamePackage").equals(app.getString("packageName"))
                        && game.getIntValue("versionCode") > app.getIntValue("versionCode")) {
                    newer.add(store.gameJson(game, req.user));
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("games", newer);
        return Reply.ok(out);
    }

    /** status true means no pop-up: the user has already claimed the newcomer gifts. */
    private Reply homePop(Request req) {
        JSONObject out = new JSONObject(true);
        out.put("status", req.user != null && req.user.newcomerGifts);
        out.put("url", store.seed.getJSONObject("homePop").getString("url"));
        return Reply.ok(out);
    }

    /** The newcomer coupons, once per user with a bound phone; answers the coupons given. */
    private Reply receiveGifts(Request req) throws Reply.Fault {
        User user = req.user;
        if (user.phone == null || user.phone.isEmpty()) {
            throw new Reply.Fault("请先绑定手机");
        }
        if (user.newcomerGifts) {
            throw new Reply.Fault("新人礼包已领取");
        }
        JSONArray given = new JSONArray();
        for (JSONObject seeded : store.list("newcomerCoupons")) {
            given.add(store.giveCoupon(user, seeded));
        }
        user.newcomerGifts = true;
        JSONObject out = new JSONObject(true);
        out.put("itemTotal", given.size());
        out.put("itemList", given);
        return Reply.ok(out);
    }

    private Reply report(Request req, String path, String field) throws Reply.Fault {
        JSONArray rows = parseArray(req.need(field));
        String uuid = req.need("uuid");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("uuid", uuid);
            if (req.user != null) {
                row.put("uid", req.user.uid);
            }
            store.reports.computeIfAbsent(path, k -> new ArrayList<>()).add(row);
        }
        return Reply.ack("成功");
    }

    private Reply device(Request req) throws Reply.Fault {
        String uuid = req.need("uuid");
        JSONObject device = new JSONObject(new HashMap<String, Object>(req.params));
        device.remove("token");
        store.devices.put(uuid, device);
        return Reply.ack("成功");
    }

    private static JSONArray parseArray(String text) throws Reply.Fault {
        try {
            JSONArray array = JSON.parseArray(text);
            for (int i = 0; i < array.size(); i++) {
                array.getJSONObject(i);
            }
            return array;
        } catch (JSONException | ClassCastException e) {
            throw new Reply.Fault("参数格式错误");
        }
    }
}
