/*
 * Holds everything about one goods listing: the game and sub-account it sells, title, description
 * and pictures, price, service charge and income, review and sale status codes, timestamps, seller
 * and buyer identities, and order data. String fields start as empty strings and list fields as
 * empty lists, so an unset field reads as empty rather than null. relatedGoodsList nests further
 * GoodsInfo items. The seller detail page reads status as a review or sale state code.
 */
package live.eyo.app.ui.home.transaction.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class GoodsInfo extends BaseModel {

    public String goodsId = "";
    public String gameId = "";
    public String sonId = "";
    public String gameIcon = "";
    public String gameName = "";
    public List<String> picPaths = Collections.emptyList();
    public String goodsPic = "";
    public String txService = "";
    public String goodsTitle = "";
    public String goodsDesc = "";
    public String sonNickname = "";
    public String feedback = "";
    public long createTime;
    public long updateTime;
    public long orderTime;
    public long payTime;
    public int showCount;
    public int likeCount;
    public int goodsPrice;
    public int serviceCharge;
    public int income;
    public int totalRechargeMoney;
    public int sonExistDays;
    public int sellerExistDays;
    public int status;
    public int roleState;
    public int onSale;
    public int isSaled;
    public int orderDuration;
    public int orderStatus;
    public long orderOffTime;
    public long onSaleTime;
    public List<String> likeList = Collections.emptyList();
    public boolean isLiked;
    public boolean isSelect;
    public String buyerId = "";
    public String buyerOutId = "";
    public String sellerId = "";
    public String sellerIcon = "";
    public String sellerNickname = "";
    public List<GoodsInfo> relatedGoodsList = Collections.emptyList();
    public boolean isCollected;
    public String orderId = "";
    public String orderNumber = "";
    public String buyerNickname = "";
    public String password = "";
    public String tips = "";
    public String shareUrl = "";

    /**
     * Equality rests only on goodsId, so two items with the same id are equal whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return goodsId.equals(((GoodsInfo)o).goodsId);
    }
}
