/*
 * Real-name details: a name and an ID card string, both empty by default.
 */
package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

public class RealNameInfo extends BaseModel {

    public String realName = "";
    public String idCard = "";

}
