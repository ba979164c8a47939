package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

/**
 * A page of articles (game guides, a game's information list, the user's collection).
 */
public class InformationListParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    /**
     * Immutable empty default. Assign a new list rather than adding to it.
     */
    public List<InformationModel> itemList = Collections.emptyList();

    public List<InformationModel> getItemList() {
        return itemList;
    }

    public boolean isPageNext() {
        return pageNext;
    }
}
