/*
 * Carries a boolean status and a url string, defaulting to false and empty.
 */
package live.eyo.app.ui.home.game.model;

import live.game.BaseModel;

public class HomePopModel extends BaseModel {
    public boolean status;
    public String url = "";
}
