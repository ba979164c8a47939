/*
 * Holds one game's id, name and icon, and reports the game name as its target string.
 */
package live.eyo.app.ui.home.transaction.model;

import live.game.BaseTargetModel;

public class GameIndexInfo extends BaseTargetModel {

    public String gameId = "";
    public String gameName = "";
    public String gameIcon = "";

    @Override
    public String getTarget() {
        return gameName;
    }
}
