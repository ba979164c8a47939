/*
 * Wraps the notice list, which starts as an immutable empty list.
 */
package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class HomeNoticeParse extends BaseModel {
    public List<HomeNoticeModel> resultList = Collections.emptyList();
}
