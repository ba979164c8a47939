package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.BaseModel;

/**
 * A page of the games whose gifts the user has received, each with its gifts.
 */
public class MyGiftModel extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public List<GameInfo> mygifts = Collections.emptyList();

    public List<GameInfo> getMygifts() {
        return mygifts;
    }

    public boolean isPageNext() {
        return pageNext;
    }
}
