/*
 * Holds one game comment with its author's details and levels, like and reply counts, image URLs,
 * nested replies and a linked game. Both list fields start as the shared immutable empty list, so
 * code must assign a new list rather than add to them.
 */
package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class GameCommentModel extends BaseModel {
    public long publishTime;
    public String commentId;
    public String content = "";
    public String userId = "";
    public String userIcon = "";
    public String nickname = "";
    public int totalLikeNums;
    public int totalReplyNums;
    public boolean likedComment;
    public List<GameReplyModel> replyList = Collections.emptyList();
    public List<String> imgList = Collections.emptyList();
    public int expLevel;//用户等级
    public int vipLevel;//vip 等级
    public int greatLevel;//大咖
    public int status;//状态 0=过期  1=上架 2=下架 3=删除
    public GameInfo gameInfo;
}
