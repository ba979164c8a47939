/*
 * Wraps a list of BannerModel entries; banners has no default, so it is null until filled.
 */
package live.eyo.app.ui.home.game.model;

import java.util.List;

import live.game.BaseModel;

public class BannerParse extends BaseModel {
    public List<BannerModel> banners;
}
