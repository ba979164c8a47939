/*
 * Stand-in for the app's API server, which can't be had: accounts (area A of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

/**
 * SMS codes, registration by phone or user name, login by user name or phone, passwords,
 * binding a phone or user name, real-name verification, and the Mine tab's level, wallet,
 * welfare tips and task list. SMS types: 1 register, 2 forgotten password, 5 bind and 6 unbind
 * a phone, 7 check the own phone.
 */
final class UserArea {

    private static final Pattern PHONE = Pattern.compile("^1[2-9]\\d{9}$");
    private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{5,15}$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dX]$");

    private final Store store;

    UserArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/app/verificationEyo/verifycode", this::sendCode);
        routes.open("/app/user/regist", this::registerPhone);
        routes.open("/app/user3rd/registaccount", this::registerAccount);
        routes.open("/app/loginEyo/login", this::login);
        routes.open("/app/verificationEyo/commonCheckSMSCode", this::checkCode);
        routes.open("/app/user/pwdupdate", this::changePassword);
        routes.login("/app/user3rd/bindubind", this::bind);
        routes.login("/app/user/userAuthentication", this::authenticate);
        routes.login("/app/user/getUserAuthenticationInfo", this::authenticationInfo);
        routes.login("/app/userinfoEyo/getUserLevel", this::level);
        routes.login("/app/transEyo/myPurse", this::purse);
        routes.login("/app/welfareEyo/getWelfareTip", this::welfareTip);
        routes.login("/app/taskEyo/getTaskList", this::taskList);
    }

    /** The account as the app's UserInfo, carrying the login token. */
    JSONObject userInfo(User user, String token) {
        JSONObject out = new JSONObject(true);
        out.put("uid", user.uid);
        out.put("outUserId", user.outUserId);
        out.put("uName", user.uName);
        out.put("phone", user.phone);
        out.put("nickname", user.nickname);
        out.put("usericon", user.usericon);
        out.put("introduce", user.introduce);
        out.put("token", token);
        out.put("isAuth", !user.realName.isEmpty());
        out.put("certification", false);
        out.put("vMoney", user.vMoney);
        out.put("pMoney", user.pMoney);
        out.put("pointsValue", user.pointsValue);
        out.put("totalRecharge", user.totalRecharge);
        out.put("luckDrawTimes", store.luckDrawTimes(user));
        out.put("vipLevel", store.vipLevel(user));
        out.put("expValue", user.expValue);
        out.put("expLevel", store.expLevel(user));
        return out;
    }

    private Reply sendCode(Request req) throws Reply.Fault {
        String phone = req.need("phone");
        String type = req.need("type");
        if (!PHONE.matcher(phone).matches()) {
            throw new Reply.Fault("手机号格式不正确");
        }
        boolean registered = store.findAccount(phone) != null;
        if (("1".equals(type) || "5".equals(type)) && registered) {
            throw new Reply.Fault("该手机号已注册");
        }
        if ("2".equals(type) && !registered) {
            throw new Reply.Fault("该手机号未注册");
        }
        if (("6".equals(type) || "7".equals(type)) && (req.user == null || !phone.equals(req.user.phone))) {
            throw new Reply.Fault("该手机号不是当前绑定的手机号");
        }
        store.sendCode(phone, type);
        return Reply.ack("验证码已发送");
    }

    private Reply registerPhone(Request req) throws Reply.Fault {
        String phone = req.need("uName");
        String pwd = req.need("pwd");
        String code = req.need("sCode");
        if (!PHONE.matcher(phone).matches()) {
            throw new Reply.Fault("手机号格式不正确");
        }
        if (store.findAccount(phone) != null) {
            throw new Reply.Fault("该手机号已注册");
        }
        if (!store.takeCode(phone, "1", code)) {
            throw new Reply.Fault("验证码错误或已过期");
        }
        return registered(store.newUser("", phone, pwd));
    }

    private Reply registerAccount(Request req) throws Reply.Fault {
        String name = req.need("uName");
        String pwd = req.need("pwd");
        if (!USER_NAME.matcher(name).matches()) {
            throw new Reply.Fault("用户名须以字母开头，6-16位字母、数字或下划线");
        }
        if (store.findAccount(name) != null) {
            throw new Reply.Fault("该用户名已存在");
        }
        return registered(store.newUser(name, "", pwd));
    }

    private Reply registered(User user) {
        String token = store.issueToken(user);
        return Reply.ok(userInfo(user, token)).withToken(token);
    }

    private Reply login(Request req) throws Reply.Fault {
        User user = store.checkLogin(req.need("uName"), req.get("pwd"));
        String token = store.issueToken(user);
        return Reply.ok(userInfo(user, token)).withToken(token);
    }

    private Reply checkCode(Request req) throws Reply.Fault {
        if (!store.takeCode(req.need("phone"), req.need("type"), req.need("code"))) {
            throw new Reply.Fault("验证码错误或已过期");
        }
        return Reply.ack("验证成功");
    }

    /** A new password, by the account's password (oldPwd) or by an SMS code sent to its phone (sCode). */
    private Reply changePassword(Request req) throws Reply.Fault {
        String account = req.need("uName");
        String newPwd = req.need("newPwd");
        User user = store.findAccount(account);
        if (user == null || user.pwd == null) {
            throw new Reply.Fault("账号不存在");
        }
        String code = req.get("sCode");
        if (!code.isEmpty()) {
            if (!account.equals(user.phone) || !store.takeCode(account, "2", code)) {
                throw new Reply.Fault("验证码错误或已过期");
            }
        } else if (!user.pwd.equals(req.get("oldPwd"))) {
            throw new Reply.Fault("原密码错误");
        }
        user.pwd = newPwd;
        return Reply.ack("修改成功");
    }

    /** Type 11 binds a user name (once), 21 binds a phone, 22 unbinds it (a user name must stay). */
    private Reply bind(Request req) throws Reply.Fault {
        User user = req.user;
        String account = req.need("uName");
        String type = req.need("type");
        if ("11".equals(type)) {
            if (!empty(user.uName)) {
                throw new Reply.Fault("用户名已绑定，不能修改");
            }
            if (!USER_NAME.matcher(account).matches()) {
                throw new Reply.Fault("用户名须以字母开头，6-16位字母、数字或下划线");
            }
            if (store.findAccount(account) != null) {
                throw new Reply.Fault("该用户名已存在");
            }
            user.uName = account;
        } else if ("21".equals(type)) {
            if (!empty(user.phone)) {
                throw new Reply.Fault("已绑定手机号");
            }
            if (store.findAccount(account) != null) {
                throw new Reply.Fault("该手机号已注册");
            }
            if (!store.takeCode(account, "5", req.get("sCode"))) {
                throw new Reply.Fault("验证码错误或已过期");
            }
            user.phone = account;
        } else if ("22".equals(type)) {
            if (!account.equals(user.phone)) {
                throw new Reply.Fault("该手机号不是当前绑定的手机号");
            }
            if (empty(user.uName)) {
                throw new Reply.Fault("需要绑定用户名后，才能解绑手机哦！");
            }
            if (!store.takeCode(account, "6", req.get("sCode"))) {
                throw new Reply.Fault("验证码错误或已过期");
            }
            user.phone = "";
        } else {
            throw new Reply.Fault("绑定类型错误");
        }
        return Reply.ack("成功");
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private Reply authenticate(Request req) throws Reply.Fault {
        String name = req.need("realName");
        String idCard = req.need("idCard").toUpperCase();
        if (!req.user.realName.isEmpty()) {
            throw new Reply.Fault("已完成实名认证");
        }
        if (!ID_CARD.matcher(idCard).matches()) {
            throw new Reply.Fault("身份证号格式不正确");
        }
        req.user.realName = name;
        req.user.idCard = idCard;
        return Reply.ack("认证成功");
    }

    private Reply authenticationInfo(Request req) throws Reply.Fault {
        if (req.user.realName.isEmpty()) {
            throw new Reply.Fault("尚未实名认证");
        }
        JSONObject out = new JSONObject(true);
        out.put("realName", req.user.realName);
        out.put("idCard", req.user.idCard);
        return Reply.ok(out);
    }

    private Reply level(Request req) {
        JSONObject out = new JSONObject(true);
        out.put("vipLevel", store.vipLevel(req.user));
        out.put("expLevel", store.expLevel(req.user));
        out.put("expValue", req.user.expValue);
        out.put("userRuleList", store.seed.getJSONArray("levels"));
        return Reply.ok(out);
    }

    private Reply purse(Request req) {
        JSONObject out = new JSONObject(true);
        out.put("vMoney", req.user.vMoney);
        out.put("pMoney", req.user.pMoney);
        out.put("pointsValue", req.user.pointsValue);
        out.put("totalRecharge", req.user.totalRecharge);
        out.put("luckDrawBase", store.luckDrawBase());
        out.put("luckDrawTimes", store.luckDrawTimes(req.user));
        return Reply.ok(out);
    }

    private Reply welfareTip(Request req) {
        User user = req.user;
        boolean vipWelfare = false;
        for (int level = 1; level <= store.vipLevel(user); level++) {
            vipWelfare |= !user.claimedVipRights.contains(level);
        }
        JSONObject out = new JSONObject(true);
        out.put("isSign", Store.today().equals(user.signDay));
        out.put("isVipWelfare", vipWelfare);
        return Reply.ok(out);
    }

    /**
     * Each seeded task counts one action key; an item is 0 (to do), 1 (done, reward waiting) or
     * 2 (reward claimed). Daily groups count and claim per day.
     */
    private Reply taskList(Request req) {
        User user = req.user;
        JSONArray groups = new JSONArray();
        for (JSONObject group : store.list("tasks")) {
            JSONArray items = new JSONArray();
            int finished = 0;
            JSONArray seeded = group.getJSONArray("items");
            for (int i = 0; i < seeded.size(); i++) {
                JSONObject task = seeded.getJSONObject(i);
                int status = store.taskStatus(user, group, task);
                if (status > 0) {
                    finished++;
                }
                JSONObject item = new JSONObject(true);
                item.put("taskId", task.getString("taskId"));
                item.put("taskName", task.getString("taskName"));
                item.put("taskType", group.getIntValue("taskType"));
                item.put("serialNumber", task.getIntValue("serialNumber"));
                item.put("taskNumber", task.getIntValue("taskNumber"));
                item.put("taskFinishCount", store.taskDone(user, group, task));
                item.put("taskStatus", status);
                item.put("expValue", task.getIntValue("expValue"));
                item.put("pointsValue", task.getIntValue("pointsValue"));
                items.add(item);
            }
            JSONObject out = new JSONObject(true);
            out.put("taskTitle", group.getString("taskTitle"));
            out.put("taskCount", items.size());
            out.put("finishCount", finished);
            out.put("taskItemList", items);
            groups.add(out);
        }
        JSONObject out = new JSONObject(true);
        out.put("taskList", groups);
        return Reply.ok(out);
    }
}
