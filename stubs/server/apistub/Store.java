/*
 * Stand-in for the app's API server, which can't be had: the state it keeps in memory.
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state, in memory: the seed catalogue (content the app cannot create) and everything that
 * requests create (accounts, tokens, SMS codes, reports, comments, likes, goods, orders). The
 * server runs one request at a time against it. Also renders games, which every area shows.
 */
final class Store {

    static final long DAY = 24L * 60 * 60 * 1000;
    /** Seed-only keys of a game, turned into the model's fields by gameJson. */
    private static final Set<String> GAME_SEED_KEYS = new HashSet<>(Arrays.asList(
            "tags", "topTags", "screenshots", "daysAgo", "downloads", "plays"));
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    private static final class Session {
        final String uid;
        final long issued;

        Session(String uid, long issued) {
            this.uid = uid;
            this.issued = issued;
        }
    }

    private static final class Code {
        final String code;
        final long sent;

        Code(String code, long sent) {
            this.code = code;
            this.sent = sent;
        }
    }

    final SecureRandom random = new SecureRandom();
    final JSONObject seed;
    final Map<String, JSONObject> games = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    long tokenTtl = 30 * DAY;
    long codeTtl = 10 * 60 * 1000L;
    private int userSeq;

    /** Rows of each analytics report path, and the last device report per uuid. */
    final Map<String, List<JSONObject>> reports = new HashMap<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    /** Game comments: commentId, gameId, userId, content, imgList, publishTime, likes, replies. */
    final List<JSONObject> comments = new ArrayList<>();
    /** userId -> the users who worshipped them. */
    final Map<String, Set<String>> worships = new HashMap<>();
    /** Video posts (seeded) and what users do with them. */
    final List<JSONObject> posts = new ArrayList<>();
    final Map<String, Set<String>> postLikes = new HashMap<>();
    final List<JSONObject> postComments = new ArrayList<>();
    /** Goods for sale (seeded and published), their likes, and orders. */
    final List<JSONObject> goods = new ArrayList<>();
    final Map<String, Set<String>> goodsLikes = new HashMap<>();
    final List<JSONObject> orders = new ArrayList<>();
    /** gameId -> how many searches found the game (the hot search list). */
    final Map<String, Integer> searchHits = new HashMap<>();
    /** Uploaded files by id, served at /files/up/id. */
    final Map<String, Request.Upload> uploads = new HashMap<>();
    /** Payments started with WeChat or Alipay, by tradeNo. */
    final Map<String, Payment> payments = new LinkedHashMap<>();
    /** The lucky wheel's wins of all users, newest first. */
    final List<JSONObject> lotteryWins = new ArrayList<>();
    /** http://127.0.0.1:port, for links into the server itself. */
    final String baseUrl;
    /** Articles (seeded): informId, gameId, userId, kind, informTypeId, title, content…, with their likes. */
    final List<JSONObject> informs = new ArrayList<>();
    /** Gift packs (seeded), each with its pool of codes not yet claimed. */
    final List<JSONObject> gifts = new ArrayList<>();

    Store(String seedText, String baseUrl) {
        long now = System.currentTimeMillis();
        this.baseUrl = baseUrl;
        seed = JSON.parseObject(seedText.replace("{base}", baseUrl), Feature.OrderedField);
        for (JSONObject game : list("games")) {
            long time = now - (long) (game.getDoubleValue("daysAgo") * DAY);
            game.put("uploadingTime", time);
            game.put("updateTime", time);
            games.put(game.getString("gameId"), game);
        }
        for (JSONObject seeded : list("users")) {
            User user = new User(seeded.getString("uid"), seeded.getString("outUserId"));
            user.nickname = seeded.getString("nickname");
            user.usericon = seeded.getString("usericon");
            user.introduce = seeded.getString("introduce");
            user.createTime = now - (long) (seeded.getDoubleValue("daysAgo") * DAY);
            users.put(user.uid, user);
        }
        for (JSONObject post : list("posts")) {
            post.put("publishTime", now - (long) (post.getDoubleValue("daysAgo") * DAY));
            post.remove("daysAgo");
            posts.add(post);
        }
        for (JSONObject item : list("goods")) {
            long time = now - (long) (item.getDoubleValue("daysAgo") * DAY);
            item.remove("daysAgo");
            item.put("createTime", time);
            item.put("updateTime", time);
            item.put("onSaleTime", time);
            goods.add(item);
        }
        for (JSONObject seeded : list("orders")) {
            long time = now - (long) (seeded.getDoubleValue("daysAgo") * DAY);
            for (JSONObject item : goods) {
                if (item.getString("goodsId").equals(seeded.getString("goodsId"))) {
                    JSONObject order = newOrder(item, seeded.getString("buyerId"), time);
                    order.put("orderId", seeded.getString("orderId"));
                    order.put("orderStatus", 1);
                    order.put("payTime", time);
                }
            }
        }
        for (JSONObject inform : list("informs")) {
            inform.put("publishDate", now - (long) (inform.getDoubleValue("daysAgo") * DAY));
            inform.remove("daysAgo");
            informs.add(inform);
        }
        for (JSONObject gift : list("gifts")) {
            gift.put("expireData", now + (long) (gift.getDoubleValue("expireDays") * DAY));
            gift.remove("expireDays");
            gifts.add(gift);
        }
    }

    /** The article of this id, or null. */
    JSONObject inform(String informId) {
        for (JSONObject inform : informs) {
            if (informId.equals(inform.getString("informId"))) {
                return inform;
            }
        }
        return null;
    }

    /** Keeps an uploaded file and returns the address it is served at. */
    String keep(Request.Upload upload) {
        String name = upload.filename == null ? "" : upload.filename;
        int dot = name.lastIndexOf('.');
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + (dot < 0 ? "" : name.substring(dot));
        uploads.put(id, upload);
        return baseUrl + "/files/up/" + id;
    }

    /** A seed array as a list of objects; empty when the seed has none. */
    List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = seed.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                out.add(array.getJSONObject(i));
            }
        }
        return out;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    String randomDigits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(random.nextInt(10));
        }
        return out.toString();
    }

    /**
     * A new unpaid order of the goods for the buyer, placed at time and closing after the seeded
     * trade's orderMinutes (TradeArea tells the fields).
     */
    JSONObject newOrder(JSONObject goods, String buyerId, long time) {
        JSONObject order = new JSONObject(true);
        order.put("orderId", "od" + randomDigits(12));
        order.put("orderNumber", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time)) + randomDigits(6));
        order.put("goodsId", goods.getString("goodsId"));
        order.put("buyerId", buyerId);
        order.put("sellerId", goods.getString("sellerId"));
        order.put("goodsPrice", goods.getIntValue("goodsPrice"));
        order.put("orderStatus", 0);
        order.put("orderTime", time);
        order.put("orderOffTime", time + seed.getJSONObject("trade").getIntValue("orderMinutes") * 60 * 1000L);
        order.put("payTime", 0);
        orders.add(order);
        return order;
    }

    // ---------- accounts, tokens and SMS codes ----------

    /** The account whose user name or phone is the given text, or null. */
    User findAccount(String account) {
        if (account.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (account.equals(user.uName) || account.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    /** The account (user name or phone) whose password is pwd, the hash the app sends; else a refusal. */
    User checkLogin(String account, String pwd) throws Reply.Fault {
        User user = findAccount(account);
        if (user == null || user.pwd == null) {
            throw new Reply.Fault("账号不存在");
        }
        if (!user.pwd.equals(pwd)) {
            throw new Reply.Fault("密码错误");
        }
        return user;
    }

    User newUser(String uName, String phone, String pwd) {
        userSeq++;
        User user = new User(String.valueOf(100000 + userSeq), String.valueOf(20180000 + userSeq));
        user.uName = uName;
        user.phone = phone;
        user.pwd = pwd;
        user.nickname = "玩家" + user.outUserId;
        users.put(user.uid, user);
        return user;
    }

    String issueToken(User user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, new Session(user.uid, System.currentTimeMillis()));
        return token;
    }

    /** The user a live token belongs to, or null for no, unknown or expired tokens. */
    User userForToken(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || System.currentTimeMillis() - session.issued > tokenTtl) {
            return null;
        }
        return users.get(session.uid);
    }

    boolean tokenExpired(String token) {
        return token != null && sessions.containsKey(token) && userForToken(token) == null;
    }

    String sendCode(String phone, String type) {
        String code = randomDigits(6);
        codes.put(phone + "/" + type, new Code(code, System.currentTimeMillis()));
        return code;
    }

    /** The last unexpired code sent to phone for type, or null. */
    String lastCode(String phone, String type) {
        Code code = codes.get(phone + "/" + type);
        return code == null || System.currentTimeMillis() - code.sent > codeTtl ? null : code.code;
    }

    /** Checks a code and uses it up when it matches. */
    boolean takeCode(String phone, String type, String code) {
        if (code.equals(lastCode(phone, type))) {
            codes.remove(phone + "/" + type);
            return true;
        }
        return false;
    }

    // ---------- levels, wallet and task progress ----------

    int expLevel(User user) {
        int level = 0;
        for (JSONObject rule : list("levels")) {
            if (user.expValue >= rule.getIntValue("expValue")) {
                level = rule.getIntValue("expLevel");
            }
        }
        return level;
    }

    /** The VIP level reached by total recharge; vipLevels holds the thresholds of levels 1, 2… */
    int vipLevel(User user) {
        JSONArray thresholds = seed.getJSONArray("vipLevels");
        int level = 0;
        for (int i = 0; i < thresholds.size(); i++) {
            if (user.totalRecharge >= thresholds.getIntValue(i)) {
                level = i + 1;
            }
        }
        return level;
    }

    int luckDrawBase() {
        return seed.getJSONObject("wallet").getIntValue("luckDrawBase");
    }

    int luckDrawTimes(User user) {
        return Math.max(0, user.totalRecharge / luckDrawBase() - user.drawsUsed);
    }

    /** Records one more of the action key for the user, for all time and for today. */
    void count(User user, String key) {
        user.counters.merge(key, 1, Integer::sum);
        user.counters.merge(today() + ":" + key, 1, Integer::sum);
    }

    /** How often the user did key (today only when daily); "bindPhone" is 1 once a phone is bound. */
    int counter(User user, String key, boolean daily) {
        if ("bindPhone".equals(key)) {
            return user.phone == null || user.phone.isEmpty() ? 0 : 1;
        }
        return user.counters.getOrDefault(daily ? today() + ":" + key : key, 0);
    }

    /** A seeded task's claim key: its id, per day in a daily group. */
    static String taskClaimKey(JSONObject group, JSONObject task) {
        return group.getBooleanValue("daily") ? today() + ":" + task.getString("taskId") : task.getString("taskId");
    }

    /** How much of a seeded task the user has done, at most its taskNumber. */
    int taskDone(User user, JSONObject group, JSONObject task) {
        return Math.min(task.getIntValue("taskNumber"), counter(user, task.getString("counter"), group.getBooleanValue("daily")));
    }

    /** 0 to do, 1 done with the reward waiting, 2 reward claimed. */
    int taskStatus(User user, JSONObject group, JSONObject task) {
        return user.claimedTasks.contains(taskClaimKey(group, task)) ? 2
                : taskDone(user, group, task) >= task.getIntValue("taskNumber") ? 1 : 0;
    }

    /**
     * Gives the user a coupon made from a seeded one (the CouponModel's fields, validDays instead
     * of the times); answers the coupon given.
     */
    JSONObject giveCoupon(User user, JSONObject seeded) {
        long now = System.currentTimeMillis();
        JSONObject coupon = new JSONObject(true);
        coupon.putAll(seeded);
        coupon.remove("validDays");
        coupon.put("couponRecordId", user.uid + "-" + seeded.getString("couponId") + "-" + (user.coupons.size() + 1));
        coupon.put("startTime", now);
        coupon.put("limitTime", now + seeded.getIntValue("validDays") * DAY);
        coupon.put("usedTime", 0);
        coupon.put("isReceive", true);
        coupon.put("isUsed", false);
        user.coupons.add(coupon);
        return coupon;
    }

    // ---------- games ----------

    /** The games the user has played: those the SDK gave the user sub-accounts in, first played first. */
    List<String> playedGames(User user) {
        Set<String> gameIds = new LinkedHashSet<>();
        for (JSONObject sub : user.subAccounts) {
            gameIds.add(sub.getString("gameId"));
        }
        return new ArrayList<>(gameIds);
    }

    /** Games already released (a preview game's time lies ahead), newest first. */
    List<JSONObject> released() {
        long now = System.currentTimeMillis();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject game : games.values()) {
            if (game.getLongValue("uploadingTime") <= now) {
                out.add(game);
            }
        }
        out.sort(Comparator.comparingLong((JSONObject g) -> g.getLongValue("uploadingTime")).reversed());
        return out;
    }

    /** A game's discount in 折 ("3.8折" is 3.8), 0 for none. */
    static double discount(JSONObject game) {
        Matcher m = LEADING_NUMBER.matcher(game.getString("gameDiscount") == null ? "" : game.getString("gameDiscount"));
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** Ranking 0 by downloads, 1 by play, 2 discounted games by lowest discount. */
    List<JSONObject> ranking(int action) {
        List<JSONObject> list = released();
        if (action == 2) {
            list.removeIf(g -> discount(g) <= 0);
            list.sort(Comparator.comparingDouble(Store::discount));
        } else {
            String key = action == 0 ? "downloads" : "plays";
            list.sort(Comparator.comparingInt((JSONObject g) -> g.getIntValue(key)).reversed());
        }
        return list;
    }

    private int rankOf(int action, String gameId) {
        List<JSONObject> list = ranking(action);
        for (int i = 0; i < list.size(); i++) {
            if (gameId.equals(list.get(i).getString("gameId"))) {
                return i + 1;
            }
        }
        return 0;
    }

    JSONArray tagsOf(JSONObject game) {
        JSONArray out = new JSONArray();
        JSONArray ids = game.getJSONArray("tags");
        for (JSONObject tag : list("tags")) {
            if (ids != null && ids.contains(tag.getString("tagId"))) {
                out.add(tag);
            }
        }
        return out;
    }

    /** The address a share of an item carries (type 0 an article, 1 goods, 2 a game, 3 a post); the app opens its path /share. */
    String shareUrl(int type, String mainId) {
        return baseUrl + "/share?type=" + type + "&mainId=" + mainId;
    }

    /** The game as the app's GameInfo, or null for an unknown id. */
    JSONObject gameJson(String gameId, User viewer) {
        JSONObject game = games.get(gameId);
        return game == null ? null : gameJson(game, viewer);
    }

    JSONObject gameJson(JSONObject game, User viewer) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> field : game.entrySet()) {
            if (!GAME_SEED_KEYS.contains(field.getKey())) {
                out.put(field.getKey(), field.getValue());
            }
        }
        String id = game.getString("gameId");
        out.put("gameTag", JSON.toJSONString(tagsOf(game)));
        out.put("topTag", JSON.toJSONString(game.containsKey("topTags") ? game.getJSONArray("topTags") : new JSONArray()));
        out.put("screenshot", JSON.toJSONString(game.containsKey("screenshots") ? game.getJSONArray("screenshots") : new JSONArray()));
        out.put("gameStatus", 1);
        out.put("downloadRank", rankOf(0, id));
        out.put("playRank", rankOf(1, id));
        out.put("discountRank", rankOf(2, id));
        int commentCount = 0;
        for (JSONObject comment : comments) {
            if (id.equals(comment.getString("gameId"))) {
                commentCount++;
            }
        }
        out.put("commentAmount", commentCount);
        int onSale = 0;
        for (JSONObject item : goods) {
            if (id.equals(item.getString("gameId")) && item.getIntValue("status") == 3) {
                onSale++;
            }
        }
        out.put("onsaleNum", onSale);
        out.put("transactionAmount", onSale);
        out.put("followState", viewer != null && viewer.followedGames.contains(id));
        out.put("shareUrl", shareUrl(2, id));
        return out;
    }

    JSONArray gamesJson(List<?> gameIds, User viewer) {
        JSONArray out = new JSONArray();
        for (Object id : gameIds) {
            JSONObject game = id instanceof JSONObject ? gameJson((JSONObject) id, viewer) : gameJson(String.valueOf(id), viewer);
            if (game != null) {
                out.add(game);
            }
        }
        return out;
    }

    // ---------- paging ----------

    /**
     * One page of items as {pageCurrent, pageTotal, itemTotal, pageNext, itemList}, from the
     * request's pageSize and 1-based pageNumber; without a pageSize, defaultSize (0 = all).
     */
    static JSONObject page(List<?> items, Request req, int defaultSize) throws Reply.Fault {
        int size = req.getInt("pageSize", defaultSize);
        int number = Math.max(1, req.getInt("pageNumber", 1));
        int total = items.size();
        if (size <= 0) {
            size = Math.max(1, total);
        }
        int pages = (total + size - 1) / size;
        int from = Math.min(total, (number - 1) * size);
        JSONObject out = new JSONObject(true);
        out.put("pageCurrent", number);
        out.put("pageTotal", pages);
        out.put("itemTotal", total);
        out.put("pageNext", number < pages);
        out.put("itemList", new JSONArray(new ArrayList<Object>(items.subList(from, Math.min(total, from + size)))));
        return out;
    }

    // ---------- wallet: bills and payments ----------

    /**
     * Writes a row of the user's bill of this kind ("balance", "platform", "points", "proxy" or
     * "game"); amount is signed. Returns the row for the kind's own fields.
     */
    JSONObject bill(User user, String kind, int amount, String itemName) {
        JSONObject row = new JSONObject(true);
        row.put("kind", kind);
        row.put("txNumber", "T" + System.currentTimeMillis() + randomDigits(4));
        row.put("itemName", itemName);
        row.put("txAmount", amount);
        row.put("txTypes", "1");
        row.put("time", System.currentTimeMillis());
        user.bills.add(0, row);
        return row;
    }

    /**
     * A payment the app started with WeChat (payType 1) or Alipay (2). The server learns that it
     * is paid from the provider, whom only a test plays here (it sets paid); the stand-in itself
     * never does. The effect, what the purchase gives, is applied once, when the server first
     * sees the payment paid.
     */
    static final class Payment {
        final String tradeNo;
        final String uid;
        final int amount;
        final int payType;
        final Runnable effect;
        boolean paid;
        boolean settled;

        Payment(String tradeNo, String uid, int amount, int payType, Runnable effect) {
            this.tradeNo = tradeNo;
            this.uid = uid;
            this.amount = amount;
            this.payType = payType;
            this.effect = effect;
        }
    }

    /** Starts a payment of amount fen and answers the order the app hands to WeChat or Alipay. */
    JSONObject startPayment(User user, int amount, int payType, String subject, Runnable effect) throws Reply.Fault {
        if (payType != 1 && payType != 2) {
            throw new Reply.Fault("不支持的支付方式");
        }
        if (amount <= 0) {
            throw new Reply.Fault("金额不正确");
        }
        Payment payment = new Payment("P" + System.currentTimeMillis() + randomDigits(6), user.uid, amount, payType, effect);
        payments.put(payment.tradeNo, payment);
        JSONObject order = new JSONObject(true);
        order.put("tradeNo", payment.tradeNo);
        if (payType == 1) {
            // WeChat's H5 pay: the page at mwwebUrl leads on to the WeChat app.
            order.put("tradeType", "wxh5");
            order.put("mwwebUrl", baseUrl + "/files/wxpay/" + payment.tradeNo);
            order.put("referer", baseUrl);
        } else {
            order.put("responseBody", "out_trade_no=" + payment.tradeNo + "&total_amount="
                    + String.format("%.2f", amount / 100.0) + "&subject=" + subject);
        }
        return order;
    }

    /**
     * What the server does on the provider's notice that the payment is paid: applies its effect,
     * once. Answers whether the payment is settled.
     */
    boolean settle(Payment payment) {
        if (payment.paid && !payment.settled) {
            payment.settled = true;
            payment.effect.run();
        }
        return payment.settled;
    }
}
