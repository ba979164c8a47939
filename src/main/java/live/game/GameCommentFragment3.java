/*
 * Shows a paged list of comments for a game and lets a logged-in user like a comment. Loading
 * starts when setGameId is called. loadComments sends the request through CommentRepository, and
 * the page comes back on the "success" or "error" ids along with the isRefresh flag, which decides
 * whether the list is replaced or appended to. A like goes through onCommentClick, which keeps the
 * comment in pendingLikeComment until "successLike" or "errorLike" answers. An "updateLoginState"
 * broadcast reloads the first page.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameCommentParse;
import live.eyo.app.ui.home.usercenter.LoginActivity;

public class GameCommentFragment3 extends BaseListFragment implements GameCommentAdapter.CommentClickListener {
    private static final String ARG_INDEX = "index";

    /**
     * The comment whose like request is in flight; onLikeSuccess updates it. Only one is tracked,
     * so a second tap before the reply replaces it.
     */
    private GameCommentModel pendingLikeComment;
    private Dialog loginDialog;
    private boolean isLoaded;

    /**
     * Backing list handed to the adapter; changes here become visible after notifyDataSetChanged.
     */
    private List<GameCommentModel> commentList;
    private CommentAdapter commentAdapter;

    /**
     * Set only by setGameId; every request sends whatever it holds.
     */
    private String gameId;
    private boolean canReload = true;

    public static GameCommentFragment3 newInstance(int dataType, String url) {
        GameCommentFragment3 fragment = new GameCommentFragment3();
        Bundle bundle = new Bundle();
        bundle.putInt("index", dataType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        isLoaded = true;
    }

    @Override
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        if (!isLoaded) {
            return;
        }
    }

    private void loadComments(boolean isRefresh) {
        // A refresh restarts at page 1 and re-enables load-more; a load-more keeps the pageIndex
        // that onLoadMore already advanced.
        if (isRefresh) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
        }
        recycler.setLoadingMore(true);
        // isRefresh is passed through so that onCommentsSuccess knows whether to clear the list.
        CommentRepository.getInstance(getActivity()).loadUserComments(this, gameId, pageSize, pageIndex, isRefresh, "success", "error");
        canReload = false;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        // Registered before setupStatusView and initList, ahead of any request, so no callback is
        // missed; onDestroy unregisters.
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_list, null);
        setupStatusView(view);
        initViews(saveInstanceState, view);
        initList(view);
        return view;
    }

    private void initList(View view) {
        commentList = new ArrayList<>();
        // Pull-to-refresh is off; reloads come only from setGameId, retry or a login change.
        refreshLayout.setEnabled(false);

        commentAdapter = new CommentAdapter(getActivity(), recycler, commentList);
        commentAdapter.setCommentClickListener(this);

        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), 1, recycler));
        recycler.setAdapter(commentAdapter);
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
        setContentState(true);
        loadComments(true);
    }

    @CallbackMethod(id = "success")
    private void onCommentsSuccess(GameCommentParse response, boolean isRefresh) {
        setContentState(false);
        // Reports response.itemTotal to the "tabTotalCount" listeners with tab position 1.
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount", getActivity(), Boolean.valueOf(true), 1, response.itemTotal);
        // A refresh clears the list and updates the adapter's header stats; a load-more only
        // appends.
        if (isRefresh) {
            commentList.clear();
            commentAdapter.setStats(response.commentCount, response.talentRank, response.pMoneyReward);
        }
        if (response.itemList != null && response.itemList.size() > 0) {
            commentList.addAll(response.itemList);
        }
        commentAdapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        // The server's pageNext flag decides whether scrolling can trigger another load-more.
        recycler.setCanLoadMore(response.pageNext);

        showDataOrEmpty(commentList, response.itemList, "暂无点评");
    }

    @CallbackMethod(id = "error")
    private void onCommentsError(Object... params) {
        // The base class gets the current list and the error text from params[1].
        showMoreData(commentList, params[1].toString());
    }

    @Override
    protected void reloadFirstPage() {
        loadComments(true);
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        loadComments(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex = pageIndex + 1;
        loadComments(false);
    }

    @Override
    public void onCommentClick(GameCommentModel comment) {
        // A user who is not logged in gets the login dialog; an already-liked comment does
        // nothing.
        if (isLoggedIn()) {
            if (!comment.likedComment) {
                showLoading("正在点赞");
                pendingLikeComment = comment;
                // Like action 0 is sent, and onLikeSuccess acts only when it receives 0.
                CommentRepository.getInstance(getActivity()).loadUserLike(this, pendingLikeComment.commentId, 0, "successLike", "errorLike");
            }
        } else {
            showLoginDialog();
        }
    }

    @CallbackMethod(id = "errorLike")
    private void onLikeError(Object... params) {
        hideLoading();
        Toast.makeText(getActivity(), "点赞失败", Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(int likeAction) {
        hideLoading();
        // Broadcasts "refreshComment", then marks the comment liked and adds one to its count
        // locally without reloading the list.
        if (likeAction == 0) {
            CallbackDispatcher.getInstance().invokeCallbacks("refreshComment", Boolean.valueOf(true));
            pendingLikeComment.likedComment = true;
            pendingLikeComment.totalLikeNums++;
            commentAdapter.notifyDataSetChanged();
            commentAdapter.notifyDataSetChanged();
        }
    }

    private void showLoginDialog() {
        if (loginDialog == null) {
            // Built once. Confirming opens LoginActivity, and after login the "updateLoginState"
            // callback reloads the comments.
            loginDialog = DialogUtils.createDefaultDialog(getActivity(), "需要登录才能操作哦", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogUtils.CONFIRM) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                }
            });
        }
        loginDialog.show();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        loadComments(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
