package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * The in-game item being paid for; price is in fen.
 */
public class GameItem implements Serializable {
    public String gameOrderId = "";
    public String itemCode = "";
    public String itemName = "";
    public int price;
    public String extrasParams = "";
}
