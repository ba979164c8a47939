/*
 * Holds a splash ad entry: picture path, linked game id, an adTimes count and a timeMillis start
 * time.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

import live.game.BaseModel;

public class SplashADModel extends BaseModel implements Serializable {
    public String adPicPath = "";
    public String gameId = "";
    public int adTimes;
    public long timeMillis;//开始时间
}
