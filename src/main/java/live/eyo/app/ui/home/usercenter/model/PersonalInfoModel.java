/*
 * Profile data for a user: ids, nickname, avatar, levels, introduction, follow and certification
 * flags, follow, fan and guest counts, and an official description. Text fields start empty rather
 * than null.
 */
package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

/**
 * 个人信息
 */
@SuppressWarnings({"serial", "unused"})
public class PersonalInfoModel extends BaseModel {
    /**
     * 用户 ID
     */
    public String userId = "";
    /**
     * 昵称
     */
    public String nickname = "";
    /**
     * 头像
     */
    public String userIcon = "";
    /**
     * vip等级
     */
    public int vipLevel;
    /**
     * 经验值等级
     */
    public int expLevel;
    /**
     * 简介
     */
    public String introduce = "";

    /**
     * 是否关注
     */
    public boolean isFollowed;
    /**
     * 是否实名认证
     */
    public boolean certification;

    /**
     * 关注人数
     */
    public int followNums;

    /**
     * 粉丝人数
     */
    public int fansNums;


    /**
     * 访客人数
     */
    public int guestNums;

    /**
     * 官方描述
     */
    public String officialDescription = "";

    // Starts as an empty string, like the other text fields.
    public String outUserId = "";
}
