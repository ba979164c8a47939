/*
 * Shows one video post as a page: it plays the video with a danmaku overlay, binds the post's
 * counts and an optional linked game, and lets the user like, comment, reply, delete and share.
 * The post object comes from the hosting activity, and every success callback changes it in place.
 * Network calls go through PostRepository and ApiClient with string ids that name the
 * @CallbackMethod handlers below. That is why the fragment registers with CallbackDispatcher in
 * onAttach() and unregisters in onDetach(). Loading and autoplay start in onCreateView() for the
 * requested index, or later from setUserVisibleHint(), and comments and replies are paged 15 at a
 * time.
 */
package live.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.VideoScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.App;
import live.eyo.app.ui.home.downloadmanager.DownloadManagerActivity;
import live.eyo.app.ui.home.find.model.CommentReplyModel;
import live.eyo.app.ui.home.find.model.CommentReplyParse;
import live.eyo.app.ui.home.find.model.PostCommentModel;
import live.eyo.app.ui.home.find.model.PostCommentParse;
import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.find.video.PostVideoPagerActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * One page of a video post. It is hosted either by PostVideoDetailActivity (column -1) or by
 * PostVideoPagerActivity (column = page position), and the cast in onCreateView() throws ClassCastException
 * under any other host.
 */
public class PostVideoFragment extends BaseFragment implements VideoScrollView.a, CustomRecycler.LoadingListener,
        StatusListener, PostCommentAdapter.OnCommentActionListener, CommentReplyAdapter.OnReplyActionListener,
        SingleDoubleClickListener.Callback, ReplyPopup.ReplyListener {

    /**
     * Keys read back in onCreateView(): index names the page that loads and plays at once, and
     * column is this page's own position.
     */
    public static final String ARG_INDEX = "index";
    public static final String ARG_COLUMN = "column";

    /**
     * Static, so shared by every instance. Each call to onCreateView() overwrites both values with the latest
     * page's column.
     */
    public static int groupId;
    public static String listenerKey;

    /**
     * This instance's own group id and listener key, set in a() from its column.
     */
    private int pageGroupId;
    /**
     * Copied from groupId and listenerKey in onCreateView() right after they are computed, so a
     * later page overwriting the statics does not change them. loadPost(), onGameLoaded() and
     * onDetach() use these copies.
     */
    private String pageListenerKey;

    /**
     * Set in onCreate(). setUserVisibleHint() ignores visibility changes until then, because the views and post do not
     * exist yet.
     */
    private boolean created;

    /**
     * -1 when the host is PostVideoDetailActivity, otherwise the pager position; the group id and
     * listener key are also derived from it.
     */
    private int column;

    @ViewInject(R.id.layout_game)
    private LinearLayout gameLayout;
    @ViewInject(R.id.iv_game_icon)
    private ImageView gameIcon;
    @ViewInject(R.id.tv_service_tag)
    private TextView serviceTag;
    @ViewInject(R.id.tv_game_name)
    private TextView gameNameView;
    @ViewInject(R.id.tv_discount)
    private TextView discountView;
    @ViewInject(R.id.tv_game_desc)
    private TextView gameDescView;

    @ViewInject(R.id.recycler_comment)
    private CustomRecycler commentRecycler;
    @ViewInject(R.id.tv_comment)
    private TextView commentLabel;

    @ViewInject(R.id.scroll_view)
    private VideoScrollView scrollView;
    @ViewInject(R.id.recycler_reply)
    private CustomRecycler replyRecycler;
    @ViewInject(R.id.tv_reply_count)
    private TextView replyCountView;
    @ViewInject(R.id.layout_reply)
    private RelativeLayout replyPanel;

    @ViewInject(R.id.player)
    public NiceVideoPlayer player;
    @ViewInject(R.id.item_info)
    private RelativeLayout infoPanel;
    @ViewInject(R.id.iv_danmaku)
    private ImageView danmakuToggle;
    @ViewInject(R.id.danmaku_view)
    private DanmakuView danmakuView;

    @ViewInject(R.id.tv_comment_count)
    private TextView commentCountView;
    @ViewInject(R.id.tv_like)
    private TextView likeCountView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_download_count)
    private TextView downloadCountView;

    /**
     * Records the user's choice from the iv_danmaku toggle, so showInfoPanel() only brings the
     * overlay back when it is true.
     */
    private boolean danmakuOn = true;

    /**
     * Taken from the host activity, and this fragment writes flags, counts and comment lists
     * straight into it.
     */
    private PostModel post;

    /**
     * The comment last acted on. It is set by onCommentClicked(), onLikeClicked() and
     * onOwnerClicked(), then read by reply loading, publishing, like and delete callbacks, and it
     * stays null until one of them runs.
     */
    private PostCommentModel comment;
    /**
     * The reply last targeted by openReplyInput() or by a type-2 like or delete, read by the
     * matching success callback and by mode-2 publishing.
     */
    private CommentReplyModel reply;
    /**
     * Backing list of replyAdapter, created in setupRecyclers(), cleared by loadReplies(true) and
     * filled page by page in onRepliesLoaded().
     */
    private List<CommentReplyModel> replyList;
    private PostCommentAdapter commentAdapter;
    private CommentReplyAdapter replyAdapter;
    /**
     * Slide-in and slide-out animations played on replyPanel when it opens and closes.
     */
    private Animation showAnim;
    private Animation hideAnim;

    /**
     * 0-producedComment
     * 1-sendReplyToProducedComment
     * 2-sendReplyToOtherReply
     */
    private int replyMode;

    /**
     * Created on the first openReplyInput() and reused afterwards; its onReply() comes back to
     * this fragment.
     */
    private ReplyPopup replyDialog;
    /**
     * Built on first need and reused afterwards; choosing confirm opens LoginActivity.
     */
    private Dialog loginDialog;

    /**
     * Loaded in onCreateView(); bindPostInfo() sets one of them as the like count's left drawable,
     * chosen by post.isLikePost.
     */
    private Drawable likedIcon;
    private Drawable unlikedIcon;

    /**
     * Built on the first share() and reused on later calls.
     */
    private MenuDialog sharePopup;

    /**
     * Makes the initial load and autoplay in onCreateView() happen at most once per instance, even if the
     * view is rebuilt.
     */
    private boolean firstLoad = true;
    /**
     * Page of the last reply request. loadReplies(true) resets it to 0 and every call increments
     * it before requesting, so the first request asks for page 1, and onReplyError() steps it back
     * after a failure.
     */
    private int replyPage = 0;

    /**
     * Null until onGameLoaded(), and bindPostInfo() skips the whole game block while it is null.
     */
    private GameInfo gameInfo;
    /**
     * Holder built over the root view in initViews(), so GameActionHelper can drive the game row's
     * button and progress bar.
     */
    private GameListAdapter.GameItemHolder gameHolder;

    /**
     * Stores column and index in the arguments bundle, which is kept when the fragment is
     * recreated. For example newInstance(2, 2) makes page 2 the one that loads and autoplays on
     * creation.
     */
    public static PostVideoFragment newInstance(int column, int index) {
        PostVideoFragment fragment = new PostVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_INDEX, index);
        bundle.putInt(ARG_COLUMN, column);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (!created) {
            return;
        }
        if (isVisible) {
            loadPost();
            trackView();
        } else {
            VideoPlayerManager.getInstance().suspendPlayer();
            DanmakuManager.getInstance(getActivity()).stop();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. ViewInjector then fills the @ViewInject fields, so none of
        // them can be used before this line.
        View rootView = View.inflate(getActivity(), R.layout.fragment_post_video, null);
        ViewInjector.inject(this, rootView);

        int index = getArguments().getInt(ARG_INDEX, 0);
        column = getArguments().getInt(ARG_COLUMN, 0);
        // Column -1 picks the detail host's single post; any other value indexes the pager host's
        // posts.
        if (column == -1) {
            post = ((PostVideoDetailActivity) getActivity()).getPost();
        } else {
            post = ((PostVideoPagerActivity) getActivity()).getPostAt(column);
        }

        // For example column 2 gives groupId 989 and listenerKey PostVideoFragment2, and the
        // detail host's column -1 gives 986 and PostVideoFragment-1.
        groupId = column + 987;
        listenerKey = "PostVideoFragment" + column;
        pageGroupId = groupId;
        pageListenerKey = listenerKey;

        // Loaded before initViews() runs, because its call to bindPostInfo() reads both drawables.
        likedIcon = getResources().getDrawable(R.drawable.ic_liked);
        unlikedIcon = getResources().getDrawable(R.drawable.ic_unliked);

        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        showAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        hideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Both setup calls need post and the injected views, so they run after those are set.
        // setupPlayer() also hands scrollView to the tap listener.
        setupPlayer();
        setupRecyclers();

        initViews(rootView);

        // Only the page whose column equals the requested index loads and plays here. Other pages
        // load when setUserVisibleHint() is called with true.
        if (column == index && firstLoad) {
            loadPost();
            startPlayback();
            firstLoad = false;
            trackView();
        }
        return rootView;
    }

    /**
     * Reports a view event keyed by the post id. It runs once on the autoplay path and on every
     * visible hint.
     */
    private void trackView() {
        Map<String, Object> map = new HashMap<>();
        map.put("postId", post.postId);
        StatsReporter.report(getActivity(), "40", map);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here lets the @CallbackMethod handlers receive results, and onCreateView(),
        // which makes the first requests, runs after onAttach().
        CallbackDispatcher.getInstance().register(this);
    }

    private void initViews(View rootView) {
        // Wraps the root view so the game row's button and progress bar can be driven the same way
        // as a game list item.
        gameHolder = new GameListAdapter.GameItemHolder(rootView);
        titleView.setText(post.title);
        // Makes this fragment the listener whose a(boolean) below reacts to expand changes.
        scrollView.setOnExpandListener(this);
        bindPostInfo();
    }

    /**
     * Refreshes every bound view from post, gameInfo and comment. It is called after each change
     * to them, so all count text goes through here.
     */
    private void bindPostInfo() {
        if (gameInfo != null) {
            // An empty gameId hides the whole game row.
            gameLayout.setVisibility(TextUtils.isEmpty(gameInfo.gameId) ? View.GONE : View.VISIBLE);
            ImageLoader.loadRounded(getActivity()).load(gameInfo.gameIcon).into(gameIcon);
            gameNameView.setText(gameInfo.gameName);
            // A size of 0 drops the size prefix and leaves only the short description; any other
            // size puts the formatted size and a separator in front.
            gameDescView.setText((gameInfo.gameSize == 0 ? "" : FileUtils.formatSize(gameInfo.gameSize) + " | ")
                    + gameInfo.gameDescShort);
            discountView.setText(gameInfo.gameDiscount);
            discountView.setVisibility(TextUtils.isEmpty(gameInfo.gameDiscount) ? View.GONE : View.VISIBLE);
            if (gameInfo.services.size() == 0) {
                serviceTag.setVisibility(View.GONE);
            } else {
                // Only the first service entry is checked. 0 days away shows the today label, 1
                // day shows the tomorrow label, and any other value hides the tag.
                int days = DateUtils.daysFromToday(gameInfo.services.get(0).opentime);
                if (days == 0) {
                    serviceTag.setVisibility(View.VISIBLE);
                    serviceTag.setText("今日新服");

                } else if (days == 1) {
                    serviceTag.setVisibility(View.VISIBLE);
                    serviceTag.setText("明日新服");

                } else {
                    serviceTag.setVisibility(View.GONE);
                }
            }
            // Reapplies the button state for the game's current status through the same path that
            // download status updates use.
            onStatusChanged(gameInfo.gameId, gameInfo.state);
        }
        // A count of 0 or less shows the bare like label instead of a number.
        likeCountView.setText(post.likeNums <= 0 ? " 赞" : " " + NumberFormatter.formatCountCompact(post.likeNums));
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(post.isLikePost ? likedIcon : unlikedIcon, null, null, null);
        commentCountView.setText(NumberFormatter.formatCountCompact(post.commentNums));
        commentLabel.setText(post.commentNums <= 0 ? "暂无评论" : NumberFormatter.formatCountCompact(post.commentNums) + "条评论");
        // Falls back to the empty label while no comment has been opened with onCommentClicked().
        replyCountView.setText(comment == null || comment.replyNums <= 0 ? "暂无回复" : NumberFormatter.formatCountCompact(comment.replyNums) + "条回复");
    }

    @ViewClick(values = {R.id.iv_danmaku, R.id.layout_game, R.id.tv_like, R.id.tv_comment_count, R.id.iv_share,
            R.id.tv_write_comment, R.id.layout_bottom, R.id.btn_close_comment, R.id.btn_close_reply,
            R.id.tv_write_comment_bottom, R.id.tv_write_reply, R.id.btn_game, R.id.iv_download_task})
    private void onViewClick(View view) {
        switch (view.getId()) {
            // isShown() decides the direction, and danmakuOn keeps the choice so showInfoPanel()
            // respects it later.
            case R.id.iv_danmaku:
                if (danmakuView.isShown()) {
                    danmakuOn = false;
                    danmakuToggle.setImageResource(R.drawable.ic_danmaku_on);
                    hideDanmaku();
                } else {
                    danmakuOn = true;
                    danmakuToggle.setImageResource(R.drawable.ic_danmaku_off);
                    showDanmaku();
                }
                break;
            case R.id.layout_game:
                // Only the game id is passed to the detail screen, through DataCache under
                // DetailGameInfo, with a shared-element transition on the icon.
                GameInfo game = new GameInfo();
                game.gameId = post.gameId;
                DataCache.getInstance().put("DetailGameInfo", game);
                ActivityLauncher.start(getActivity(), new Intent(getActivity(), GameDetailActivity.class),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), TransitionNameUtils.create(gameIcon,
                                "shareAnim")).toBundle());
                break;
            case R.id.tv_like:
                // The like button reuses the double-tap like handler.
                onDoubleClick();
                break;
            case R.id.tv_comment_count:
                // Passes 0 and true to scrollView.a, while the close button below passes the
                // current scroll offset and false.
                scrollView.a(0, true);
                break;
            case R.id.iv_share:
                share();
                break;
            case R.id.btn_close_comment:
                scrollView.a(scrollView.getScrollY(), false);
                break;
            case R.id.tv_write_comment:
                // Mode 0 publishes a top-level comment, and mode 1 below replies to the comment
                // opened in the reply panel.
                openReplyInput(null, 0);
                break;
            case R.id.tv_write_comment_bottom:
                openReplyInput(null, 0);
                break;
            case R.id.tv_write_reply:
                openReplyInput(null, 1);
                break;
            case R.id.btn_close_reply:
                // Plays the slide-out, hides the reply panel and clears the second expand state.
                // collapseOverlay() does the same.
                replyPanel.startAnimation(hideAnim);
                replyPanel.setVisibility(View.GONE);
                scrollView.setSecondExpand(false);
                break;
            case R.id.iv_download_task:
                startActivity(new Intent(getActivity(), DownloadManagerActivity.class));
                break;
            case R.id.btn_game:
                GameActionHelper.handleActionClick(getActivity(), gameInfo, "视频详情页面");
                break;
            default:
                break;
        }
    }

    /**
     * Title, link, description and cover are captured when the dialog is first built, and that
     * same dialog is shown on every later call.
     */
    private void share() {
        final String title = post.title;
        String shareUrl = post.shareUrl;
        String descTmp = "更多精彩内容，请上示例APP！";
        // The fixed description is cut to at most 50 characters.
        final String desc = descTmp.length() > 50 ? descTmp.substring(0, 50) : descTmp;
        final String cover = post.videoCoverShow;
        if (sharePopup == null) {
            sharePopup = new MenuDialog(getActivity(), new MenuDialog.MenuCallback() {
                @Override
                public void onOption(MenuDialog dialog, int optionId) {
                    // Options 1 to 4 each start a different share channel, and any other id does
                    // nothing.
                    switch (optionId) {
                        case 1:
                            ShareHelper.startShare(getActivity(), ShareChannel.WEIXIN, title, desc, shareUrl, cover);
                            break;

                        case 2:
                            ShareHelper.startShare(getActivity(), ShareChannel.WEIXIN_FRIENDS, title, desc, shareUrl, cover);
                            break;

                        case 3:
                            ShareHelper.startShare(getActivity(), ShareChannel.QQ, title, desc, shareUrl, cover);
                            break;

                        case 4:
                            ShareHelper.startShare(getActivity(), ShareChannel.QQ_ZONE, title, desc, shareUrl, cover);
                            break;
                    }
                }
            });
        }
        sharePopup.showDialog();
    }

    private void showDanmaku() {
        // Resumes only a paused view before showing it, while hideDanmaku() pauses only a running
        // one, so each call does no more than it needs.
        if (danmakuView.isPaused()) {
            danmakuView.resume();
        }
        danmakuView.show();
    }

    private void hideDanmaku() {
        if (!danmakuView.isPaused()) {
            danmakuView.pause();
        }
        danmakuView.hide();
    }

    @Override
    public void onSingleClick() {
        if (scrollView.d()) {
            scrollView.a(scrollView.getScrollY(), false);
            return;
        }

        if (infoPanel.getVisibility() == View.VISIBLE) {
            hideInfoPanel();
        } else {
            showInfoPanel();
        }
    }

    private void showInfoPanel() {
        infoPanel.setVisibility(View.VISIBLE);
        // The danmaku comes back with the panel only when the user left it on.
        if (danmakuOn&&!danmakuView.isShown()) {
            showDanmaku();
        }
    }

    private void hideInfoPanel() {
        infoPanel.setVisibility(View.GONE);
        if (danmakuView.isShown()) {
            hideDanmaku();
        }
    }

    @Override
    public void onDoubleClick() {
        if(isLoggedIn()) {
            if (!post.isLikePost) {
                showLoading("正在点赞");
                PostRepository.getInstance(getActivity()).likePost(this, post.postId, 0, 0, "successLike", "error");
            }
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onCommentClicked(PostCommentModel postComment) {
        this.comment = postComment;
        scrollView.setSecondExpand(true);
        bindPostInfo();
        loadReplies(true);
        replyPanel.startAnimation(showAnim);
        replyPanel.setVisibility(View.VISIBLE);
        replyRecycler.scrollToPosition(0);

        replyAdapter.setParentComment(postComment);
        replyAdapter.notifyDataChanged();
    }

    @Override
    public void onLikeClicked(PostCommentModel postComment) {
        if(isLoggedIn()) {
            this.comment = postComment;
            if (!comment.isLikeComment) {
                showLoading("正在点赞");
                PostRepository.getInstance(getActivity()).likePost(this, comment.commentId, 1, 0, "successLike", "error");
            }
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onOwnerClicked(PostCommentModel postComment) {
        this.comment = postComment;
        showLoading("正在删除");
        PostRepository.getInstance(getActivity()).deletePost(this, comment.commentId, 1, "successDelete", "error");
    }

    @Override
    public void onLikeClicked(CommentReplyModel reply, int type) {
        if(isLoggedIn()) {
            // Type 1 targets the parent comment that onCommentClicked() stored, not the reply argument.
            if (type == 1 && !comment.isLikeComment) {
                showLoading("正在点赞");
                PostRepository.getInstance(getActivity()).likePost(this, comment.commentId, 1, 0, "successCommentLike", "error");
            } else if (type == 2 && reply != null && !reply.isLikeReply) {
                this.reply = reply;
                showLoading("正在点赞");
                PostRepository.getInstance(getActivity()).likePost(this, this.reply.replyId, 2, 0, "successCommentLike", "error");
            }
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onAuthorClicked(CommentReplyModel reply, int type) {
        // Type 1 deletes the parent comment held in this.comment, and type 2 deletes the given
        // reply after storing it for onCommentDeleteSuccess().
        if (type == 1) {
            showLoading("正在删除");
            PostRepository.getInstance(getActivity()).deletePost(this, comment.commentId, 1, "successCommentDelete", "error");
        } else if (type == 2 && reply != null) {
            this.reply = reply;
            showLoading("正在删除");
            PostRepository.getInstance(getActivity()).deletePost(this, this.reply.replyId, 2, "successCommentDelete", "error");
        }
    }

    /**
     * A tap on a reply (style 2) opens the input to answer it.
     */
    @Override
    public void onReplyClicked(CommentReplyModel reply, int style) {
        openReplyInput(reply, style);
    }

    public void openReplyInput(CommentReplyModel reply, int mode) {
        // Stores the target and mode for onReply(). A null reply gives the generic hint; otherwise
        // the hint names the reply's author.
        if(isLoggedIn()) {
            this.reply = reply;
            this.replyMode = mode;
            if (replyDialog == null) {
                replyDialog = new ReplyPopup(getActivity(), this);
            }
            replyDialog.setHint(reply == null ? "写回复" : "回复 " + reply.userNickname);
            replyDialog.showDialog();
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        // The recycler instance decides which list pages next, and post.loadingFlag is set before
        // a comment request.
        if (recycler == commentRecycler) {
            post.loadingFlag = true;
            loadComments();
        } else if (recycler == replyRecycler) {
            loadReplies(false);
        }
    }

    /**
     * Empties the post's comment and danmaku lists and resets paging to page 1 so the next load
     * starts over. Nothing happens while post is null.
     */
    private void resetComments() {
        if (post != null) {
            post.postCommentList.clear();
            post.danmakuCommentList.clear();
            post.finalPage = false;
            post.commentPage = 1;
            post.loadingFlag = false;
            commentAdapter.notifyDataChanged();
            replyAdapter.notifyDataChanged();
        }
    }

    @CallbackMethod(id = "loadCommentList")
    private void loadComments() {
        // Page size is 15, and the repository receives post itself, so comment paging state lives
        // on post.
        commentRecycler.setLoadingMore(true);
        PostRepository.getInstance(getActivity()).loadPostComments(this, post, 15, "successComment", "errorComment");
    }

    @CallbackMethod(id = "loadCommentReplyList")
    private void loadReplies(boolean isRefresh) {
        // A refresh goes back to page 0, empties the list and turns load-more back on; the
        // increment below then asks for page 1. For example a refresh followed by two load-mores
        // requests pages 1, 2 and 3.
        if (isRefresh) {
            replyPage = 0;
            replyList.clear();
            replyRecycler.setCanLoadMore(true);
        }
        replyPage++;
        replyRecycler.setLoadingMore(true);
        // Reads comment.commentId, so it relies on onCommentClicked() having stored a comment.
        PostRepository.getInstance(getActivity()).loadPostCommentReplies(this, 15, replyPage,
                comment.commentId, post.moduleId, 1, "successReply", "errorReply");
    }

    @CallbackMethod(id = "successComment")
    private void onCommentsLoaded(PostCommentParse data) {
        // The adapter wraps post.postCommentList, so this only refreshes it and updates the
        // load-more flags; loading stays disabled while the list is empty.
        commentAdapter.notifyDataChanged();
        commentRecycler.setLoadingMore(false);
        commentRecycler.setCanLoadMore(data.pageNext);
        commentRecycler.setEnableLoad(true);
        if (post.postCommentList.size() == 0) {
            commentRecycler.setEnableLoad(false);
        }
    }

    @CallbackMethod(id = "successReply")
    private void onRepliesLoaded(CommentReplyParse data) {
        // A null or empty page disables further loading, and pageNext then decides whether more
        // can be requested.
        replyRecycler.setEnableLoad(true);
        if (data.itemList != null && data.itemList.size() != 0) {
            replyList.addAll(data.itemList);
        } else {
            replyRecycler.setEnableLoad(false);
        }
        replyAdapter.notifyDataChanged();
        replyRecycler.setLoadingMore(false);
        replyRecycler.setCanLoadMore(data.pageNext);
    }

    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(int type) {
        hideLoading();
        // Type 0 is the post like from onDoubleClick(): it sets the flag, bumps the count, rebinds
        // and broadcasts updatePostOpt with 0. Type 1 updates the comment liked from the comment
        // list.
        if (type == 0) {
            post.isLikePost = true;
            post.likeNums++;
            bindPostInfo();
            CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updatePostOpt", true, post.postId, 0);
        } else if (type == 1) {
            comment.isLikeComment = true;
            comment.likeNums++;
            commentAdapter.notifyDataChanged();
        }
    }

    @CallbackMethod(id = "successCommentLike")
    private void onCommentLikeSuccess(int type) {
        hideLoading();
        // Type 1 updates the stored parent comment and type 2 the stored reply, and the reply list
        // is refreshed in both cases.
        if (type == 1) {
            comment.isLikeComment = true;
            comment.likeNums++;
            commentAdapter.notifyDataChanged();
        } else if (type == 2) {
            reply.isLikeReply = true;
            reply.likeNums++;
        }
        replyAdapter.notifyDataChanged();
    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess(int type) {
        hideLoading();
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updatePostOpt", true, post.postId, 3);
        // The post count drops by the comment plus its replies and is floored at 0. For example 10
        // comments, one of them with 3 replies, leaves 6, while 2 comments with 3 replies give -2
        // and become 0.
        post.postCommentList.remove(comment);
        post.commentNums--;
        post.commentNums = post.commentNums - comment.replyNums;
        if (post.commentNums < 0) {
            post.commentNums = 0;
        }
        commentAdapter.notifyDataChanged();
        bindPostInfo();
    }

    @CallbackMethod(id = "successCommentDelete")
    private void onCommentDeleteSuccess(int type) {
        hideLoading();
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        if (type == 1) {
            // getActivity().onBackPressed() runs before the counts are updated.
            getActivity().onBackPressed();
            post.postCommentList.remove(comment);
            post.commentNums--;
            post.commentNums = post.commentNums - comment.replyNums;
            if (post.commentNums < 0) {
                post.commentNums = 0;
            }
            commentAdapter.notifyDataChanged();

        } else if (type == 2) {
            // Deleting a reply lowers both the comment's reply count and the post's total by one,
            // each floored at 0.
            replyList.remove(reply);
            comment.replyNums--;
            post.commentNums--;
            if (comment.replyNums < 0) {
                comment.replyNums = 0;
            }
            if (post.commentNums < 0) {
                post.commentNums = 0;
            }
            commentAdapter.notifyDataChanged();
        }
        // Broadcast for both types, after the local lists have changed.
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updatePostOpt", true, post.postId, 3);
        replyAdapter.notifyDataChanged();
        bindPostInfo();
    }

    @Override
    public void onReply(ReplyPopup dialog, String comment) {
        // The parameter comment holds the typed text and shadows the field, which is why the field
        // is reached as this.comment. Mode 0 publishes on the post with empty parent ids.
        if (replyMode == 0) {
            showLoading("正在回复");
            PostRepository.getInstance(getActivity()).publishComment(this, post.moduleId,
                    post.postId, "", "", comment, "", "", 0, "successPublishComment", "error");
        } else if (replyMode == 1) {
            showLoading("正在回复");
            // Mode 1 needs this.comment, set by onCommentClicked(). Mode 2 also needs this.reply, which
            // openReplyInput() sets from its argument.
            PostRepository.getInstance(getActivity()).publishComment(this, post.moduleId, post.postId,
                    this.comment.commentId, "", comment, this.comment.userId, this.comment.content, 1, "successPublishReply", "error");
        } else {
            showLoading("正在回复");
            PostRepository.getInstance(getActivity()).publishComment(this, post.moduleId, post.postId,
                    this.comment.commentId, this.reply.replyId, comment, this.reply.userId, this.reply.content, 2, "successPublishReply", "error");
        }
    }

    @CallbackMethod(id = "successPublishComment")
    private void onCommentPublished(PostCommentModel data) {
        hideLoading();
        Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_SHORT).show();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updatePostOpt", true, post.postId, 2);
        // A new comment goes to the top of the list and also into the danmaku list, and the total
        // rises by one.
        post.postCommentList.add(0, data);
        post.danmakuCommentList.add(data);
        post.commentNums++;
        commentAdapter.notifyDataChanged();
        bindPostInfo();
    }

    @CallbackMethod(id = "successPublishReply")
    private void onReplyPublished(CommentReplyModel data) {
        hideLoading();
        Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_SHORT).show();
        // A new reply counts toward both the comment's reply total and the post's comment total,
        // and it is inserted at the top of the reply list.
        comment.replyNums++;
        post.commentNums++;
        commentAdapter.notifyDataChanged();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updatePostOpt", true, post.postId, 2);
        replyList.add(0, data);
        replyAdapter.notifyDataChanged();
        bindPostInfo();
    }

    @CallbackMethod(id = "error")
    private void onError(Object... args) {
        hideLoading();
        // args[1] is cast to String as the message, so the error callback must deliver at least
        // two arguments with a String second.
        Toast.makeText(getActivity(), (String) args[1], Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "errorComment")
    private void onCommentError(int type, String message) {
        // Only stops the load-more spinner; the paging state on post stays as it was.
        commentRecycler.setLoadingMore(false);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "errorReply")
    private void onReplyError(int count, String msg) {
        // Steps back so the next load-more asks for the same page again. For example a failed page
        // 3 leaves replyPage at 2, and the retry requests 3.
        if (replyPage > 0) {
            replyPage--;
        }
        replyRecycler.setLoadingMore(false);
    }

    private void showLoginDialog() {
        if (loginDialog == null) {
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
    private void onLoginStateChanged(Object... args) {
        // Reloads the post only when getUserVisibleHint() is true, so like flags match the new login state.
        if (getUserVisibleHint()) {
            loadPost();
        }
    }

    public void setupPlayer() {
        // The player needs the host as an AppCompatActivity, and the cover goes into the
        // controller's image view, which shows before playback.
        player.setActivity((AppCompatActivity) getActivity());
        VideoController controller = new VideoController(getActivity());
        ImageLoader.loadPlain(getActivity()).load(post.videoCover).into(controller.imageView());
        // Taps on the controller go through SingleDoubleClickListener, which calls back
        // onSingleClick() and onDoubleClick() here.
        controller.setOnClickListener(new SingleDoubleClickListener(this, scrollView));
        player.setController(controller);
        player.setEnableMediaCodec(true);
        player.continueFromLastPosition(false);
        player.setLoop(true);
        // The video URL goes through the app's proxy before it reaches setUp().
        String proxyUrl = App.getProxy(getActivity()).getProxyUrl(post.videoUrl);
        player.setUp(proxyUrl);
    }

    public void setupRecyclers() {
        // The comment adapter shares post.postCommentList and the reply adapter gets a fresh
        // replyList. Comment load-more is on unless post.finalPage is set, and loading stays
        // disabled while the list is empty.
        commentRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        commentRecycler.setLoadingListener(this);
        commentAdapter = new PostCommentAdapter(getActivity(), commentRecycler, post.postCommentList);
        commentAdapter.setOnCommentActionListener(this);
        commentRecycler.setAdapter(commentAdapter);
        commentAdapter.notifyDataChanged();
        commentRecycler.setCanLoadMore(!post.finalPage);
        commentRecycler.setEnableLoad(true);
        if (post.postCommentList.size() == 0) {
            commentRecycler.setEnableLoad(false);
        }

        replyList = new ArrayList<>();
        replyRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        replyRecycler.setLoadingListener(this);
        replyAdapter = new CommentReplyAdapter(getActivity(), replyRecycler, replyList);
        replyAdapter.setOnReplyActionListener(this);
        replyRecycler.setAdapter(replyAdapter);

        commentRecycler.setClipRound(true);
        replyRecycler.setClipRound(true);
    }

    public void startPlayback() {
        // Clears comments first, so the comment list starts again from page 1 when playback
        // begins.
        resetComments();
        if (infoPanel.getVisibility() != View.VISIBLE) {
            showInfoPanel();
        }
        // Runs 50 ms later, and only if player.isIdle() holds at that moment.
        player.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.isIdle()) {
                    // The mobile-data toast shows only while isFirstOpen is true, Wi-Fi is off and
                    // the switchPlayVideo setting is on. The flag is then set to false, so the
                    // toast does not repeat.
                    boolean isFirstOpen = (boolean) DataCache.getInstance().get("isFirstOpen", true);
                    boolean isWifi = NetworkUtils.isWifiConnected(getActivity());
                    boolean switchPlayVideo = SharedPrefs.getInstance(getActivity()).getBoolean("switchPlayVideo", true);
                    if (isFirstOpen && !isWifi && switchPlayVideo) {
                        Toast.makeText(getActivity(), "正在使用流量播放", Toast.LENGTH_LONG).show();
                        DataCache.getInstance().put("isFirstOpen", false);
                    }
                    // startPlayback() starts from 0 with imageView() visible; playFrom()
                    // resumes at a position with it hidden.
                    player.getController().imageView().setVisibility(View.VISIBLE);
                    player.start(0L);
                    // Passes the player and the video size to the scroll view's holder, then
                    // starts danmaku for this post.
                    scrollView.getVideoHolder().a(player, post.videoWidth, post.videoHeight);
                    DanmakuManager.getInstance(getActivity()).start(PostVideoFragment.this, danmakuView, post);
                }
            }
        }, 50);
    }

    /**
     * Same flow as startPlayback(), but it resumes at position and skips the comment reset and the
     * data-usage toast.
     */
    public void playFrom(long position) {
        player.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.isIdle()) {
                    player.getController().imageView().setVisibility(View.GONE);
                    player.start(position);
                    scrollView.getVideoHolder().a(player, post.videoWidth, post.videoHeight);
                    DanmakuManager.getInstance(getActivity()).start(PostVideoFragment.this, danmakuView, post);
                }
            }
        }, 50);
    }

    private void loadPost() {
        // The result is merged into the existing post by onPostLoaded() rather than replacing it,
        // so the host's reference stays valid.
        PostRepository.getInstance(getActivity()).loadPostDetail(this, post.postId, "successPost", "error");
        // Game info is requested only for posts with a gameId. It is tagged with this page's
        // group id, which onDetach() removes.
        if (!TextUtils.isEmpty(post.gameId)) {
            ApiClient.getInstance(getActivity()).loadGameInfo(this, post.gameId, pageGroupId, "successGame", "error");
        }
    }

    @CallbackMethod(id = "successPost")
    private void onPostLoaded(PostModel data) {
        // addValues() merges the fresh data into the shared post before the views are rebound.
        post.addValues(data);
        bindPostInfo();
    }

    @CallbackMethod(id = "successGame")
    private void onGameLoaded(GameInfo data) {
        // Storing gameInfo before bindPostInfo() is what makes the game block show.
        gameInfo = data;
        bindPostInfo();
        // Registered under listenerKey and removed in onDetach(). Reloading re-adds under the same key.
        GameDownloadManager.getInstance(getActivity()).addListener(pageListenerKey, this);
    }

    @Override
    public void onStatusChanged(String gameId, int status) {
        // Status for any other game is ignored, and gameInfo must already be set. With no download
        // URL the button is disabled, shows a placeholder label and gets an empty bar.
        if (gameId.equals(gameInfo.gameId)) {
            GameActionHelper.updateButtons(getActivity(), gameInfo, gameHolder);
            gameHolder.actionButton.setBackgroundResource(android.R.color.transparent);
            gameHolder.actionButton.setTextColor(getResources().getColor(R.color.main_color));
            if (TextUtils.isEmpty(gameInfo.downloadUrl)) {
                gameHolder.progressBar.setMax(0);
                gameHolder.progressBar.setProgress(0);
                gameHolder.actionButton.setEnabled(false);
                gameHolder.actionButton.setText("敬请期待");
            } else {
                gameHolder.actionButton.setEnabled(true);
                // Statuses 201, 198 and 193 leave the bar as updateButtons() set it, and every
                // other status shows a full bar.
                switch (status) {
                    case 201:
                    case 198:
                    case 193:
                        break;

                    default:
                        // other states show a full progress bar
                        gameHolder.progressBar.setMax(100);
                        gameHolder.progressBar.setProgress(100);
                        gameHolder.actionButton.setTextColor(getResources().getColor(R.color.main_color));
                        break;
                }
            }
        }
    }

    @Override
    @CallbackMethod(id = "setDownCount")
    public void setBadgeCount(int value) {
        // For example 5 shows 5, 120 shows 99+, and 0 or less hides the badge.
        if (value > 0) {
            downloadCountView.setText(value >= 100 ? "99+" : "" + value);
            downloadCountView.setVisibility(View.VISIBLE);
        } else {
            downloadCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void a(boolean expand) {
        // Locks the pager while expand is true so pages cannot be swiped. Collapsing while
        // scrollView.e() holds also hides the reply panel, with no animation.
        if (getActivity() instanceof PostVideoPagerActivity) {
            ((PostVideoPagerActivity) getActivity()).setPagerLocked(expand);
        }
        if (!expand && scrollView.e()) {
            replyPanel.setVisibility(View.GONE);
            scrollView.setSecondExpand(false);
        }
    }

    public boolean collapseOverlay() {
        // Checks scrollView.e() before d() and closes only the first that holds, returning true.
        // When neither holds, nothing changes and it returns false.
        if (scrollView.e()) {
            replyPanel.startAnimation(hideAnim);
            replyPanel.setVisibility(View.GONE);
            scrollView.setSecondExpand(false);
            return true;
        } else if (scrollView.d()) {
            scrollView.a(scrollView.getScrollY(), false);
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the register() in onAttach(Context) and the game group and listener added during
        // loading.
        CallbackDispatcher.getInstance().unregister(this);
        resetComments();
        GameDownloadManager.getInstance(getActivity()).removeGroup(pageGroupId);
        GameDownloadManager.getInstance(getActivity()).removeListener(pageListenerKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
