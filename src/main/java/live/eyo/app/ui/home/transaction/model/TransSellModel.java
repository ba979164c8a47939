/*
 * Holds seller-side integer counters and amounts: goods on offer, sold or awaiting buyer payment,
 * income, fees, minimum sale price and order duration.
 */
package live.eyo.app.ui.home.transaction.model;

import live.game.BaseModel;

public class TransSellModel extends BaseModel {

    public int onOffer;
    public int successfulTrading;
    public int income;
    public int minimumConsumption;
    public int sold;
    public int fullOrder;
    public int waitBuyerPay;
    public int allGoods;
    public int notOnTheShelf;
    public int minSalePrice;
    public int fees;
    public int orderDuration;
}
