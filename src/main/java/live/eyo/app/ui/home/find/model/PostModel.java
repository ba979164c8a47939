/*
 * Describes one post together with its module, author, counters and media. It also carries list
 * state, such as selection, loading flags, the comment page and loaded comments. The list fields
 * default to immutable empty lists, while the comment lists are mutable ArrayLists. addValues
 * refreshes the post's own data from another instance and leaves the list state alone.
 */
package live.eyo.app.ui.home.find.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

/**
 * 帖子
 */
public class PostModel extends BaseModel {
    public boolean isOwer;
    public boolean isFollowModule;
    public boolean certification;
    public boolean isLikePost;
    public boolean isCollectPost;
    public boolean video;
    public boolean isSelect;
    public boolean isSelf;
    public boolean loadingFlag;
    public boolean finalPage;

    public int likeNums;
    public int collectionNums;
    public int viewNums;
    public int commentNums;
    public int postNums;
    public int followStatus;

    public long publishTime;

    public String gameId="";
    public String gameName="";
    public String moduleId="";
    public String moduleName="";
    public String moduleLogo="";
    public List<String> owerList=Collections.emptyList();
    public String userId="";
    public String userIcon="";
    public String userNickname="";
    public String postId="";
    public String title="";
    public String content="";

    public List<String> imgList=Collections.emptyList();

    public String videoUrl="";
    public String videoCover="";
    public String videoCoverShow="";

    public int property;
    public int videoWidth;
    public int videoHeight;

    public String shareUrl="";

    /**
     * Mutable, unlike imgList and owerList, so loaded comments can be added to the existing list.
     */
    public List<PostCommentModel> postCommentList = new ArrayList<>();
    public List<PostCommentModel> danmakuCommentList = new ArrayList<>();

    /**
     * Starts at 1, so the first comment page is page 1.
     */
    public int commentPage=1;

    public PostModel(){

    }
    /**
     * Copies post, module, author, counter and media fields from model into this instance.
     * gameName, isSelect, isSelf, loadingFlag, finalPage, commentPage and both comment lists keep
     * their current values. imgList and owerList are assigned by reference, not copied, so a
     * change to either list shows in both models. A null model throws.
     */
    public void addValues(PostModel model){
        this.gameId=model.gameId;
        this.moduleId=model.moduleId;
        this.moduleName=model.moduleName;
        this.moduleLogo=model.moduleLogo;
        this.postNums=model.postNums;
        this.isFollowModule=model.isFollowModule;
        this.owerList=model.owerList;
        this.userId=model.userId;
        this.userIcon=model.userIcon;
        this.userNickname=model.userNickname;
        this.certification=model.certification;
        this.followStatus=model.followStatus;
        this.postId=model.postId;
        this.title=model.title;
        this.content=model.content;
        this.publishTime=model.publishTime;
        this.property=model.property;
        this.isOwer=model.isOwer;
        this.likeNums=model.likeNums;
        this.collectionNums=model.collectionNums;
        this.viewNums=model.viewNums;
        this.commentNums=model.commentNums;
        this.isCollectPost=model.isCollectPost;
        this.isLikePost=model.isLikePost;
        this.imgList=model.imgList;
        this.video=model.video;
        this.videoUrl=model.videoUrl;
        this.videoCover=model.videoCover;
        this.videoCoverShow=model.videoCoverShow;
        this.videoWidth=model.videoWidth;
        this.videoHeight=model.videoHeight;
        this.shareUrl=model.shareUrl;
    }
}
