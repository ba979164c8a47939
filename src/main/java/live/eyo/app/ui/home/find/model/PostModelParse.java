/*
 * Holds one page of posts plus recommended modules; both lists default to immutable empty lists
 * instead of null.
 */
package live.eyo.app.ui.home.find.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class PostModelParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public List<PostModel> itemList= Collections.emptyList();
    public List<ModuleModel> recommendModuleList=Collections.emptyList();
}
