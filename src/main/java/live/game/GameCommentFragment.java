/*
 * Shows a paged list of game comments with a horizontal strip of talents, and handles liking
 * comments and worshipping talents. Results arrive through CallbackDispatcher, as methods tagged
 * with string ids that match the ids passed to CommentRepository. The fragment therefore registers
 * in onCreateView and unregisters in onDestroy. The first load waits until the fragment becomes
 * visible after onCreate, and every refresh also reloads the talents. Like and worship requests
 * store the tapped item in a pending field, which the matching success callback updates in place.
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

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.find.model.CommentTalentModel;
import live.eyo.app.ui.home.find.model.CommentTalentParse;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameCommentParse;
import live.eyo.app.ui.home.usercenter.LoginActivity;

public class GameCommentFragment extends BaseListFragment implements GameCommentAdapter.CommentClickListener, TalentHorizontalAdapter.TalentSelectListener {
    private static final String ARG_INDEX = "index";

    private List<GameCommentModel> commentList;
    private List<CommentTalentModel> talentList;

    private GameCommentTalentAdapter adapter;

    /**
     * Cleared by the first loadData call, so later visibility changes do not fetch again.
     */
    private boolean firstLoad = true;
    private boolean created;

    public static GameCommentFragment newInstance(int index, String title) {
        GameCommentFragment fragment = new GameCommentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle save) {
        super.onCreate(save);
        created = true;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // setUserVisibleHint can arrive before onCreate. Until created is set, visibility is
        // ignored, and the first load waits for a later visible call.
        if (!created) return;

        if (visible && firstLoad) {
            setContentState(true);
            loadData(true);
        }
    }

    // view
    @Override
    @Nullable
    public View onCreateView(LayoutInflater mInflater, @Nullable ViewGroup vg, @Nullable Bundle save) {
        CallbackDispatcher.getInstance().register(this);
        View root = mInflater.inflate(R.layout.base_list, null);
        setupStatusView(root);
        initViews(save, root);
        initViews(root);
        return root;
    }

    /**
     * Creates both lists and the adapter that shares them, so load callbacks append directly into
     * what the adapter displays.
     */
    private void initViews(View root) {
        commentList = new ArrayList<>();
        talentList = new ArrayList<>();

        refreshLayout.setEnabled(true);

        adapter = new GameCommentTalentAdapter(getActivity(), recycler, commentList);
        adapter.setTalents(talentList, this);
        adapter.setCommentClickListener(this);
        recycler.setAdapter(adapter);
    }

    @CallbackMethod(id = "success")
    private void onCommentsLoaded(GameCommentParse result, boolean refresh) {
        setContentState(false);
        // A refresh replaces the list and a load-more result is appended. The result's pageNext
        // decides whether load-more stays enabled.
        if (refresh) commentList.clear();
        if (result.itemList != null && result.itemList.size() > 0) {
            commentList.addAll(result.itemList);
        }
        adapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        recycler.setCanLoadMore(result.pageNext);
        super.showDataOrEmpty(commentList, result.itemList, "暂无点评");
    }

    private void loadData(boolean refresh) {
        // A refresh restarts at page 1 and also fetches the first 10 talents. The comment page
        // request is sent in both cases.
        if (refresh) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
            CommentRepository.getInstance(getActivity()).loadCommentTalents(this, 10, 1, "successTalent", "error");
        }
        recycler.setLoadingMore(true);
        CommentRepository.getInstance(getActivity()).loadCommentPage(this, pageSize, pageIndex, refresh, "success", "error");
        firstLoad = false;
    }

    @CallbackMethod(id = "successTalent")
    private void onTalentLoaded(CommentTalentParse result) {
        talentList.clear();
        if (result.itemList != null) {
            talentList.addAll(result.itemList);
        }
        adapter.notifyDataSetChanged();
    }

    @CallbackMethod(id = "error")
    private void onCommentsError(Object... data) {
        // data[1] is used as the message text, so this callback expects at least two values.
        super.showMoreData(commentList, data[1].toString());
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        loadData(true);
    }

    @Override
    protected void reloadFirstPage() {
        loadData(true);
    }

    @Override
    public void onLoadMore(CustomRecycler v) {
        // pageIndex is advanced before the request. From page 2, the next request asks for page 3.
        pageIndex += 1;
        loadData(false);
    }

    @Override
    public void onCommentClick(GameCommentModel item) {
        if (isLoggedIn()) {
            // Already-liked comments are ignored. Otherwise the item is held in
            // pendingLikeComment, so the success callback can update it without a lookup.
            if (!item.likedComment) {
                showLoading("正在点赞");
                pendingLikeComment = item;
                CommentRepository.getInstance(getActivity()).loadUserLike(this, item.commentId, 0, "successLike", "errorOpt");
            }
        }
        else {
            showLoginDialog();
        }
    }

    @Override
    public void onTalentSelect(CommentTalentModel item) {
        if (isLoggedIn()) {
            // Already-worshipped talents are ignored. The tapped item waits in pendingWorship for
            // onWorshipSuccess.
            if (!item.worship) {
                showLoading("正在膜拜");
                pendingWorship = item;
                CommentRepository.getInstance(getActivity()).worshipComment(this, item.userId, "successWorship", "errorOpt");
            }
        }
        else {
            showLoginDialog();
        }
    }

    @CallbackMethod(id = "errorOpt")
    private void onOptError(int code, String msg) {
        hideLoading();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private CommentTalentModel pendingWorship;
    @CallbackMethod(id = "successWorship")
    private void onWorshipSuccess() {
        hideLoading();
        pendingWorship.worship = true;
        // Both the flag and the count change locally, so the strip updates without reloading
        // talents.
        pendingWorship.worshipCount += 1;
        adapter.refreshTalentList();
    }

    @CallbackMethod(id = "refreshWorship")
    private void updateWorshipState(CommentTalentModel model) {
        if (talentList != null) {
            for (CommentTalentModel item : talentList) {
                // Matches by userId and marks only the first matching talent as worshipped. Its
                // worshipCount is left unchanged.
                if (item.userId.equals(model.userId)) {
                    item.worship = true;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private GameCommentModel pendingLikeComment;
    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(int position) {
        hideLoading();
        // Only position 0 updates the pending comment and broadcasts refreshComment. Any other
        // position just hides the loading indicator.
        if (position == 0) {
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("refreshComment", true);
            pendingLikeComment.likedComment = true;
            pendingLikeComment.totalLikeNums += 1;
            adapter.notifyDataSetChanged();
        }
    }

    // login
    private Dialog loginDialog;
    private void showLoginDialog() {
        // The dialog is built once and reused. Choosing button 0 opens LoginActivity.
        if (loginDialog == null) {
            loginDialog = DialogUtils.createDefaultDialog(getActivity(), "需要登录才能操作哦", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    if (position == 0) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                }
            });
        }
        loginDialog.show();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... data) {
        // A login change reloads comments and talents from page 1.
        loadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
