/*
 * Stand-in for the app's API server, which can't be had: game search (area C of the notes).
 */
package apistub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches the released games by a keyword found in the name, the short description, the maker
 * or a tag name; suggests the names and tags that hold the keyword; and answers the hot games,
 * the ones searches found most often, then the most played.
 */
final class SearchArea {

    private static final int HOT_GAMES = 8;
    private static final int SUGGESTIONS = 10;

    private final Store store;

    SearchArea(Store store) {
        this.store = store;
    }

    void register(Routes routes) {
        routes.open("/app/searchEyo/hotsearch", this::hot);
        routes.open("/app/search/contactWords", this::words);
        routes.open("/app/search/searchGameList", this::search);
    }

    private Reply search(Request req) throws Reply.Fault {
        String keyword = keyword(req);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject game : store.released()) {
            if (matches(game, keyword)) {
                found.add(game);
            }
        }
        if (req.getInt("pageNumber", 1) <= 1) {
            for (JSONObject game : found) {
                store.searchHits.merge(game.getString("gameId"), 1, Integer::sum);
            }
        }
        return Reply.ok(Store.page(store.gamesJson(found, req.user), req, 10));
    }

    private Reply words(Request req) throws Reply.Fault {
        String keyword = keyword(req);
        Set<String> words = new LinkedHashSet<>();
        for (JSONObject game : store.released()) {
            if (game.getString("gameName").contains(keyword)) {
                words.add(game.getString("gameName"));
            }
            for (Object tag : store.tagsOf(game)) {
                if (((JSONObject) tag).getString("tagName").contains(keyword)) {
                    words.add(((JSONObject) tag).getString("tagName"));
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("itemList", new JSONArray(new ArrayList<Object>(words).subList(0, Math.min(SUGGESTIONS, words.size()))));
        return Reply.ok(out);
    }

    private Reply hot(Request req) {
        List<JSONObject> games = store.released();
        games.sort(Comparator.comparingInt((JSONObject g) -> store.searchHits.getOrDefault(g.getString("gameId"), 0))
                .thenComparingInt(g -> g.getIntValue("plays")).reversed());
        JSONObject out = new JSONObject();
        out.put("itemList", store.gamesJson(games.subList(0, Math.min(HOT_GAMES, games.size())), req.user));
        return Reply.ok(out);
    }

    private static String keyword(Request req) throws Reply.Fault {
        String keyword = req.get("contactWords");
        if (keyword.isEmpty()) {
            throw new Reply.Fault("请输入搜索关键字");
        }
        return keyword;
    }

    private boolean matches(JSONObject game, String keyword) {
        String text = game.getString("gameName") + "\n" + game.getString("gameDescShort") + "\n" + game.getString("cpName");
        if (text.toLowerCase().contains(keyword.toLowerCase())) {
            return true;
        }
        for (Object tag : store.tagsOf(game)) {
            if (((JSONObject) tag).getString("tagName").contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
