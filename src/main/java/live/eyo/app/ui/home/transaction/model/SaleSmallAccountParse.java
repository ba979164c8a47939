package live.eyo.app.ui.home.transaction.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

/**
 * The user's sub accounts in one game, with the game's icon and name.
 */
public class SaleSmallAccountParse extends BaseModel {
    public String gameId = "";
    public String gameIcon = "";
    public String gameName = "";
    public List<SaleSmallAccountModel> itemList = Collections.emptyList();

    public String getGameIcon() {
        return gameIcon;
    }

    public String getGameName() {
        return gameName;
    }

    public List<SaleSmallAccountModel> getItemList() {
        return itemList;
    }
}
