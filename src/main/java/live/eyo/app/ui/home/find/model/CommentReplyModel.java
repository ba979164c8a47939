/*
 * Holds one reply under a comment: the author, the user replied to, the like state and count, and
 * the publish time. String fields start as empty strings rather than null.
 */
package live.eyo.app.ui.home.find.model;

import live.game.BaseModel;

public class CommentReplyModel extends BaseModel {
    public boolean isAuthor;
    public boolean isOwer;
    public boolean isLikeReply;
    public boolean certification;

    public int likeNums;

    public long publishTime;

    public String replyId="";
    public String userId="";
    public String userIcon="";
    public String userNickname="";
    public String content="";
    public String replyUserId="";
    public String replyUserNickname="";
    public String replyContent="";
}
