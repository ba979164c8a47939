/*
 * Holds one page of replies with its paging counters; itemList stays null until assigned.
 */
package live.eyo.app.ui.home.find.model;

import java.util.List;

import live.game.BaseModel;

public class CommentReplyParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public List<CommentReplyModel> itemList;
}
