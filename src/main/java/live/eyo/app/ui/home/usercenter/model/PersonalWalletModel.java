/*
 * Wallet figures for the user, all integers: vMoney, pMoney, points, total recharge, and the base
 * and count for lucky draws.
 */
package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

/**
 * 个人钱包
 */
@SuppressWarnings({"serial", "unused"})
public class PersonalWalletModel extends BaseModel {
    public int vMoney;
    public int pMoney;
    /**
     * 积分额度
     */
    public int pointsValue;
    /**
     * 总充值金额
     */
    public int totalRecharge;
    /**
     * 抽奖基数
     */
    public int luckDrawBase;
    /**
     * 抽奖次数
     */
    public int luckDrawTimes;
}
