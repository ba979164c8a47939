/*
 * Holds a user's profile, wallet figures and experience-level state as a serializable model.
 * setAccount copies wallet counts from a PersonalWalletModel, and setUserLevel copies the level
 * fields and rule list from another UserInfo. checkExpUpdate then raises expLevel as far as
 * expValue reaches, and convertExpLevel fills in the title, next level, remaining points and
 * progress percent from expLevel. The password is kept as hex of its 3DES ciphertext, written
 * through setPwd and read back through getPwd.
 */
package live.eyo.app.ui.home.usercenter.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import live.game.CipherUtil;
import live.game.TripleDesUtils;
import live.game.BaseModel;

/**
 * 用户信息
 */
public class UserInfo extends BaseModel implements Serializable {

    public static final long serialVersionUID = 268378401L;

    public String uid = "";
    public String outUserId;
    public String usericon = "";
    public String token;
    public String nickname;
    public String introduce;
    public String phone;
    public String uName;
    /**
     * Hex text of the 3DES-encrypted password, or the empty or null value that was passed to
     * setPwd.
     */
    private String pwd;
    public boolean isAuth;
    public boolean certification;


    public int vMoney;
    public int pMoney;
    public int pointsValue;
    public int luckDrawTimes;
    /**累计充值游戏点数 */
    public int totalRecharge;
    public int vipLevel;
    public int expValue;

    public int expLevel;
    /**
     * The code reads this list as ordered by level: entry i is the rule for level i + 1.
     */
    public List<ExpRule> userRuleList = Collections.emptyList();

    public String curExpTitle = "";
    public String nextDifValue;
    public int nextLevel;
    public int expPercent;

    public class ExpRule implements Serializable {
        public int expLevel;
        public String expTitle;
        public int expValue;
    }

    /**
     * Converted from hex into the 3DES key bytes by both setPwd and getPwd.
     */
    public static final String mKeyBase = "f70e8f5825290c53093eb5d4cdc544d74db3594bec1cb8a9";

    public void setAccount(PersonalWalletModel mAccount) {
        vMoney = mAccount.vMoney;
        pMoney = mAccount.pMoney;
        pointsValue = mAccount.pointsValue;
        totalRecharge = mAccount.totalRecharge;
        luckDrawTimes = mAccount.luckDrawTimes;
    }

    public void setUserLevel(UserInfo mLevelInfo) {
        vipLevel = mLevelInfo.vipLevel;
        expLevel = mLevelInfo.expLevel;
        expValue = mLevelInfo.expValue;
        userRuleList = mLevelInfo.userRuleList;
    }

    public String getPwd() {
        String pinCache = "";
        try {
            // Any exception while decoding or decrypting leaves the result as the empty string.
            pinCache = new String(TripleDesUtils.decrypt3Des(CipherUtil.hexToBytes(pwd),
                    CipherUtil.hexToBytes(UserInfo.mKeyBase)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinCache;
    }

    public void setPwd(String pwd) {
        try {
            // Empty or null input is stored as given, not encrypted; if encryption throws, the
            // previous value stays.
            if (TextUtils.isEmpty(pwd)) {
                this.pwd = pwd;
            } else {
                this.pwd = CipherUtil.bytesToHex(TripleDesUtils.encrypt3Des(pwd.getBytes(),
                        CipherUtil.hexToBytes(UserInfo.mKeyBase)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with expLevel 1, rule values 0, 100, 300 and expValue 150, index 1 passes so
     * expLevel becomes that rule's level, index 2 fails and stops the loop, and the method returns
     * true.
     */
    public boolean checkExpUpdate() {
        boolean isUpDate = false;
        if (expLevel < userRuleList.size()) {
            ExpRule expRule;
            for (int i = expLevel; i < userRuleList.size(); i++) {
                expRule = userRuleList.get(i);
                if (expValue >= expRule.expValue) {
                    expLevel = expRule.expLevel;
                    isUpDate = true;
                } else {
                    break;
                }
            }
        }
        return isUpDate;
    }

    public void convertExpLevel() {
        if (userRuleList == null || userRuleList.size() == 0) {
            return;
        }
        // Out-of-range levels leave the derived fields unchanged.
        if (expLevel < 1 || expLevel > userRuleList.size()) {
            return;
        }
        ExpRule curExpRule = userRuleList.get(expLevel - 1);
        curExpTitle = curExpRule.expTitle;
        if (expLevel == userRuleList.size()) {
            nextLevel = -1;
            nextDifValue = "";
            expPercent = 100;
        } else {
            ExpRule nextExpRule = userRuleList.get(expLevel);
            nextLevel = expLevel + 1;
            nextDifValue = "" + (nextExpRule.expValue - expValue) + "";
            // Example: expLevel 2, rule values 0, 100, 300 and expValue 150 give nextLevel 3,
            // nextDifValue "150" and expPercent 100 * 50 / 200 = 25.
            expPercent = (int) (100f * (expValue - curExpRule.expValue) / (nextExpRule.expValue - curExpRule.expValue));
        }
    }
}
