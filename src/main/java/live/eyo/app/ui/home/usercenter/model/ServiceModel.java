package live.eyo.app.ui.home.usercenter.model;

import live.game.BaseModel;

/**
 * 客服信息
 */
public class ServiceModel extends BaseModel {
    /**
     * 客服qq
     */
    public String cQQ;
    /**
     * 工作时间
     */
    public String cTime;
    /**
     * 客服qq地址
     */
    public String qqUrl;
    /**
     * 客服电话
     */
    public String tel;

}
