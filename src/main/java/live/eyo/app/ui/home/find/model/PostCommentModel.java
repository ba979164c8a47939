/*
 * Holds one comment on a post: its floor number, like and reply counts, and its replies. replyList
 * starts as a mutable ArrayList, so it takes additions without being replaced.
 */
package live.eyo.app.ui.home.find.model;

import java.util.ArrayList;
import java.util.List;

import live.game.BaseModel;

public class PostCommentModel extends BaseModel {
    public boolean isAuthor;
    public boolean isOwer;
    public boolean isLikeComment;
    public boolean certification;
    public boolean video;

    public int replyNums;
    public int likeNums;
    public int floor;

    public long publishTime;

    public String commentId="";
    public String postId="";
    public String userId="";
    public String userIcon="";
    public String userNickname="";
    public String content="";
    public String moduleId="";

    public List<CommentReplyModel> replyList=new ArrayList<>();
}
