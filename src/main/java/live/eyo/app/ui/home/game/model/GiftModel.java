/*
 * Describes one gift package: identity, stock counts, expiry, usage and conditions, plus the
 * user's received state and code. copyValues refreshes an existing instance from another in place.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

public class GiftModel implements Serializable {
    public String giftId = "";
    public String giftIcon = "";
    public String giftName = "";
    public int giftCount;
    public int giftRemain;
    public String service = "";//如有，则表示多服通用；否则是官方礼包
    public long expireData;//cp不返回，传0
    public String giftDetail = "";
    public boolean isExpired;//数据库中没有
    public boolean isReceive;
    public String giftCode = "";//对应数据库中的respond，不能用来判断是否领取
    public String giftUsage = "";
    public String conditionLong = "";
    public String conditionShort = "";

    /**
     * Copies every field of info into this object except isExpired, which keeps its current value;
     * info must be non-null, as its fields are read directly.
     */
    public void copyValues(GiftModel info) {
        giftId = info.giftId;
        giftIcon = info.giftIcon;
        giftName = info.giftName;
        giftCount = info.giftCount;
        giftRemain = info.giftRemain;
        expireData = info.expireData;
        giftDetail = info.giftDetail;
        isReceive = info.isReceive;
        giftCode = info.giftCode;
        giftUsage = info.giftUsage;
        conditionLong = info.conditionLong;
        conditionShort = info.conditionShort;
        service = info.service;
    }
}
