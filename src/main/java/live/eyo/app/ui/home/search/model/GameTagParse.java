/*
 * Holds a game tag list carried as a JSON string and parses it into GameTag objects on demand,
 * keeping the result in tagList.
 */
package live.eyo.app.ui.home.search.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseModel;

public class GameTagParse extends BaseModel {

    public String gameTag = "";
    public List<GameInfo.GameTag> tagList = Collections.emptyList();

    public List<GameInfo.GameTag> convertTagList() {
        try {
            tagList = JSON.parseArray(gameTag, GameInfo.GameTag.class);
        } catch (Exception e) {
            // Any parse failure leaves an empty list, so callers get a list instead of an
            // exception.
            tagList = new ArrayList<>();
        }
        return tagList;
    }
}
