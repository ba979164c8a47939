/*
 * Holds one banner entry: a type code, title, image path, target url and an optional linked
 * GameInfo.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

public class BannerModel implements Serializable {
    public int type; //1 游戏 2.网页 3.视频 4新游
    public String title = "";
    public String imagePath = "";
    public String url;
    public GameInfo gameInfo;
}
