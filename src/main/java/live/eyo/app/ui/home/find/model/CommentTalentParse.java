/*
 * Wraps a talent list, which defaults to an immutable empty list rather than null.
 */
package live.eyo.app.ui.home.find.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class CommentTalentParse extends BaseModel {
    public List<CommentTalentModel> itemList = Collections.emptyList();
}
