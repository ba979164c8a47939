/*
 * Wraps a list of GiftModel entries; gifts is null until filled.
 */
package live.eyo.app.ui.home.game.model;

import java.util.List;

import live.game.BaseModel;

public class GiftParse  extends BaseModel {
    public List<GiftModel> gifts;
}
