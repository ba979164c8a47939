/*
 * Holds one page of game comments with paging fields and per-game totals; itemList has no default,
 * so it is null until filled.
 */
package live.eyo.app.ui.home.game.model;

import java.util.List;

import live.game.BaseModel;

public class GameCommentParse extends BaseModel {
    public int pageCurrent;
    public int pageTotal;
    public int itemTotal;
    public boolean pageNext;
    public int commentCount;//也有可能包括赞和回复数; 该游戏下所有评论数
    public int pMoneyReward;//积分奖励
    public int talentRank;//达人排名; 该游戏下用户豆币排名, 当返回为空字符串时表示用户没有上榜
    public List<GameCommentModel> itemList;
}
