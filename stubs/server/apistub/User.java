/*
 * Stand-in for the app's API server, which can't be had: one account.
 */
package apistub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An account and what it holds. The password is the hash the app sends, kept as an opaque string;
 * seed accounts (authors and sellers) have none and cannot log in. Money is in fen.
 */
final class User {

    final String uid;
    final String outUserId;
    String uName;
    String phone = "";
    String pwd;
    String nickname;
    String usericon = "";
    String introduce = "";
    /** Real-name verification: empty until verified. */
    String realName = "";
    String idCard = "";

    int vMoney;
    int pMoney;
    int pointsValue;
    int totalRecharge;
    int drawsUsed;
    int expValue;
    /** The day (yyyyMMdd) of the last sign-in. */
    String signDay = "";
    boolean newcomerGifts;

    final Set<String> followedGames = new LinkedHashSet<>();
    final Set<String> followedUsers = new LinkedHashSet<>();
    final Set<String> collectedInforms = new LinkedHashSet<>();
    /** Claimed gift codes by giftId, in the order claimed. */
    final Map<String, String> giftCodes = new LinkedHashMap<>();
    /** Task progress: "key" for all time and "yyyyMMdd:key" for one day. */
    final Map<String, Integer> counters = new HashMap<>();
    /** Claimed task rewards: "taskId" for growth tasks and "yyyyMMdd:taskId" for daily ones. */
    final Set<String> claimedTasks = new HashSet<>();
    final Set<Integer> claimedVipRights = new HashSet<>();
    /** Coupons the user holds, as the app's CouponModel (isUsed, usedTime and limitTime tell their state). */
    final List<JSONObject> coupons = new ArrayList<>();
    /** Bill rows of every kind, newest first (Store.bill). */
    final List<JSONObject> bills = new ArrayList<>();
    /** Lucky-wheel prizes won: prizeName, winningTime; newest first. */
    final List<JSONObject> prizes = new ArrayList<>();
    /** Proxy currency (a game's own money, in fen) by gameId. */
    final Map<String, Integer> proxyMoney = new LinkedHashMap<>();
    /** The game SDK's sub-accounts (小号) in every game; see SdkArea. */
    final List<JSONObject> subAccounts = new ArrayList<>();
    /** When the account was made (seed accounts: their "daysAgo"). */
    long createTime = System.currentTimeMillis();
    /** Goods ids the user collected, and those the user viewed, oldest first. */
    final Set<String> collectedGoods = new LinkedHashSet<>();
    final Set<String> viewedGoods = new LinkedHashSet<>();
    /** Logged-in users who viewed this user's homepage, the latest last. */
    final Set<String> visitors = new LinkedHashSet<>();

    User(String uid, String outUserId) {
        this.uid = uid;
        this.outUserId = outUserId;
    }
}
