/*
 * Models one game both as a parsed response object and as a row of the xUtils gameinfo table,
 * keyed by gameId. Fields marked @Column are the table's columns; paging fields, nested lists and
 * local flags are not. Three convert methods turn JSON text held in screenshot, gameTag and topTag
 * into typed lists and store them in screenshots, tagList and topTags. Equality depends only on
 * gamePackage and gameId.
 */
package live.eyo.app.ui.home.game.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.eyo.app.download.impl.DownloadInfo;
import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.BaseModel;

import org.json.JSONArray;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "gameinfo")
public class GameInfo extends BaseModel implements Serializable {
    /**
     * Fixed so serialized GameInfo instances stay readable as the class changes; altering it makes
     * earlier serialized data fail to deserialize.
     */
    static final long serialVersionUID = 268374533L;

    //分页
    public int pageCurrent;
    public int pageTotal;
    public boolean pageNext;

    /**
     * The id column, so gameId identifies the stored row.
     */
    @Column(isId = true, name = "gameId")
    public String gameId = "";
    @Column(name = "gameName")
    public String gameName = "";
    /**
     * Field gameIcon is stored under column userIcon; the column name, not the field name, is what
     * rows already on disk use.
     */
    @Column(name = "userIcon")//目前为游戏图标
    public String gameIcon = "";
    /**
     * Raw JSON array text that convertScreenshot parses into screenshots.
     */
    @Column(name = "screenshot")
    public String screenshot = "";
    @Column(name = "downloadUrl")
    public String downloadUrl = "";
    @Column(name = "versionCode")
    public int versionCode;
    @Column(name = "gameVersion")
    public String gameVersion = "";
    @Column(name = "gameSize")
    public int gameSize;//单位 K 或更改为 B
    @Column(name = "gamePackage")
    public String gamePackage = "";
    @Column(name = "gameDesc")
    public String gameDesc = "";
    @Column(name = "gamePlatform")
    public String gamePlatform = "";
    @Column(name = "appKey")
    public String appKey = "";
    @Column(name = "cpName")
    public String cpName = "";
    @Column(name = "md5")
    public String md5 = "";
    @Column(name = "topTag")
    public String topTag = "";
    /**
     * JSON array text parsed by convertTagList into tagList; topTag above is parsed the same way
     * by convertTopTags.
     */
    @Column(name = "gameTag")
    public String gameTag = "";//游戏标签
    @Column(name = "commentAmount")
    public int commentAmount;
    @Column(name = "gameStatus")
    public int gameStatus;//游戏状态  0=审核中  1=已上架 2=未通过
    @Column(name = "lastLoginTime")
    public long lastLoginTime;//最近游玩时间
    @Column(name = "gameDiscount")
    public String gameDiscount = "";//游戏折扣
    @Column(name = "giftAmount")
    public int giftAmount;//礼包总数
    @Column(name = "state")
    public int state;//是否下架状态中   1-待审核  2-审核通过  3-已下架   4-不通过
    @Column(name = "gameCoverImg")
    public String gameCoverImg = "";//游戏封面图
    @Column(name = "serviceAmount")
    public int serviceAmount;//游戏开服信息
    @Column(name = "communityAmount")
    public int communityAmount;//社区贴子数量
    @Column(name = "gameDescShort")
    public String gameDescShort = "";//游戏简描述
    @Column(name = "discountRank")
    public int discountRank;
    @Column(name = "downloadRank")
    public int downloadRank;
    @Column(name = "playRank")
    public int playRank;
    @Column(name = "gameBannerVideo")
    public String gameBannerVideo = "";
    @Column(name = "shareUrl")
    public String shareUrl;
    @Column(name = "uploadingTime")
    public long uploadingTime;//上架时间
    @Column(name = "isVideo")
    public boolean isVideo;
    @Column(name = "updateTime")
    public long updateTime;
    @Column(name = "standAlone")
    public int standAlone;// 0非单机，1标记单机
    @Column(name = "reservation")
    public boolean reservation = false; //是否可预约

    public String gameBanner = "";

    @Column(name = "style")
    public String style = "";//1:竖版；2:横版
    @Column(name = "gameLang")
    public String gameLang = "";
    @Column(name = "informationAmount")
    public int informationAmount;
    @Column(name = "videoDuration")
    public int videoDuration;//视频时长秒为单位
    @Column(name = "videoSize")
    public int videoSize;//B 为单位
    @Column(name = "transactionAmount")
    public int transactionAmount;//交易总数量

    /**
     * These lists start as the shared immutable empty list; replace one with a new list before
     * adding, or add throws UnsupportedOperationException.
     */
    public List<GiftModel> gifts = Collections.emptyList();
    public List<QQGroupModel> qqList = Collections.emptyList();
    public List<GameNewServerModel> services = Collections.emptyList();
    public List<InformationModel> informItemList = Collections.emptyList();
    public List<PostModel> postVideoList = Collections.emptyList();
    public List<GoodsInfo> goodsList = Collections.emptyList();
    public List<UserInfo> usrPlayList = Collections.emptyList();
    public List<GameInfo> relatedGameList = Collections.emptyList();//相似游戏

    //是否是回收站游戏
    public boolean recycler;
    /**
     * Filled by convertScreenshot; each call replaces the list.
     */
    public List<String> screenshots = Collections.emptyList();
    public List<GameTag> tagList = Collections.emptyList();
    public List<TopTag> topTags = Collections.emptyList();
    /**
     * Transient, so it is left out of Java serialization and is null in a deserialized copy.
     */
    public transient DownloadInfo downloadInfo;

    public boolean isSelect;
    public String position = ""; // 记录查询的位置
    public boolean followState; // 是否关注这个游戏
    public int onsaleNum = 0;

    /**
     * Replaces screenshots with a new list before parsing, so text that is not a JSON array (an
     * empty string included) leaves it empty instead of keeping old values; the error is only
     * printed. Empty entries are dropped, e.g. ["a.jpg","","b.jpg"] gives [a.jpg, b.jpg].
     */
    public List<String> convertScreenshot() {
        screenshots = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(screenshot);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.optString(i);
                if (!TextUtils.isEmpty(url)) {
                    screenshots.add(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshots;
    }

    /**
     * Parses gameTag with fastjson into GameTag objects and stores them in tagList. A null parse
     * result and a thrown exception both become a new empty ArrayList, so this never returns null.
     */
    public List<GameTag> convertTagList() {
        try {
            tagList = JSON.parseArray(gameTag, GameTag.class);
            if (tagList == null) {
                tagList = new ArrayList<>();
            }
        } catch (Exception e) {
            tagList = new ArrayList<>();
        }
        return tagList;
    }

    /**
     * Parses topTag into TopTag objects; a parse exception becomes a new empty list.
     */
    public List<TopTag> convertTopTags() {
        try {
            topTags = JSON.parseArray(topTag, TopTag.class);
        } catch (Exception e) {
            topTags = new ArrayList<>();
        }
        return topTags;
    }

    /**
     * Two games are equal when both gamePackage and gameId match; version, download state and
     * every other field are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        GameInfo compare = (GameInfo) obj;
        return compare.gamePackage.equals(gamePackage) && compare.gameId.equals(gameId);
    }

    /**
     * Tag parsed from gameTag; equality compares tagId only, so two tags with the same id but
     * different names count as the same.
     */
    public static class GameTag implements Serializable {
        public String tagId = "";
        public String tagName = "";
        public int tagType;

        @Override
        public boolean equals(Object obj) {
            super.equals(obj);
            GameTag compare = (GameTag) obj;
            return tagId.equals(compare.tagId);
        }
    }

    public static class TopTag implements Serializable {
        public String name = "";
        public String color = "";
    }

    /**
     * Non-static inner class, so every instance is tied to an enclosing GameInfo object.
     */
    public class QQGroupModel implements Serializable {
        public String qqName;
        public String qqNumber;
        public String qqKey;
    }
}
