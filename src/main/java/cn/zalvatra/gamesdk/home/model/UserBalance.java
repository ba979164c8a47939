package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * The wallet figures for a payment (fen), with the game's discount.
 */
public class UserBalance implements Serializable {
    /** 余额 */
    public int balance;
    /** 平台币 */
    public int platformMoney;
    /** 游戏币 */
    public int pGameMoney;
    /** 折扣(百分比, 100 为不打折) */
    public int disVal = 100;
    public String disDec = "";
    /** 平台币抵扣比例(百分比) */
    public int pVal = 100;
}
