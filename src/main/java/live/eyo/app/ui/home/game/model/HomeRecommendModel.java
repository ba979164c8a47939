/*
 * Describes one recommendation section: label, type and id strings, a style code and two lists,
 * games and topics, both starting as immutable empty lists.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class HomeRecommendModel implements Serializable {
    public static final int STYLE_GAME_LIST = 1;//游戏列表
    public static final int STYLE_TOPIC_LIST = 2;//游戏合集
    public static final int STYLE_GAME_PREVIEW_LIST = 3;//游戏预告

    public List<GameInfo> itemList = Collections.emptyList();  //游戏列表
    public List<TopicModel> topicList = Collections.emptyList();

    public String label = "";
    public String type = "";
    public String id = "";
    /**
     * Holds a code matching one of the three STYLE_ constants above.
     */
    public int style; //区别上面两个list
}
