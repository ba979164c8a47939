/*
 * Groups a list of games with an order duration and counts of all, paid and unpaid orders;
 * itemList has no default.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseModel;

public class TransBuyHeaderModel extends BaseModel {
    public List<GameInfo> itemList;
    public long orderDuration;
    public int allOrderNum;
    public int payedOrderNum;
    public int notPayOrderNum;
}
