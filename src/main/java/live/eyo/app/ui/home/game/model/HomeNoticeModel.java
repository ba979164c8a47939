/*
 * Holds one notice: item and remark ids, title, content and a numeric type.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

public class HomeNoticeModel implements Serializable {
    public String itemId = "";
    public String remarkId = "";
    public String title = "";
    public String content = "";
    public int type;
}
