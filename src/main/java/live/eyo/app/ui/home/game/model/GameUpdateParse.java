/*
 * Wraps a list of GameInfo entries; games is null until filled.
 */
package live.eyo.app.ui.home.game.model;

import java.util.List;

import live.game.BaseModel;

public class GameUpdateParse extends BaseModel {
    public List<GameInfo> games;
}
