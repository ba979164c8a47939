/*
 * Carries one page of goods with paging counters, plus seller totals for income, on-sale and
 * sold-out counts and an order duration.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class GoodsListParse extends BaseModel {
    public int pageCurrent;
    public boolean pageNext;
    public int income;
    public int onSaleCount;
    public int saleOutCount;
    public int pageTotal;
    public int itemTotal;
    public int orderDuration;
    public List<GoodsInfo> itemList = Collections.emptyList();
}
