/*
 * Stand-in for the app's API server, which can't be had: the game catalogue (area B of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Game tab: banners, notices, the recommend sections, the recommended games, and the lists
 * its entries open (rankings, new games, games by tag, topics), plus the tag list.
 */
final class GameArea {

    private final Store store;

    GameArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/app/homeEyo/banner", this::banners);
        routes.open("/app/homeEyo/appHomeNotice", this::notices);
        routes.open("/app/homeEyo/homeFirstPart", this::sections);
        routes.open("/app/homeEyo/recommendGameList", this::recommended);
        routes.open("/app/game3rd/getRankList", this::ranking);
        routes.open("/app/game3rd/getAllGames", req -> Reply.ok(Store.page(store.gamesJson(store.released(), req.user), req, 10)));
        routes.open("/app/gameFour/showByTags2", this::byTag);
        routes.open("/app/searchEyo/getGameTagList", this::tags);
        routes.open("/app/topicEyo/recommendedTopics", this::topics);
        routes.open("/app/topicEyo/getTopicDetail", this::topicGames);
    }

    private Reply banners(Request req) {
        JSONArray banners = new JSONArray();
        for (JSONObject seeded : store.list("banners")) {
            JSONObject banner = new JSONObject(true);
            banner.put("type", seeded.getIntValue("type"));
            banner.put("title", seeded.getString("title"));
            banner.put("imagePath", seeded.getString("imagePath"));
            banner.put("url", seeded.getString("url"));
            if (seeded.containsKey("gameId")) {
                banner.put("gameInfo", store.gameJson(seeded.getString("gameId"), req.user));
            }
            banners.add(banner);
        }
        JSONObject out = new JSONObject();
        out.put("banners", banners);
        return Reply.ok(out);
    }

    private Reply notices(Request req) {
        JSONObject out = new JSONObject();
        out.put("resultList", store.seed.getJSONArray("notices"));
        return Reply.ok(out);
    }

    /** Style 1 new games, 2 topics, 3 previews; each seeded section names its games or topics. */
    private Reply sections(Request req) {
        JSONArray sections = new JSONArray();
        for (JSONObject seeded : store.list("homeSections")) {
            JSONObject section = new JSONObject(true);
            section.put("id", seeded.getString("id"));
            section.put("label", seeded.getString("label"));
            section.put("type", seeded.getString("type"));
            section.put("style", seeded.getIntValue("style"));
            List<Object> ids = seeded.containsKey("games") ? seeded.getJSONArray("games") : new ArrayList<>();
            section.put("itemList", store.gamesJson(ids, req.user));
            JSONArray topics = new JSONArray();
            JSONArray topicIds = seeded.getJSONArray("topics");
            for (JSONObject topic : store.list("topics")) {
                if (topicIds != null && topicIds.contains(topic.getString("id"))) {
                    topics.add(topicJson(topic));
                }
            }
            section.put("topicList", topics);
            sections.add(section);
        }
        JSONObject out = new JSONObject();
        out.put("resultList", sections);
        return Reply.ok(out);
    }

    private Reply recommended(Request req) throws Reply.Fault {
        return Reply.ok(Store.page(store.gamesJson(store.seed.getJSONArray("recommend"), req.user), req, 10));
    }

    private Reply ranking(Request req) throws Reply.Fault {
        int action = req.getInt("action", 0);
        if (action < 0 || action > 2) {
            throw new Reply.Fault("没有这个榜单");
        }
        return Reply.ok(Store.page(store.gamesJson(store.ranking(action), req.user), req, 10));
    }

    /** The released games carrying the tag, with every tag for the chips. */
    private Reply byTag(Request req) throws Reply.Fault {
        String tagId = req.need("tagId");
        List<JSONObject> tagged = new ArrayList<>();
        for (JSONObject game : store.released()) {
            JSONArray tags = game.getJSONArray("tags");
            if (tags != null && tags.contains(tagId)) {
                tagged.add(game);
            }
        }
        JSONObject out = Store.page(store.gamesJson(tagged, req.user), req, 0);
        out.put("tagList", store.seed.getJSONArray("tags"));
        return Reply.ok(out);
    }

    private Reply tags(Request req) {
        JSONObject out = new JSONObject();
        out.put("gameTag", JSON.toJSONString(store.seed.getJSONArray("tags")));
        return Reply.ok(out);
    }

    private static JSONObject topicJson(JSONObject topic) {
        JSONObject out = new JSONObject(true);
        out.put("id", topic.getString("id"));
        out.put("topicName", topic.getString("topicName"));
        out.put("subtitle", topic.getString("subtitle"));
        out.put("topicImageUrl", topic.getString("topicImageUrl"));
        return out;
    }

    private Reply topics(Request req) throws Reply.Fault {
        List<JSONObject> topics = new ArrayList<>();
        for (JSONObject topic : store.list("topics")) {
            topics.add(topicJson(topic));
        }
        return Reply.ok(Store.page(topics, req, 10));
    }

    private Reply topicGames(Request req) throws Reply.Fault {
        String topicId = req.need("topicId");
        for (JSONObject topic : store.list("topics")) {
            if (topicId.equals(topic.getString("id"))) {
                return Reply.ok(Store.page(store.gamesJson(topic.getJSONArray("games"), req.user), req, 10));
            }
        }
        throw new Reply.Fault(Reply.NOT_FOUND, "专题不存在");
    }
}
