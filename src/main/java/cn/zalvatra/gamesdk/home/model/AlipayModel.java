package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * An Alipay order: the trade number and the order string handed to PayTask.
 */
public class AlipayModel implements Serializable {
    public String tradeNo = "";
    public String tradeType = "";
    public String responseBody = "";
}
