/*
 * Shows one comment with its paged replies and lets the user like, reply to or delete them.
 * onCreate registers with CallbackDispatcher, builds the adapter over the shared replies list,
 * reads commentId from the intent and starts loadComments(true). Requests go through
 * CommentRepository with string ids, and results come back to the @CallbackMethod handlers
 * carrying the same ids, which update comment, replies and the like icon and then notify the
 * adapter. A click stores its target in replyReply and replyTarget, and the later reply, like or
 * delete handlers read that stored target.
 */
package live.eyo.app.ui.home.game.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameReplyModel;
import live.eyo.app.ui.home.game.model.GameReplyParse;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.game.CallbackDispatcher;
import live.game.CommentRepository;
import live.game.DialogUtils;
import live.game.GameCommentAdapter2;
import live.game.ReplyPopup;

@ContentView(R.layout.activity_comment_detail)
public class CommentDetailActivity extends RefreshLimitActivity
        implements ReplyPopup.ReplyListener, GameCommentAdapter2.OnCommentActionListener {
    /**
     * Null until the "successDetail" result arrives, so onReply and the comment-like path check it
     * first.
     */
    private GameCommentModel comment;
    private GameCommentAdapter2 adapter;
    private List<GameReplyModel> replies;
    private String commentId;
    /**
     * Created on the first reply click and reused afterwards, so the popup keeps one instance.
     */
    private ReplyPopup replyInputDialog;
    /**
     * The reply chosen by the most recent reply, like or delete click; the success handlers modify
     * this object, not one passed back with the result.
     */
    private GameReplyModel replyReply;
    private Dialog loginDialog;
    /**
     * 0 means the reply goes to the comment itself and 1 means it goes to replyReply; set in
     * onReplyClick and read in onReply.
     */
    private int replyTarget;

    @ViewInject(R.id.iconLike)
    private ImageView likeIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request is sent and unregistered in onDestroy.
        CallbackDispatcher.getInstance().register(this);

        // 初始化页面
        showMessage("点评详情", 1);
        setupUi();
        initViews(savedInstanceState);
        initAdapter();
        // Must be read before loadComments, because it is sent as the request parameter.
        commentId = getIntent().getStringExtra("commentId");
        setLoading(true);
        loadComments(true);
    }

    private void initAdapter() {
        replies = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new GameCommentAdapter2(this, recyclerView, replies);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A refresh resets pageIndex to 1 and also reloads the comment detail; both a refresh and a
     * load-more then request one page of replies. For example, after two load-mores pageIndex is
     * 3, and a refresh sets it back to 1.
     */
    private void loadComments(boolean isRefresh) {
        if (isRefresh) {
            pageIndex = 1;
            recyclerView.setCanLoadMore(true);
            CommentRepository.getInstance(this)
                    .loadCommentDetail(this, commentId, "successDetail", "error");
        }
        recyclerView.setLoadingMore(true);
        Map<String, String> params = new HashMap<>();
        params.put("commentId", commentId);
        params.put("pageSize", pageSize + "");
        params.put("pageNumber", pageIndex + "");
        CommentRepository.getInstance(this)
                .loadCommentReplies(this, params, isRefresh, "success", "error");
    }

    /**
     * The result is stored even when null, but the icon and adapter are only touched for a
     * non-null comment.
     */
    @CallbackMethod(id = "successDetail")
    private void onDetailLoaded(GameCommentModel comment) {
        this.comment = comment;
        if (comment != null) {
            likeIcon.setImageResource(this.comment.likedComment ?
                    R.drawable.like : R.drawable.like_normal);
            adapter.setComment(comment);
        }
    }

    /**
     * isRefresh comes back from the request, so a refresh clears the list before adding page 1 and
     * a load-more appends. An empty page disables loading only when the list is also empty, and
     * parse.pageNext decides whether another page may be requested.
     */
    @CallbackMethod(id = "success")
    private void onRepliesLoaded(GameReplyParse parse, boolean isRefresh) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        if (isRefresh) {
            replies.clear();
        }
        recyclerView.setEnableLoad(true);
        if (parse.itemList != null && parse.itemList.size() > 0) {
            replies.addAll(parse.itemList);
            adapter.notifyDataChanged();
        } else {
            adapter.notifyDataChanged();
            if (replies.size() == 0) {
                recyclerView.setEnableLoad(false);
            }
        }
        recyclerView.setLoadingMore(false);
        recyclerView.setCanLoadMore(parse.pageNext);
    }

    /**
     * The second callback argument is used as the error text; the base class gets the current
     * replies for its failure display.
     */
    @CallbackMethod(id = "error")
    private void onRequestError(Object... data) {
        refreshLayout.setRefreshing(false);
        super.onLoadFailed(replies, data[1].toString());
    }

    /**
     * Both views act on the comment itself, with a null reply and type 0.
     */
    @ViewClick(values = {R.id.sendInput, R.id.iconLike})
    private void onViewClick(final View view) {
        switch (view.getId()) {
            // 点击回复输入框
            case R.id.sendInput:
                onReplyClick(null, 0);
                break;
            // 点赞
            case R.id.iconLike:
                onReplyLikeClick(null, 0);
                break;
        }
    }

    /**
     * Type 0 likes the comment and type 1 likes a reply; items already liked send no request. The
     * reply is stored so onLikeSuccess can mark it.
     */
    @Override
    public void onReplyLikeClick(GameReplyModel reply, int type) {
        if (isLoggedIn()) {
            if (type == 0 && comment != null && !comment.likedComment) {
                showProgressDialog("正在点赞");
                CommentRepository.getInstance(this)
                        .loadUserLike(this, comment.commentId, type, "successLike", "errorOpt");
            } else if (type == 1) {
                if (reply != null && !reply.likedReply) {
                    replyReply = reply;
                    showProgressDialog("正在点赞");
                    CommentRepository.getInstance(this)
                            .loadUserLike(this, replyReply.replyId, type, "successLike",
                                    "errorOpt");
                }
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * Sends a like for the comment passed in by the adapter, unless it is already liked.
     */
    @Override
    public void onCommentLikeClick(GameCommentModel reply, int type) {
        if (!reply.likedComment) {
            showProgressDialog("正在点赞");
            CommentRepository.getInstance(this)
                    .loadUserLike(this, reply.commentId, type, "successLike", "errorOpt");
        }
    }

    /**
     * Only type 1, deleting a reply, is handled; the reply is stored so onDeleteSuccess can remove
     * it from the list.
     */
    @Override
    public void onReplyOwnerClick(GameReplyModel reply, int type) {
        if (type == 1) {
            if (reply != null) {
                replyReply = reply;
                showProgressDialog("正在删除");
                CommentRepository.getInstance(this)
                        .deleteComment(this, replyReply.replyId, type, "successDelete", "errorOpt");
            }
        }
    }

    /**
     * A null reply means replying to the comment, with the hint "写回复"; otherwise the hint names
     * the reply's sender.
     */
    @Override
    public void onReplyClick(GameReplyModel reply, int replyType) {
        if (isLoggedIn()) {
            replyReply = reply;
            replyTarget = replyType;
            if (replyInputDialog == null) {
                replyInputDialog = new ReplyPopup(this, this);
            }
            replyInputDialog.setHint(reply == null ? "写回复" : "回复 " + reply.sendNickname);
            replyInputDialog.show();
        } else {
            showLoginDialog();
        }
    }

    /**
     * For target 0 the receiver is the comment's author. For target 1 the receiver is the stored
     * reply's sender, and the request also sends that reply's content and id. Any other target
     * sends no request.
     */
    @Override
    public void onReply(ReplyPopup popup, String replyText) {
        if (comment == null) {
            return;
        }
        showProgressDialog("正在回复");
        Map<String, String> params = new HashMap<>();
        params.put("commentId", comment.commentId);
        params.put("content", replyText);

        if (replyTarget == 0) {
            params.put("userIdReceive", comment.userId);
            params.put("userNameReceive", comment.nickname);
            CommentRepository.getInstance(this)
                    .publishCommentReply(this, params, "successReply", "errorOpt");
        } else if (replyTarget == 1) {
            params.put("userIdReceive", replyReply.sendId);
            params.put("userNameReceive", replyReply.sendNickname);
            params.put("toReceiveContent", replyReply.sendContent);
            params.put("replyId", replyReply.replyId);
            CommentRepository.getInstance(this)
                    .publishCommentReply(this, params, "successReply", "errorOpt");
        }
    }

    /**
     * Sets the "refreshComment" key in the dispatcher, then reloads from page 1 so the new reply
     * is listed.
     */
    @CallbackMethod(id = "successReply")
    private void onReplySuccess() {
        dismissProgressDialog();
        showToast("回复成功");
        CallbackDispatcher.getInstance().registerKeyed("refreshComment", true);
        loadComments(true);
    }

    /**
     * Updated locally instead of reloading. For example, a comment with totalLikeNums 4 shows 5,
     * and a type 1 result adds one to the stored reply's count.
     */
    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(int type) {
        dismissProgressDialog();
        if (type == 0) {
            CallbackDispatcher.getInstance().registerKeyed("refreshComment", true);
            comment.likedComment = true;
            comment.totalLikeNums++;
            likeIcon.setImageResource(comment.likedComment ? R.drawable.like : R.drawable.like_normal);
            adapter.notifyDataChanged();
        } else if (type == 1) {
            replyReply.likedReply = true;
            replyReply.totalReplyLikeNums++;
            adapter.notifyDataChanged();
        }
    }

    /**
     * List.remove(Object) drops the stored reply, and the comment's reply count goes down by one,
     * e.g. from 10 to 9.
     */
    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess(int type) {
        dismissProgressDialog();
        if (type == 1) {
            CallbackDispatcher.getInstance().registerKeyed("refreshComment", true);
            replies.remove(replyReply);
            comment.totalReplyNums--;
            adapter.notifyDataChanged();
        }
    }

    /**
     * Shared failure path for the like, delete and reply requests.
     */
    @CallbackMethod(id = "errorOpt")
    private void onOptError(int type, String error) {
        dismissProgressDialog();
        showToast(error);
    }

    /**
     * Shows the loading state and reloads everything from page 1.
     */
    @Override
    public void onNavClick() {
        setLoading(true);
        loadComments(true);
    }

    /**
     * Marks the layout as refreshing, then performs a full reload.
     */
    @Override
    public void stopRefreshing() {
        refreshLayout.setRefreshing(true);
        loadComments(true);
    }

    /**
     * pageIndex is raised before the request, so loadComments(false) asks for the next page and
     * appends it.
     */
    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        loadComments(false);
    }

    /**
     * Created once and reused; only the confirm button opens LoginActivity.
     */
    private void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = DialogUtils.createDefaultDialog(this,
                    "需要登录才能操作哦",
                    true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                startActivity(new Intent(CommentDetailActivity.this,
                                        LoginActivity.class));
                            }
                        }
                    });
        }
        loginDialog.show();
    }

    /**
     * Reloads from page 1 after a login change so that the like states match the current user.
     */
    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... state) {
        loadComments(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "点评详情";
    }
}
