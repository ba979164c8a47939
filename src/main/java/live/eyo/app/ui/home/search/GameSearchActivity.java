/*
 * Game search screen built on BaseSearchActivity: it supplies the hint, title, history key and
 * game search request, and enables suggestions. Alongside the history it fills a four-column
 * hot-games grid from SearchService. It also builds tag chips from a tag list cached in DataCache,
 * and each chip opens GameTagListActivity. Search results page into searchResults through
 * successSearch, which clears on a first page and appends later pages. The results adapter is
 * registered with GameDownloadManager under REQUEST_TAG, and onDestroy removes it together with
 * both request groups.
 */
package live.eyo.app.ui.home.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.game.R;
import live.eyo.app.ui.customview.WrapLinearLayout;
import live.eyo.app.ui.home.game.GameTagListActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.GameDownloadManager;
import live.game.SearchService;
import live.game.GridSpacingDecoration;
import live.game.GameTagFragment;
import live.game.GameListAdapter;
import live.game.GameListAdapter3;

/**
 * 游戏搜索页面
 */
@ContentView(R.layout.activity_game_search)
public class GameSearchActivity extends BaseSearchActivity {

    /**
     * Request codes passed to SearchService and removed as download-manager groups in onDestroy.
     */
    private static final int REQUEST_HOT = 18;// 热搜请求
    private static final int REQUEST_SEARCH = 19;// 搜索
    private List<GameInfo> hotGames;
    private List<GameInfo> searchResults;// 搜索结果集合
    private GameListAdapter3 hotAdapter;
    private GameListAdapter searchAdapter;
    private LinearLayout tagsContainer;// 标签布局，最外层
    private WrapLinearLayout tagsLayout;// 标签控件

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the newest one.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base setup runs first, so hotRecycler and the history views are already bound when
        // the adapters below attach.
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        hotGames = new ArrayList<>();// 热门
        hotAdapter = new GameListAdapter3(this, hotGames);
        hotRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        // Four columns with 10 dp spacing converted to pixels.
        hotRecycler.addItemDecoration(new GridSpacingDecoration(4, DensityUtils.dpToPx(this, 10.0F), false));
        hotRecycler.setAdapter(hotAdapter);
        searchResults = new ArrayList<>();// 搜索得到的数据
        searchAdapter = new GameListAdapter(this, recyclerView, searchResults, null);
        refreshLayout.setEnabled(true);
        recyclerView.setAdapter(searchAdapter);
        // Registered under REQUEST_TAG; onDestroy removes it by the same tag.
        GameDownloadManager.getInstance(this).addListener(REQUEST_TAG, searchAdapter);//监听回调标记
        initSuggestions();
    }

    /**
     * Private, so this doesn't override the base class's initSuggestions; it builds tag chips
     * rather than keyword suggestions.
     */
    private void initSuggestions() {
        tagsLayout = (WrapLinearLayout) findViewById(R.id.tagsLayout);
        tagsContainer = (LinearLayout) findViewById(R.id.tagsContainer);
        List<GameInfo.GameTag> tags = (List<GameInfo.GameTag>) DataCache.getInstance().get("GameTagList", new ArrayList<GameInfo.GameTag>());//游戏标签
        // Without cached tags, the whole tag section is hidden.
        if (tags.size() > 0) {
            tagsContainer.setVisibility(View.VISIBLE);//显示标签布局
            for (int i = 0; i < tags.size(); i++) {
                View tag = View.inflate(this, R.layout.item_search_suggest, null);//标签子控件
                TextView tagView = (TextView) tag.findViewById(R.id.tagText);
                tagView.setText(tags.get(i).tagName);//标签名字
                // The chip keeps its GameTag so the click handler can read the id and name back.
                tagView.setTag(tags.get(i));
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameInfo.GameTag gameTag = (GameInfo.GameTag) v.getTag();
                        openTagList(gameTag.tagId, gameTag.tagName);//打开标签游戏列表
                    }
                });
                tagsLayout.addView(tag);
            }
        } else {
            tagsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 打开标签页
     */
    private void openTagList(String tagId, String title) {
        GameTagFragment.TagParams params = new GameTagFragment.TagParams();
        Map<String, String> tagParams = new HashMap<>();
        tagParams.put("tagId", tagId);
        params.tagParams = tagParams;
        params.tagName = title;
        params.apiModule = "gameFour";
        params.apiMethod = "showByTags2";
        // The tag query parameters are handed over through DataCache under "params", not through
        // Intent extras.
        DataCache.getInstance().put("params", params);
        startActivity(new Intent(this, GameTagListActivity.class));
    }

    @Override
    protected void loadHotWords() {
        SearchService.getInstance(this).loadHotSearch(this, REQUEST_HOT, "successHot", "errorHot");
    }

    @Override
    protected void doSearch(String keyword, boolean isClear) {
        keyword = filterKeyword(keyword);// 过滤后的关键字
        // The keyword is filtered here because stopRefreshing and onLoadMore pass the raw input
        // text.
        SearchService.getInstance(this).searchGames(this, keyword, pageSize, pageIndex, isClear, REQUEST_SEARCH, "successSearch", "errorSearch");
    }

    /**
     * 搜索成功
     */
    @CallbackMethod(id = "successSearch")
    private void onSearchSuccess(GameListParse response, boolean isClear) {
        setLoading(false);
        // Mirrors doSearch's isClear: first-page searches drop the old results, and load-more
        // pages append. The results view is shown even when nothing matched, and the total is
        // reported.
        if (isClear) 
        {
            searchResults.clear();//清空搜索结果
        }
        if (response.itemList != null && response.itemList.size() > 0) {
            searchResults.addAll(response.itemList);
            searchAdapter.notifyDataSetChanged();
        }
        switchState(STATE_RESULT);//切换到结果页
        reportSearch(response.itemTotal);
        super.onDataLoadedWithEmptyText(searchResults, response.itemList, "没有搜索结果，请更换关键字");
    }

    /**
     * 搜索失败
     */
    @CallbackMethod(id = "errorSearch")
    private void onSearchError(int errorCode, String errorMessage) {
        super.onLoadFailed(searchResults, errorMessage);
    }

    /**
     * 热搜请求成功
     */
    @CallbackMethod(id = "successHot")
    private void onHotSuccess(GameListParse response) {
        // A non-empty hot list replaces the old entries and re-enters the history state, which
        // also ends loading; an empty one hides the hot section and leaves the list untouched.
        if (response.itemList != null && response.itemList.size() > 0) {
            hotGames.clear();
            hotGames.addAll(response.itemList);//得到热门游戏集合
            hotAdapter.notifyDataSetChanged();//适配器数据刷新
            hotLayout.setVisibility(View.VISIBLE);//显示热门布局
            switchState(STATE_HISTORY);//切换状态
        } else {
            hotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 热搜请求失败
     */
    @CallbackMethod(id = "errorHot")
    private void onHotError(Object... params) {
        // Only turns loading off; the hot section stays as it was.
        setLoading(false);
    }

    @Override
    protected SearchConfig createConfig() {
        // Enables keyword suggestions in the base class.
        return new SearchConfig("", true);
    }

    @Override
    protected String getHistoryKey() {
        return historyKey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both request groups and the download listener registered in initViews.
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_HOT);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_SEARCH);
        GameDownloadManager.getInstance(this).removeListener(REQUEST_TAG);// 删除下载监听回调
    }

    @Override
    protected String getHint() {
        return "搜索游戏";
    }

    @Override
    protected String getTitleText() {
        return "热门";
    }
}
