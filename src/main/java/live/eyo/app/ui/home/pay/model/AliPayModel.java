/*
 * Plain data holder for Alipay payment fields, with public fields and no logic, extending
 * BaseModel.
 */
package live.eyo.app.ui.home.pay.model;

import live.game.BaseModel;

public class AliPayModel extends BaseModel {

    public String appId;
    public boolean isPaypassword;
    public String responseBody;
    public String tradeNo;
    public String tradeType;

}
