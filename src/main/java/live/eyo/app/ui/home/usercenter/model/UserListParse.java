/*
 * One page of a user list: the rows, the current page, the page count, the total items and whether
 * another page follows.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class UserListParse extends BaseModel {
    public List<UserInfoModel> itemList = Collections.emptyList();
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
}
