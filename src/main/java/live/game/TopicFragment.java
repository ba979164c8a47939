/*
 * Pages through topics into a TopicPairAdapter backed by topicList. The first page loads in
 * onCreateView. loadData never changes pageIndex itself; its callers set the page before calling
 * it. onSuccess fills the list and uses info.pageNext to decide whether more pages can load.
 * Callbacks arrive through CallbackDispatcher, registered in onCreate and unregistered in
 * onDestroy.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.TopicModel;
import live.eyo.app.ui.home.game.model.TopicParse;

public class TopicFragment extends BaseListFragment{

    private TopicPairAdapter adapter;
    private List<TopicModel> topicList;

    public static TopicFragment newInstance(int columnCount, String title) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_list, null);
        setupStatusView(view);
        initViews(savedInstanceState, view);
        initAdapter();
        setContentState(true);
        loadData(true);

        return view;
    }

    private void initAdapter(){
        topicList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        // Adds 10dp of padding above and below the list.
        recycler.setPadding(0, DensityUtils.dip2px(getActivity(), 10.0F), 0, DensityUtils.dip2px(getActivity(), 10.0F));
        adapter = new TopicPairAdapter(getActivity(), recycler, topicList);
        recycler.setAdapter(adapter);
    }

    /**
     * pageIndex is set by the callers. reloadFirstPage resets it to 1 before calling, and onLoadMore
     * advances it.
     */
    private void loadData(boolean isRefresh) {

        ApiClient.getInstance(getActivity()).loadTopics(this, pageSize, pageIndex, isRefresh, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onSuccess(TopicParse info, boolean isRefresh) {
        // On success the loading state and the pull-to-refresh spinner are cleared before the list
        // is updated.
        setContentState(false);
        refreshLayout.setRefreshing(false);

        if(isRefresh){
            topicList.clear();
        }

        // The load-more flags change only for a page that has items; an empty page leaves them as
        // they were.
        if(info.itemList != null && info.itemList.size() > 0){
            topicList.addAll(info.itemList);
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            // The server's pageNext flag decides whether onLoadMore can ask for another page.
            recycler.setCanLoadMore(info.pageNext);
        }

        // showDataOrEmpty is also given the text to use when there are no topics.
        super.showDataOrEmpty(topicList, info.itemList, "暂无专题");
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        // The second callback argument is used as the error message.
        super.showMoreData(topicList, params[1].toString());
    }

    @Override
    protected void onRetry() {
        setErrorState(false);
        setContentState(true);
        // A retry reloads as a refresh at the current pageIndex.
        loadData(true);
    }

    @Override
    protected void reloadFirstPage() {
        // The first-page reset is done here because loadData does not do it.
        pageIndex = 1;
        loadData(true);
    }

    @Override
    public void onLoadMore(CustomRecycler refreshView) {
        pageIndex ++;
        loadData(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
