/*
 * Sign-in result carrying the points and experience values as integers.
 */
package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

/**
 * 签到
 */
public class SignModel extends BaseModel {
    public int pointsValue;
    public int expValue;
}
