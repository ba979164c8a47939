/*
 * Shows a paged list of video posts and keeps it current across refresh, load-more, retry and
 * login changes. Each request goes through PostRepository with the ids success and error, which
 * CallbackDispatcher routes to onPostsLoaded and onPostsError while the fragment is registered.
 * The reloading flag, set before a request, tells onPostsLoaded whether to replace the list or
 * append to it. The first page is requested as soon as the view is created.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.model.PostModelParse;

public class VideoListFragment extends BaseListFragment {
    private static final String ARG_INDEX = "index";

    public static VideoListFragment newInstance(int index, String title) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    private List<PostModel> posts;
    private PostVideoAdapter adapter;
    private boolean reloading;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View root = View.inflate(getActivity(), R.layout.base_list, null);
        ViewInjector.inject(this, root);
        setupStatusView(root);
        initViews(savedInstanceState, root);
        initAdapter();
        setContentState(true);
        loadPage();
        return root;
    }

    private void initAdapter() {
        posts = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new PostVideoAdapter(getActivity(), recycler, posts);
        recycler.setAdapter(adapter);
    }

    private void loadPage() {
        PostRepository.getInstance(getActivity()).loadVideoList(this, pageSize, pageIndex, "success", "error");
    }

    private void reloadPosts() {
        // Reloads everything held so far in one request from page 1. With 25 posts loaded it asks
        // for 25, and with none it uses the normal page size.
        int pageSize = posts != null && posts.size() != 0? posts.size(): this.pageSize;
        PostRepository.getInstance(getActivity()).loadVideoList(this, pageSize, 1, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onPostsLoaded(PostModelParse result) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        setPlaceholderState(false);

        // Set by reloadFirstPage and by login changes, and cleared by onLoadMore, so only a
        // load-more result is appended.
        if (reloading) posts.clear();
        // An empty page ends load-more. The empty view appears only when no posts are held at all.
        if (result.itemList != null && result.itemList.size() > 0) {
            posts.addAll(result.itemList);
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(result.pageNext);
        } else {
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(false);
            if (posts.size() == 0) {
                showEmptyState(R.mipmap.ic_state_empty, "暂无视频", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onPostsError(Object... data) {
        this.setContentState(false);
        refreshLayout.setRefreshing(false);
        // The load-more indicator is reset after a one-second delay rather than at once.
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Undoes the increment from onLoadMore so the failed page is requested again. A failure at
        // page 3 leaves pageIndex at 2, and the next load-more asks for page 3 again.
        if (pageIndex > 1) {
            pageIndex -= 1;
        }
        // The error view replaces only an empty list. When posts are already shown, they stay
        // visible.
        if (posts.size() == 0) {
            this.showRefreshError(data[1].toString());
        }
    }

    @CallbackMethod(id = "updatePostOpt")
    private void onPostOptUpdate(String postId, int type) {
        adapter.notifyDataSetChanged();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... data) {
        // pageIndex is left unchanged, because reloadPosts always asks for page 1, sized to the
        // current post count.
        reloading = true;
        reloadPosts();
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        loadPage();
    }

    @Override
    protected void reloadFirstPage() {
        refreshLayout.setRefreshing(true);
        // A pull-to-refresh restarts paging and replaces the list when the first page arrives.
        pageIndex = 1;
        reloading = true;
        loadPage();
    }

    @Override
    public void onLoadMore(CustomRecycler v) {
        pageIndex += 1;
        reloading = false;
        loadPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
