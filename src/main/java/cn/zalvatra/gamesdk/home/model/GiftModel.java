package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * A gift pack of the game, as listed for a sub account. Serializable, since it is handed to the
 * detail dialog through PublicCacheManager.
 */
public class GiftModel implements Serializable {
    public String giftId = "";
    public String giftIcon = "";
    public String giftName = "";
    public int giftCount;
    public int giftRemain;
    public long expireData;
    public String giftDetail = "";
    public String giftUsage = "";
    public String receiveCondition = "";
    public boolean isReceive;
    public String giftCode = "";
}
