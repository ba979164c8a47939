package cn.zalvatra.gamesdk.home.model;

import java.io.Serializable;

/**
 * The game that started the SDK: its appKey and channel. Kept in PublicCacheManager under
 * "gameInfo".
 */
public class GameInfo implements Serializable {
    public String appKey = "";
    public String channelId = "";
}
