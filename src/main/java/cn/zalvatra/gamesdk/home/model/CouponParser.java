package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;
import java.util.List;

/**
 * A page of coupons.
 */
public class CouponParser implements Serializable {
    public List<CouponModel> couponList;
    public boolean pageNext;
}
