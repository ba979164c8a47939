/*
 * Paged list of balance records, with total, page count, next-page flag and current page.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class ProxyCurrencyRecordParse extends BaseModel {
    /**
     * 总数
     */
    public int itemTotal;
    /**
     * 总页数
     */
    public int pageTotal;
    /**
     * 下页标记
     */
    public boolean pageNext;
    /**
     * 页码
     */
    public int pageCurrent;

    /**
     * Immutable empty list until parsing replaces it.
     */
    public List<ProxyCurrencyRecordModel> itemList = Collections.emptyList();
}
