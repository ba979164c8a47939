/*
 * Carries a single gift code string in a BaseModel response.
 */
package live.eyo.app.ui.home.game.model;

import live.game.BaseModel;

public class GiftCode extends BaseModel {
    public String giftCode;
}
