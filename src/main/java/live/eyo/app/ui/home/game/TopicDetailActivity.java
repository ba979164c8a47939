/*
 * Lists the games of one topic, named by the "topicId" and "title" extras, in a paged,
 * pull-to-refresh list. loadTopics sends pageSize and pageIndex, which come from
 * RefreshLimitActivity, to ApiClient with ids that route the reply to onTopicsLoaded or
 * onLoadError. The refresh flag passed in is handed back to onTopicsLoaded. Refresh, the nav retry
 * and stopRefreshing all restart from page 1, while onLoadMore moves to the next page.
 * REQUEST_CODE and TAG tie this page to download-manager entries that are removed in onDestroy.
 */
package live.eyo.app.ui.home.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.game.ApiClient;
import live.game.CallbackDispatcher;
import live.game.GameDownloadManager;
import live.game.GameListAdapter2;
import live.game.R;
import live.game.VideoPlayerManager;

@ContentView(R.layout.activity_refresh_list)
public class TopicDetailActivity extends RefreshLimitActivity {

    /**
     * Sent with every list request and used in onDestroy to drop the same download group.
     */
    private static final int REQUEST_CODE = 205075;
    private static final String TAG = "TopicDetailActivity";
    private String topicId;
    private String title;
    private List<GameInfo> topicGames;
    private GameListAdapter2 topicAdapter;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        CallbackDispatcher.getInstance().register(this);

        Intent intent = getIntent();
        topicId = intent.getStringExtra("topicId");
        title = intent.getStringExtra("title");
        showMessage(title, 9);
        setupUi();
        initViews(state);
        setupList();

        setLoading(true);
        loadTopics(true);
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);
        if (v.getId() == R.id.button_right) {
            startActivity(new Intent(this, GameSearchActivity.class));
        }
    }

    private void setupList() {
        topicGames = new ArrayList<>();
        refreshLayout.setEnabled(true);
        topicAdapter = new GameListAdapter2(this, recyclerView, topicGames);
        recyclerView.setAdapter(topicAdapter);
    }

    /**
     * A refresh resets to page 1 and re-enables load-more before the request, so a list that had
     * hit its end can page again.
     */
    private void loadTopics(boolean refresh) {
        if (refresh) {
            recyclerView.setCanLoadMore(true);
            pageIndex = 1;
        }
        recyclerView.setLoadingMore(true);
        ApiClient.getInstance(this).loadTopicDetail(this, topicId, pageSize, pageIndex, refresh, REQUEST_CODE, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onTopicsLoaded(GameListParse data, boolean refresh) {
        setLoading(false);
        refreshLayout.setRefreshing(false);

        if (refresh) {
            topicGames.clear();
        }
        if (data.itemList != null && data.itemList.size() > 0) {
            topicGames.addAll(data.itemList);
            topicAdapter.notifyDataSetChanged();
            recyclerView.setLoadingMore(false);
            recyclerView.setCanLoadMore(data.pageNext);
        } else {
            onDataLoadedWithEmptyText(topicGames, data.itemList, "这里什么都没有");
        }
    }

    @CallbackMethod(id = "error")
    private void onLoadError(int code, String msg) {
        setLoading(false);
        refreshLayout.setRefreshing(false);

        // The load-more footer is reset one second later rather than at once; the 1000ms delay is
        // the only timing used.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);

        // Undoes the increment made in onLoadMore so the next attempt asks for the same page; page
        // 1 is never decremented.
        if (pageIndex > 1) pageIndex--;

        // The error message goes to showProgress only when nothing is shown yet; a toast is shown
        // in every case.
        if (topicGames.size() == 0)
            showProgress(msg);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        setLoadingState(false);
        setLoading(true);
        loadTopics(true);
    }

    /**
     * After the base class stops the refresh indicator, the list is reloaded from page 1.
     */
    @Override
    public void stopRefreshing() {
        super.stopRefreshing();
        loadTopics(true);
    }

    /**
     * The page number is advanced here, before the request, and rolled back by onLoadError on
     * failure.
     */
    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        loadTopics(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onBackPressed() {
        if (VideoPlayerManager.getInstance().handleBackPress())
            return;
        super.onBackPressed();
    }

    /**
     * Besides the callback registration, the download group tied to REQUEST_CODE and the listener
     * under TAG are removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_CODE);
        GameDownloadManager.getInstance(this).removeListener(TAG);
    }

    @Override
    public String getPageName() {
        // Built from the "title" extra, so it reads "null-专题详情页面" if the extra was missing.
        return title + "-专题详情页面";
    }

}
