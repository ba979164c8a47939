/*
 * Carries only an order id, which starts as an empty string.
 */
package live.eyo.app.ui.home.transaction.model;

import live.game.BaseModel;

public class GoodsOrderModel extends BaseModel {

    public String orderId = "";
}
