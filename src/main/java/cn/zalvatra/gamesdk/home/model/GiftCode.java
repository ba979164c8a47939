package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * The code handed out when a gift is received.
 */
public class GiftCode implements Serializable {
    public String giftCode = "";
}
