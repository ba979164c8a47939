/*
 * Shows a game's comment list in a paged recycler, with the signed-in user's own comments placed
 * ahead of everyone else's, and lets the user like, edit, delete or start a comment. Requests go
 * through CommentRepository, and each result comes back by string id through CallbackDispatcher to
 * one of the @CallbackMethod handlers. The fragment registers with the dispatcher when its view is
 * built and unregisters in onDestroy. A refresh sends two requests, one for the user's comments
 * and one for a page of all comments, and refreshCommentList draws only once both results are
 * stored. setGameInfo must run after onCreateView, since loading uses the recycler and list built
 * there.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.CircleImageView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.detail.PublishCommentActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameCommentParse;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

public class GameCommentFragment2 extends BaseListFragment implements GameCommentAdapter3.CommentListener, SelectDialog.SelectionCallback {

    private List<GameCommentModel> comments;
    private GameCommentAdapter3 commentAdapter;
    private GameInfo gameInfo;
    private boolean created;
    /**
     * The comment last picked from the menu or returned by the publish check; openPublish hands it
     * to the publish screen and the delete dialog reads its id.
     */
    private GameCommentModel selectedComment;

    private boolean initialLoad = true;
    private Dialog loginDialog;

    @ViewInject(R.id.empty_layout)
    private FrameLayout emptyLayout;
    @ViewInject(R.id.avatar_view)
    private CircleImageView avatarView;
    @ViewInject(R.id.nickname_view)
    private TextView nicknameView;
    @ViewInject(R.id.login_hint)
    private TextView loginHint;

    /**
     * Last results of the user-comment and all-comment requests; both must be non-null before
     * anything is drawn.
     */
    private GameCommentParse userCommentParse, commentParse;
    /**
     * Copied from the refresh flag of the latest all-comments response; true makes
     * refreshCommentList rebuild the list instead of appending to it.
     */
    private boolean refreshing;
    /**
     * The comment whose like request is in flight; onLikeSuccess updates this object in place.
     */
    private GameCommentModel likingComment;
    private Dialog deleteDialog;
    private SelectDialog commentMenu;

    public static GameCommentFragment2 newInstance(int index, String title) {
        GameCommentFragment2 fragment = new GameCommentFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!created) return;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registration comes first so that responses to requests issued later can reach this
        // fragment's handlers.
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_game_comment, null);
        ViewInjector.inject(this, view);
        setupStatusView(view);
        initViews(savedInstanceState, view);
        initRecycler(view);
        return view;
    }

    private void initRecycler(View view) {
        comments = new ArrayList<>();
        // Pull-to-refresh is off; new data comes only from setGameInfo, load-more, retry, and the
        // refreshComment and updateLoginState callbacks.
        refreshLayout.setEnabled(false);
        // The adapter shares the comments list, so edits to that list show after
        // notifyDataSetChanged.
        commentAdapter = new GameCommentAdapter3(getActivity(), recycler, comments);
        commentAdapter.setListener(this);
        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, recycler));
        recycler.setAdapter(commentAdapter);
    }

    private void loadComments(boolean refresh) {
        Map params = new HashMap<>();
        params.put("gameId", gameInfo.gameId);
        // On refresh the page counter goes back to 1 and the user's own comments are fetched too;
        // on load-more only the next page of all comments is requested.
        if (refresh) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
            CommentRepository.getInstance(getActivity())
                    .loadCommentList(this, "getUserGameCommentList", params, refresh, "successUser", "error");
        }
        recycler.setLoadingMore(true);
        params.put("pageSize", pageSize + "");
        params.put("pageNumber", pageIndex + "");
        // The response reaches onCommentsLoaded through the "success" id; a failure reaches
        // onLoadError through "error".
        CommentRepository.getInstance(getActivity())
                .loadCommentList(this, "getGameCommentList", params, refresh, "success", "error");
        initialLoad = false;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        setContentState(true);
        loadComments(true);
    }

    @CallbackMethod(id = "successUser")
    private void onUserCommentsLoaded(GameCommentParse gameCommentParse, boolean refresh) {
        // On load-more no new user list arrives, so the one stored at the last refresh is kept and
        // reused.
        userCommentParse = gameCommentParse;
        refreshCommentList();
    }

    private void refreshCommentList() {
        // Returns until both lists have arrived, so on the first load whichever response comes
        // second does the drawing.
        if (userCommentParse == null || commentParse == null) return;
        setContentState(false);
        // Reports the total comment count for tab index 1 to any handler registered under
        // tabTotalCount.
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount",
                getActivity(),
                true,
                1,
                commentParse.itemTotal);
        // On refresh the list is rebuilt with the user's own comments first and the page after
        // them; on load-more the page is appended. Example: 2 own comments and a 10-item first
        // page give 12 rows, and page 2 then adds its items after those.
        if (refreshing) {
            comments.clear();
            if (userCommentParse.itemList != null && userCommentParse.itemList.size() > 0) {
                comments.addAll(0, userCommentParse.itemList);
            }
        }
        // The empty panel is hidden first and shown again only by the branch below.
        emptyLayout.setVisibility(View.GONE);
        // 添加数据
        if (commentParse.itemList != null && commentParse.itemList.size() > 0) {
            comments.addAll(commentParse.itemList);
        } else {
            // The panel appears only when the page brought no items and nothing is listed, which
            // after a refresh means the user has no comments of their own either.
            if (comments.size() == 0) {
                showUserInfo();
            }
        }
        commentAdapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        // pageNext from the response decides whether reaching the end of the list may trigger
        // onLoadMore again.
        recycler.setCanLoadMore(commentParse.pageNext);
    }

    private void showUserInfo() {
        emptyLayout.setVisibility(View.VISIBLE);
        // The signed-in user is read from the shared cache; null shows the login hint in place of
        // the avatar and nickname.
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo != null) {
            avatarView.setVisibility(View.VISIBLE);
            loginHint.setVisibility(View.GONE);
            nicknameView.setText(userInfo.nickname);
            ImageLoader.loadGif(getActivity())
                    .load(userInfo.usericon)
                    .into(avatarView);
        } else {
            avatarView.setVisibility(View.GONE);
            loginHint.setVisibility(View.VISIBLE);
            nicknameView.setText("登录/注册");
        }
    }

    @ViewClick(values = {R.id.login_hint, R.id.empty_layout})
    private void onBottomClick(View view) {
        switch (view.getId()) {
            case R.id.login_hint:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.empty_layout:
                // Signed out, tapping the panel does nothing, and the login hint handles that
                // case; signed in, the server is first asked for an existing comment before the
                // editor opens.
                if (isLoggedIn()) {
                    CommentRepository.getInstance(getActivity())
                            .loadPublishCheck(this, gameInfo.gameId, "successCheck", "errorCheck");
                }
                break;
        }
    }

    @CallbackMethod(id = "successCheck")
    private void onCheckSuccess(GameCommentModel embedModel) {
        // selectedComment is reset so a selection left over from the menu is not edited; it is set
        // only when the check returns a model with a non-empty commentId.
        selectedComment = null;
        if (embedModel != null && !TextUtils.isEmpty(embedModel.commentId)) {
            DataCache.getInstance().put("info", embedModel);
            selectedComment = embedModel;
        }
        openPublish();
    }

    @CallbackMethod(id = "errorCheck")
    private void onCheckError(int code, String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "success")
    private void onCommentsLoaded(GameCommentParse gameCommentParse, boolean refresh) {
        commentParse = gameCommentParse;
        refreshing = refresh;
        refreshCommentList();
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... args) {
        // args holds the error callback's values; index 1 is taken as the message, matching the
        // (code, message) pair the other error handlers receive.
        super.showMoreData(comments, args[1].toString());
    }

    @Override
    public void onIconClick(GameCommentModel comment, View view) {
        selectedComment = comment;
        // The menu is built on the first tap only, so its custom view stays the view from that
        // first tap; later taps only change selectedComment.
        if (commentMenu == null) {
            commentMenu = new SelectDialog(getActivity(), this);
            commentMenu.setCustomView(view);
        }
        commentMenu.showDialog();
    }

    @Override
    public void onCommentClick(GameCommentModel comment) {
        if (isLoggedIn()) {
            // A comment already marked as liked is ignored, so a second tap sends no request.
            if (!comment.likedComment) {
                showLoading("正在点赞");
                likingComment = comment;
                CommentRepository.getInstance(getActivity())
                        .loadUserLike(this, comment.commentId, 0, "successLike", "errorAction");
            }
        } else {
            showLoginRequired();
        }
    }

    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(int thumCount) {
        hideLoading();
        // Only a returned value of 0 marks the comment liked and raises its count; any other value
        // just hides the loading indicator. The refreshComment broadcast also reaches this
        // fragment's own onRefreshComment, which reloads from page 1.
        if (thumCount == 0) {
            CallbackDispatcher.getInstance().invokeCallbacks("refreshComment", true);
            //更改本地点赞状态&数量
            likingComment.likedComment = true;
            likingComment.totalLikeNums++;
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelect(int position) {
        // Menu entry 0 opens the editor for selectedComment; any other entry asks for delete
        // confirmation.
        if (position == 0) {
            openPublish();
        } else {
            // The dialog is made once; its listener reads selectedComment at confirm time, so it
            // deletes the comment picked most recently.
            if (deleteDialog == null) {
                deleteDialog = DialogUtils.createDefaultDialog(getActivity(),
                        "确定要删除吗？", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM) {
                                    showLoading("正在删除");
                                    CommentRepository.getInstance(getActivity())
                                            .deleteComment(GameCommentFragment2.this, selectedComment.commentId, 0, "successDelete", "errorAction");
                                }
                            }
                        });
            }
            deleteDialog.show();
        }
    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess(int thumCount) {
        hideLoading();
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        comments.remove(0);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Receives failures from both the like and delete requests, which both report through
     * errorAction.
     */
    @CallbackMethod(id = "errorAction")
    private void onDeleteError(int code, String error) {
        hideLoading();
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    private void openPublish() {
        // selectedComment goes into the cache under "info" before the screen starts. It is null
        // when there is no comment to edit.
        DataCache.getInstance().put("info", selectedComment);
        Intent intent = new Intent(getActivity(), PublishCommentActivity.class);
        intent.putExtra("gameId", gameInfo.gameId);
        intent.putExtra("gameName", gameInfo.gameName);
        startActivity(intent);
    }

    @CallbackMethod(id = "refreshComment")
    private void onRefreshComment() {
        loadComments(true);
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        loadComments(true);
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        // The counter is raised before the request, so loadComments(false) asks for the next page
        // number.
        pageIndex++;
        loadComments(false);
    }

    private void showLoginRequired() {
        // Built on first need and reused for later prompts.
        if(loginDialog == null) {
            loginDialog = DialogUtils.createDefaultDialog(getActivity(),
                    "需要登录才能操作哦", true, new DialogInterface.OnClickListener() {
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
    private void onLoginStateChanged(Object... args) {
        // A change of login state reloads from page 1, which also refetches the user's own
        // comments.
        loadComments(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
