/*
 * Saved login entry keyed by user id, with a phone and a password. The password is kept only as
 * hex text of its 3DES encryption under the bytes from CipherUtil.toBytes(mKeyBase); it is set by
 * the three-argument constructor or setPwdEncrypt, and getPwdEncrypt reverses the steps to return
 * the plain password. Equality and hash use userId alone.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.io.Serializable;

import live.game.CipherUtil;
import live.game.TripleDesUtils;

public class SpinnerUserInfo implements Serializable {

    public static final String mKeyBase = "e606277b5d0510bcd3ec6aa8acad78647f7494d7736d84fc";

    private String userId;

    private String phone;

    private String pwdEncrypt;

    public SpinnerUserInfo() {

    }

    public SpinnerUserInfo(String userId) {
        this.userId = userId;
    }

    public SpinnerUserInfo(String userId, String phone, String password) {
        this.userId = userId;
        this.phone = phone;
        try {
            // Encrypts the default-charset bytes of the password; any error is printed and leaves
            // pwdEncrypt unset.
            this.pwdEncrypt = CipherUtil.toHex(TripleDesUtils.encrypt3Des(password.getBytes(), CipherUtil.toBytes(mKeyBase)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwdEncrypt() {
        String ret = "";
        try {
            // Returns the decrypted password, not the stored hex; if decryption throws, the empty
            // default is returned.
            ret = new String(TripleDesUtils.decrypt3Des(CipherUtil.toBytes(pwdEncrypt), CipherUtil.toBytes(mKeyBase)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setPwdEncrypt(String pwd) {
        try {
            this.pwdEncrypt = CipherUtil.toHex(TripleDesUtils.encrypt3Des(pwd.getBytes(), CipherUtil.toBytes(mKeyBase)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries with the same userId are equal whatever their phone or password, so
        // hash-based collections keep one entry per user.
        if (obj instanceof SpinnerUserInfo) {
            SpinnerUserInfo other = (SpinnerUserInfo) obj;
            return userId.equals(other.userId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }
}
