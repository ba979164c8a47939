/*
 * Wraps a list of goods items; the list has no default value and may be null.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.List;

import live.game.BaseModel;

public class TransactionBuyModel extends BaseModel {
    public List<GoodsInfo> itemList;
}
