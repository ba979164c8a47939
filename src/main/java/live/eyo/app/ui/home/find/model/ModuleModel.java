/*
 * Describes one module with its follow state, post count, logo, owner ids and top posts; both
 * lists default to immutable empty lists.
 */
package live.eyo.app.ui.home.find.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseTargetModel;

public class ModuleModel extends BaseTargetModel{

    public int postNums;

    public boolean isFollowModule;
    public String moduleId="";
    public String moduleName="";
    public String moduleLogo="";
    public String gameId="";
    public List<String> owerList=Collections.emptyList();
    public List<PostModel> topPostList=Collections.emptyList();

    /**
     * Supplies moduleName as the target string.
     */
    @Override
    public String getTarget() {
        return moduleName;
    }
}
