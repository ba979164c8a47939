package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

import live.game.HashUtils;

/**
 * One SDK login: the account and password, or the QQ identity, and how it logs in
 * (loginType 1 phone, 2 user name, 3 QQ, 4 guest). Kept in the login history, where entries with
 * the same uName are one account.
 */
public class LoginModel implements Serializable {
    public String uName = "";
    private String pwd = "";
    public int loginType;
    public String openId = "";
    public String usericon = "";
    public String nickname = "";
    public boolean isAutoLogin;

    /**
     * @param encode true to encode a plain password with HashUtils.hash first; false when it is
     *               already encoded
     */
    public void setPwd(String pwd, boolean encode) {
        this.pwd = encode ? HashUtils.hash(pwd) : pwd;
    }

    public String getPwd() {
        return pwd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginModel)) return false;
        LoginModel other = (LoginModel) o;
        return uName == null ? other.uName == null : uName.equals(other.uName);
    }

    @Override
    public int hashCode() {
        return uName == null ? 0 : uName.hashCode();
    }
}
