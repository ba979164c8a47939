/*
 * Plain serializable data holder for a WeChat Pay order: trade fields plus the signing fields a
 * payment call needs; referer and mwwebUrl default to empty strings rather than null.
 */
package live.eyo.app.ui.home.pay.model;

import java.io.Serializable;

import live.game.BaseModel;

public class WxPayModel extends BaseModel implements Serializable {
    public String appId;
    public boolean isPaypassword;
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
