package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;
import java.util.List;

import live.game.PublicCacheManager;

/**
 * The SDK's logged-in user as the login reply gives it, with its sub accounts (小号), the login
 * that produced it and the wallet figures of the last balance query. Kept in PublicCacheManager
 * under "UserHistory".
 */
public class UserInfo implements Serializable {

    public String uid = "";
    public String uName = "";
    public String phone = "";
    public String nickname = "";
    public String usericon = "";
    public int vipLevel;
    public boolean isAuth;
    public String birthday = "";
    public List<SubAccount> son;

    public LoginModel loginModel;
    public long lastLoginTime;
    public int loginType;

    /** 余额 */
    public int balance;
    /** 平台币 */
    public int platformMoney;
    /** 游戏币 */
    public int pGameMoney;
    /** 折扣(百分比, 100 为不打折) */
    public int disVal = 100;
    /** 折扣说明 */
    public String disDec = "";
    /** 平台币抵扣比例(百分比) */
    public int pVal = 100;
    /** 数据需要刷新 */
    public boolean isReflash;

    public int getLoginType() {
        return loginType;
    }

    /**
     * The sub account whose id was chosen last (PublicCacheManager "currentSubId"), or null when
     * none is chosen or it is no longer in the list.
     */
    public SubAccount getCurrentSubAccount() {
        PublicCacheManager cache = PublicCacheManager.getInstanceIfCreated();
        String currentId = cache == null ? null : (String) cache.get("currentSubId");
        if (currentId == null || son == null) {
            return null;
        }
        for (SubAccount subAccount : son) {
            if (currentId.equals(subAccount.id)) {
                return subAccount;
            }
        }
        return null;
    }

    /**
     * Takes the wallet figures of a balance reply.
     */
    public void setMoney(UserBalance money) {
        balance = money.balance;
        platformMoney = money.platformMoney;
        pGameMoney = money.pGameMoney;
        disVal = money.disVal;
        disDec = money.disDec;
        pVal = money.pVal;
    }

    /**
     * 小号: a game account under the user, with the role data the game last reported.
     */
    public static class SubAccount implements Serializable {
        public String id = "";
        public String nickname = "";
        public String sonToken = "";
        /** 交易状态, the market's codes: 2-6 on sale (待审核/审核中/已上架/审核失败/交易中) */
        public int status;
        public boolean isDefault;

        public String zoneId;
        public String zoneName;
        public String roleId;
        public String roleName;
        public String roleLevel;
        public String vipLevel;

        /**
         * False while the account is in the market, which blocks logging in with it.
         */
        public boolean isAvailable() {
            return status < 2 || status > 6;
        }

        public void setRoleData(String zoneId, String zoneName, String roleId, String roleName, String roleLevel, String vipLevel) {
            this.zoneId = zoneId;
            this.zoneName = zoneName;
            this.roleId = roleId;
            this.roleName = roleName;
            this.roleLevel = roleLevel;
            this.vipLevel = vipLevel;
        }
    }
}
