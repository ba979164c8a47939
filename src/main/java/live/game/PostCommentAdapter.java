/*
 * Lists the top-level comments of a post as child rows of a sectioned recycler. The footer becomes
 * an empty-state panel only when the list is null or empty and collapses to zero height otherwise.
 * Each row is bound from its PostCommentModel, and that model is also stored in the tags of the
 * clickable views so onViewClick can recover it from the view alone. Profile taps open the
 * personal page or a login dialog here, while likes, the author mark and row taps go to the
 * OnCommentActionListener.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.CircleImageView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.customview.ExpandableTextView;
import live.eyo.app.ui.home.find.model.PostCommentModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class PostCommentAdapter extends SectionedRecyclerAdapter {

    private Context context;

    private List<PostCommentModel> comments;

    private ImageRequest<Drawable> imageRequest;

    /**
     * Shared across rows: each bind picks one of the two as the like view's left drawable.
     */
    private Drawable likedIcon;

    private Drawable unlikedIcon;

    public PostCommentAdapter(Context context, CustomRecycler recycler, List<PostCommentModel> comments) {
        super(recycler);

        this.context = context;
        // Kept by reference; bindChild indexes it by indexSection.row.
        this.comments = comments;

        imageRequest = ImageLoader.loadGif(context);

        likedIcon = context.getResources().getDrawable(R.drawable.ic_small_heart_theme);
        unlikedIcon = context.getResources().getDrawable(R.drawable.ic_small_heart_gray);
    }

    private OnCommentActionListener listener;

    /**
     * Optional: with no listener, like, author and row taps do nothing.
     */
    public void setOnCommentActionListener(OnCommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null list counts as zero rows, and the footer then shows the empty state.
     */
    @Override
    public int getChildCount(int section) {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post_comment, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        CommentViewHolder viewHolder = (CommentViewHolder) holder;
        // The holder is bound first and tagged afterwards; the order does not matter, because tags
        // are only read later when a click happens.
        PostCommentModel comment = comments.get(indexSection.row);
        viewHolder.bind(comment);
        // 头像上的评论使用单独的 tag key 保存
        viewHolder.avatar.setTag(R.id.tag_comment_model, comment);
        // Plain tags for nickname, like and author mark; the avatar uses the keyed tag read back
        // with R.id.tag_comment_model.
        viewHolder.nicknameView.setTag(comment);

        viewHolder.likeView.setTag(comment);
        viewHolder.ownerView.setTag(comment);


        // Replaced on every bind, so a recycled row reports the comment it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentClicked(comment);
                }
            }
        });

    }

    /**
     * Comment row: ViewInjector fills the fields, and clicks on the four listed ids are delivered
     * to onViewClick.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.img_protrait)
        private CircleImageView avatar;

        /**
         * 用户昵称
         */
        @ViewInject(R.id.txt_nickname)
        private TextView nicknameView;

        /**
         * 评论内容
         */
        @ViewInject(R.id.txt_content)
        private ExpandableTextView contentView;

        /**
         * 评论时间
         */
        @ViewInject(R.id.txt_time)
        private TextView timeView;

        /**
         * 喜欢
         */
        @ViewInject(R.id.txt_like)
        private TextView likeView;

        /**
         * 回复
         */
        @ViewInject(R.id.txt_reply)
        private TextView replyView;

        @ViewInject(R.id.txt_hidden_reply)
        private TextView hiddenView;

        /**
         * 标记我的
         */
        @ViewInject(R.id.txt_mine)
        private TextView ownerView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(PostCommentModel comment) {

            imageRequest
                    .load(comment.userIcon)
                    .into(avatar);

            nicknameView.setText(comment.userNickname);

            contentView.enableToggle();
            // The regex \s{3,} matches runs of three or more whitespace characters, such as the
            // three spaces in "a   b", with \r\n as the replacement; runs of one or two are not
            // matched.
            contentView.setText(new TextFormatter(comment.content).replaceMatches("\\s{3,}", "\r\n"));

            timeView.setText(DateUtils.formatRelativeTime(comment.publishTime));

            // The author mark is visible only on the cached current user's own comments.
            setAuthorVisibility(ownerView, comment.userId);

            // Zero or negative counts show " 赞" instead of a number; positive counts go through
            // formatCountPlus after a leading space.
            likeView.setText(comment.likeNums <= 0 ? " 赞" : " " + NumberFormatter.formatCountPlus(comment.likeNums));
            likeView.setCompoundDrawablesWithIntrinsicBounds(comment.isLikeComment ? likedIcon : unlikedIcon, null, null, null);

            // The reply count always shows a number, even 0, and the hidden-reply view is hidden
            // on every bind.
            replyView.setText(" " + NumberFormatter.formatCountPlus(comment.replyNums));
            hiddenView.setVisibility(View.GONE);
        }

        @ViewClick(
                values = {
                        R.id.img_protrait,
                        R.id.txt_nickname,
                        R.id.txt_like,
                        R.id.txt_mine
                }
        )
        private void onViewClick(View view) {

            switch (view.getId()) {

                // Avatar and nickname both open the comment author's profile, or the login dialog
                // when logged out; they differ only in which tag holds the comment.
                case R.id.img_protrait:
                    PostCommentModel clickedComment = (PostCommentModel) view.getTag(R.id.tag_comment_model);
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", clickedComment.userId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;
                case R.id.txt_nickname:
                    clickedComment = (PostCommentModel) view.getTag();
                    activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", clickedComment.userId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;

                // Like and author taps only notify the listener and do not update the row here.
                case R.id.txt_like:
                    clickedComment = (PostCommentModel) view.getTag();
                    if (listener != null) {
                        listener.onLikeClicked(clickedComment);
                    }
                    break;

                case R.id.txt_mine:
                    clickedComment = (PostCommentModel) view.getTag();
                    if (listener != null) {
                        listener.onOwnerClicked(clickedComment);
                    }
                    break;
            }
        }
    }

    /**
     * userId is compared with equals, so it must be non-null; with no cached UserInfo the mark
     * stays hidden.
     */
    private void setAuthorVisibility(TextView authorView, String userId) {
        DataCache dataCache = DataCache.getInstance();
        UserInfo userInfo = (UserInfo) dataCache.get("UserInfo");
        authorView.setVisibility((userInfo == null || !userId.equals(userInfo.uid)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        return new CommentEmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_content_empty, parent, false));
    }

    /**
     * Collapses the footer to 0 height whenever comments exist. When the list is null or empty, it
     * restores WRAP_CONTENT, sizes the container to 240dp and lifts the footer by 80dp. Setting
     * the height in both branches keeps a recycled footer correct.
     */
    @Override
    public void bindFooter(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        if (!(holder instanceof CommentEmptyViewHolder)) {
            return;
        }

        CommentEmptyViewHolder viewHolder = (CommentEmptyViewHolder) holder;

        if (comments == null || comments.size() == 0) {
            viewHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.container.getLayoutParams().height = DensityUtils.dpToPx(context, 240.0F);
            viewHolder.showEmptyState(R.drawable.ic_comment_empty, "暂无回复", false);
            viewHolder.setOffsetY(DensityUtils.dpToPx(context, -80.0F));
        } else {
            viewHolder.itemView.getLayoutParams().height = 0;
        }

    }

    /**
     * Looks views up with findViewById. A layout without layout_empty_container leaves every field
     * null, so the show methods need that container.
     */
    public class CommentEmptyViewHolder extends RecyclerView.ViewHolder {

        /**
         * 内容容器
         */
        private RelativeLayout container;

        private View divider;

        private View footer;

        /**
         * 空提示图片
         */
        private ImageView emptyIcon;

        /**
         * 空提示文本
         */
        private TextView emptyText;

        private TextView actionText;

        public CommentEmptyViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        public void bindViews(View itemView) {

            container = (RelativeLayout) itemView.findViewById(R.id.layout_empty_container);

            if (container == null) {
                return;
            }

            divider = container.findViewById(R.id.fl_blank_inline);
            footer = container.findViewById(R.id.fl_blank);

            emptyIcon = (ImageView) container.findViewById(R.id.img_empty);
            emptyText = (TextView) container.findViewById(R.id.txt_empty);
            actionText = (TextView) container.findViewById(R.id.txt_empty_action);
        }

        public void showEmptyState(int iconRes, String text, boolean isShowAction) {

            emptyIcon.setImageResource(iconRes);
            emptyText.setText(text);

            actionText.setVisibility(isShowAction ? View.VISIBLE : View.GONE);

            setContentVisible(true);
        }

        /**
         * 设置内容的显示与隐藏
         */
        public void setContentVisible(boolean flag) {

            // The divider is hidden regardless of the flag.
            container.setVisibility(flag ? View.VISIBLE : View.GONE);

            divider.setVisibility(View.GONE);
            footer.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        /**
         * 设置footer的纵向偏移
         */
        public void setOffsetY(int translationY) {
            // Shifts the footer only when drawn; its layout size is unchanged.
            footer.setTranslationY(translationY);
        }
    }

    /**
     * Callbacks carry the tapped comment, taken from the view tags or the bound row.
     */
    public interface OnCommentActionListener {

        void onLikeClicked(PostCommentModel comment);

        void onOwnerClicked(PostCommentModel comment);

        void onCommentClicked(PostCommentModel comment);
    }

}
