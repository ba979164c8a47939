/*
 * Result of one lottery draw as three integers: result type, result and prize value.
 */
package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

public class LotteryResultModel extends BaseModel {

    public int lotteryResultType;
    public int lotteryResult;
    public int prizeValue;


}
