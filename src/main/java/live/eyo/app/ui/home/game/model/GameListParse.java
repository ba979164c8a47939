/*
 * Holds one page of games plus a tag list and paging fields; both lists start as immutable empty
 * lists.
 */
package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class GameListParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public List<GameInfo> itemList = Collections.emptyList();
    public List<GameInfo.GameTag> tagList = Collections.emptyList();
}
