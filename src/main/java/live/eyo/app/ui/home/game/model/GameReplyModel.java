/*
 * Holds one reply: the sender's id, icon, name and text, the receiver's id, name and text, plus
 * like count and liked flag.
 */
package live.eyo.app.ui.home.game.model;

public class GameReplyModel {
    public String replyId = "";
    public long publishTime;
    public String sendId = "";
    public String sendIcon = "";
    public String sendNickname = "";
    public String sendContent = "";
    public String receiveId = "";
    public String receiveNickname = "";
    public String receiveContent = "";
    public int totalReplyLikeNums;//回复获赞数
    public boolean likedReply;
}
