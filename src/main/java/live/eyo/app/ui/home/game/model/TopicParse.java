/*
 * Holds one page of topics with paging fields; itemList starts as an immutable empty list until
 * replaced.
 */
package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class TopicParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public List<TopicModel> itemList = Collections.emptyList();

}
