/*
 * Carries one SMS code number as a string, empty by default.
 */
package live.eyo.app.ui.home.transaction.model;

import live.game.BaseModel;

public class SmsCodeModel extends BaseModel {
    public String smsCodeNumber = "";
}
