/*
 * Wraps the list of recommendation sections; resultList is null until filled.
 */
package live.eyo.app.ui.home.game.model;

import java.util.List;

import live.game.BaseModel;

public class HomeRecommendParse extends BaseModel {

    public List<HomeRecommendModel> resultList;  
}
