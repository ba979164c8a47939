package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * A coupon usable on an in-game payment. Amounts are in fen.
 */
public class CouponModel implements Serializable {
    public String couponId = "";
    public String couponName = "";
    public String couponDesc = "";
    public long startTime;
    public long limitTime;
    /** 满额限制, 0 for none */
    public int limitMoney;
    /** 抵扣额度 */
    public int reduceMoney;
    /** the amount counted for this payment */
    public int couponPrice;
    public boolean isSelect;
    /** stands for "no coupon" in the select list */
    public boolean isNull;
}
