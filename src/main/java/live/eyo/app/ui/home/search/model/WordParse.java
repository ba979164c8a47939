/*
 * Response model carrying a plain list of word strings.
 */
package live.eyo.app.ui.home.search.model;

import java.util.List;

import live.game.BaseModel;

public class WordParse extends BaseModel {
    public List<String> itemList;
}
