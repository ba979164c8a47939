/*
 * Parsed result of a coupon list request: counts of waiting, used and expired coupons, paging data
 * and the items of one page.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

@SuppressWarnings({"ALL", "unused"})
public class CouponParse extends BaseModel {
    /**
     * 等待使用
     */
    public int noUseAmount;
    /**
     * 已经使用
     */
    public int usedAmount;
    /**
     * 已经过期
     */
    public int pastAmount;
    /**
     * 总数
     */
    public int itemTotal;
    /**
     * 总页数
     */
    public int pageTotal;
    /**
     * 下页标记
     */
    public boolean pageNext;
    /**
     * 页码
     */
    public int pageCurrent;

    // Defaults to an immutable empty list, so it can be iterated without a null check but cannot
    // be added to until replaced.
    public List<CouponModel> itemList = Collections.emptyList();
}
