/*
 * Pairs a tag id and name with a list of games; the list has no default value.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseModel;

public class TransactionSaleModel extends BaseModel {
    public String tagId = "";
    public String tagName = "";
    public List<GameInfo> itemList;

}
