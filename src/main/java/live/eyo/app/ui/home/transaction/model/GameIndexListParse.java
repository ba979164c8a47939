/*
 * Carries one page of game index entries with paging counters; itemList starts empty, not null.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class GameIndexListParse extends BaseModel {

    public int pageCurrent;
    public int pageTotal;
    public boolean pageNext;
    public int itemTotal;
    public List<GameIndexInfo> itemList = Collections.emptyList();
}
