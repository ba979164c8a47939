package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * A WeChat order (tradeType "wx" for the cashier app, "wxh5" for the H5 page). Serializable, since
 * it is sent to the cashier app and kept in PublicCacheManager under "payUrl".
 */
public class WxPayModel implements Serializable {
    public String appId;
    public String tradeNo;
    public String tradeType;

    public String nonceStr;
    public String packageStr;
    public String sign;
    public String partnerid;
    public String prepayid;
    public String timeStamp;

    public String referer = "";
    public String mwwebUrl = "";
}
