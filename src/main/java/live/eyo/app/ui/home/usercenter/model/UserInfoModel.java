/*
 * Serializable summary of one user: profile fields, follow flag, VIP and experience levels, and
 * certification; strings default to empty.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfoModel implements Serializable {
    public String userId = "";
    public String userIcon = "";
    public String nickname = "";
    public String introduce = "";
    public boolean isFollowed;
    public int vipLevel;
    public int expLevel;
    public boolean certification;
}
