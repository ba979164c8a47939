package live.game;

/**
 * 分享渠道
 */
public enum ShareChannel {

    /** QQ 好友 */
    QQ,
    /** QQ 空间 */
    QQ_ZONE,
    /** 微信好友 */
    WEIXIN,
    /** 微信朋友圈 */
    WEIXIN_FRIENDS
}
