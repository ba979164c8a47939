/*
 * Describes one information or video post: its text, cover and image lists, video details,
 * counters, the viewer's like, collect and follow state, its author and linked game. copyValues
 * refreshes an existing instance from another in place.
 */
package live.eyo.app.ui.home.game.model;

import java.util.Collections;
import java.util.List;

import live.eyo.app.ui.home.usercenter.model.UserInfoModel;
import live.game.BaseModel;

public class InformationModel extends BaseModel {
    public String kind = ""; // 目前使用于视频  原创视频  1: cp视频 2:原创视频
    public long publishDate;
    public String title = "";
    public String informId = "";
    public String informTypeId = "";
    public String informName = "";
    public String content = "";
    public String summary = "";
    public int showCount;//曝光量
    public boolean collectState;//是否收藏  true：已收藏
    public boolean isHot;//是否热门 true:热门
    public int likeNums;//该资讯的点赞数
    public int replyCount;
    /**
     * Both lists start as the shared immutable empty list; replace them rather than add to them.
     */
    public List<String> coverPicturePath = Collections.emptyList();//没有封面放视频图标、有图片放图片地址、视频封面放视频截图、放在list里面的都能点开
    public List<String> imgList = Collections.emptyList();//没有封面放视频图标、有图片放图片地址、视频封面放视频截图、放在list里面的都能点开

    public int videoSize;//视频在服务器的大小  单位:字节
    public String videoPath = "";//视频播放地址
    public String videoIcon = "";//视频图标
    public int videoDuration;//视频时间长短
    public int playCount;//播放次数
    public boolean likedState;//是否喜欢
    public boolean isSelf;//是否是自己
    public int attentionState;//是否关注 0：无关注   1：已关注  2：互相关注
    public GameInfo games;

    public boolean recycler;//是否是回收站游戏
    public boolean isSelect;
    public String shareUrl = "";

    public UserInfoModel user;

    public boolean isStatistics;//本地用，是否已经统计了

    /**
     * Overwrites this object's fields with model's, except recycler and isStatistics, which keep
     * their current values. The lists, user and games are shared by reference, not copied, so
     * changes made inside those objects show through both instances. model must be non-null.
     */
    public void copyValues(InformationModel model) {
        kind = model.kind;
        publishDate = model.publishDate;
        title = model.title;
        informId = model.informId;
        informTypeId = model.informTypeId;
        informName = model.informName;
        content = model.content;
        summary = model.summary;
        coverPicturePath = model.coverPicturePath;
        imgList = model.imgList;
        showCount = model.showCount;
        videoPath = model.videoPath;
        videoIcon = model.videoIcon;
        videoSize = model.videoSize;
        videoDuration = model.videoDuration;
        replyCount = model.replyCount;
        isHot = model.isHot;
        likeNums = model.likeNums;
        playCount = model.playCount;
        likedState = model.likedState;
        attentionState = model.attentionState;
        collectState = model.collectState;
        isSelf = model.isSelf;
        user = model.user;
        isSelect = model.isSelect;
        games = model.games;
        shareUrl = model.shareUrl;
    }
}
