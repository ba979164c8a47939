/*
 * Holds one coupon as a serializable record: its ids, name, text, validity window, use time,
 * amounts and receive/use flags. String fields start as empty strings, so they are not null unless
 * assigned. setValues copies field values from another instance onto this one.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.io.Serializable;

@SuppressWarnings({"serial", "unused"})
public class CouponModel implements Serializable {
    /**
     * 优惠券记录ID
     */
    public String couponRecordId = "";
    /**
     * 优惠券ID
     */
    public String couponId = "";
    /**
     * 名称
     */
    public String couponName = "";
    /**
     * 描述
     */
    public String couponDesc = "";
    /**
     * 优惠券类型
     */
    public int couponType;
    /**
     * 有效期开始时间
     */
    public long startTime;
    /**
     * 有效期结束时间
     */
    public long limitTime;
    /**
     * 使用时间
     */
    public long usedTime;
    /**
     * 抵扣额度
     */
    public int reducedMoney;
    /**
     * 满额限制
     */
    public int limitMoney;
    /**
     * 限量总数
     */
    public int totalAmount;
    /**
     * 剩余数量
     */
    public int remainAmount;
    /**
     * 是否已经领取
     */
    public boolean isReceive;
    /**
     * 是否已经使用
     */
    public boolean isUsed;

    public String timeDesc = "";

    // Copies only these ten fields; couponRecordId, couponName, couponType, usedTime and timeDesc
    // keep their current values.
    public void setValues(CouponModel model) {
        couponId = model.couponId;
        couponDesc = model.couponDesc;
        startTime = model.startTime;
        limitTime = model.limitTime;
        reducedMoney = model.reducedMoney;
        limitMoney = model.limitMoney;
        totalAmount = model.totalAmount;
        remainAmount = model.remainAmount;
        isReceive = model.isReceive;
        isUsed = model.isUsed;
    }
}
