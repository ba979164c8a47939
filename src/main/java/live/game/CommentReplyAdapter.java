/*
 * Shows one parent comment with its replies in a sectioned recycler. The header row renders the
 * comment passed to setParentComment, and there is one child row per entry in the reply list. The
 * footer row turns into an empty-state panel only when there are no replies and collapses to zero
 * height otherwise. Click handling reads each reply back from view tags written during binding, so
 * it still works after holders are recycled. Taps either open the personal page or a login dialog
 * here, or go to the OnReplyActionListener with 1 for the parent comment and 2 for a reply.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.CircleImageView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.find.model.CommentReplyModel;
import live.eyo.app.ui.home.find.model.PostCommentModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class CommentReplyAdapter extends SectionedRecyclerAdapter {

    /**
     * Must be a BaseActivity, because every profile click casts it to call isLoggedIn and
     * showLoginDialog.
     */
    private Context context;

    /**
     * Read only by the header's color choice: 1 gives the title the lighter color and the subtitle
     * the darker one, and any other value swaps them.
     */
    private int style;

    /**
     * 主评论
     */
    private PostCommentModel parentComment;

    /**
     * 所有评论回复
     */
    private List<CommentReplyModel> replies;

    /**
     * One GIF-capable request built in the constructor and reused by the header and every reply
     * row for avatars.
     */
    private ImageRequest<Drawable> imageRequest;

    /**
     * Shared heart drawables: every row receives one of these same two instances as its left
     * compound drawable.
     */
    private final Drawable likedIcon;

    private final Drawable unlikedIcon;

    /**
     * Single color span instances. linkSpan is attached directly to each reply body, while the
     * quoted parts get fresh spans that copy its color.
     */
    private ForegroundColorSpan nameSpan;

    private ForegroundColorSpan linkSpan;

    /**
     * The reply list is kept by reference, so changes the caller makes to it show up on the next
     * count or bind.
     */
    public CommentReplyAdapter(Context context, CustomRecycler recycler, List<CommentReplyModel> replies) {
        super(recycler);

        this.context = context;
        this.replies = replies;

        imageRequest = ImageLoader.loadGif(context);

        likedIcon = context.getResources().getDrawable(R.drawable.ic_small_heart_theme);
        unlikedIcon = context.getResources().getDrawable(R.drawable.ic_small_heart_gray);

        // 用户名颜色
        nameSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.blue));

        // 内容颜色
        linkSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_267296));
    }

    /**
     * Call before the header binds, since the value is read only inside
     * CommentHeaderViewHolder.bind.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * If this stays null, the header skips its update, but the header's profile click still reads
     * parentComment.userId.
     */
    public void setParentComment(PostCommentModel parentComment) {
        this.parentComment = parentComment;
    }

    private OnReplyActionListener listener;

    /**
     * Optional: every forwarding path checks for null, so like, author and reply taps do nothing
     * until a listener is set.
     */
    public void setOnReplyActionListener(OnReplyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Every section gets the same count, and a null list gives zero reply rows.
     */
    @Override
    public int getChildCount(int section) {
        return replies == null ? 0 : replies.size();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return new CommentHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post_comment_reply, parent, false));
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        // The cast holds because createHeaderViewHolder always returns this type.
        CommentHeaderViewHolder viewHolder = (CommentHeaderViewHolder) holder;
        viewHolder.bind(parentComment);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new ReplyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment_reply, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        ReplyViewHolder viewHolder = (ReplyViewHolder) holder;

        // indexSection.row indexes straight into replies, so the list must not shrink between
        // counting and binding.
        CommentReplyModel reply = replies.get(indexSection.row);

        // 头像上的回复使用单独的 tag key 保存
        viewHolder.avatar.setTag(R.id.tag_comment_model, reply);
        // These plain tags, together with the avatar's keyed tag above, are how onViewClick finds
        // the reply, since it receives only the clicked view.
        viewHolder.nicknameView.setTag(reply);
        viewHolder.authorView.setTag(reply);
        viewHolder.likeView.setTag(reply);

        viewHolder.bind(reply);

        // A new listener replaces the old one on every bind, so a recycled holder never reports
        // the reply it showed before. Tapping the row outside the clickable views reports the
        // reply with style 2.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentReplyModel replier = reply;
                if (listener != null) {
                    listener.onReplyClicked(replier, 2);
                }
            }
        });
    }

    /**
     * Opens the profile of the user being replied to (replyUserId), not the reply's author. widget
     * is contentView, whose tag bind sets to the reply.
     */
    private ClickableSpan userNameSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            CommentReplyModel targetReply = (CommentReplyModel) widget.getTag();
            BaseActivity activity = (BaseActivity) context;
            if (activity.isLoggedIn()) {
                Intent intent = new Intent(context, PersonalPageActivity.class);
                intent.putExtra("uid", targetReply.replyUserId);
                context.startActivity(intent);
            } else {
                activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
            }
        }

        // Left empty so ClickableSpan does not apply its default link color and underline; the
        // visible colors come from the ForegroundColorSpans set next to it.
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {

        }
    };

    /**
     * Covers the reply's own text and, like the row click, reports the reply with style 2.
     */
    private ClickableSpan contentSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            CommentReplyModel targetReply = (CommentReplyModel) widget.getTag();
            if (listener != null) {
                listener.onReplyClicked(targetReply, 2);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
        }
    };

    /**
     * Covers the " //" separator in front of a quoted reply.
     */
    private ClickableSpan replyLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            CommentReplyModel targetReply = (CommentReplyModel) widget.getTag();
            if (listener != null) {
                listener.onReplyClicked(targetReply, 2);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {

        }
    };

    /**
     * Covers the quoted text after the nickname. All three non-profile spans report the same reply
     * with style 2.
     */
    private ClickableSpan replyContentSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            CommentReplyModel targetReply = (CommentReplyModel) widget.getTag();
            if (listener != null) {
                listener.onReplyClicked(targetReply, 2);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {

        }
    };

    /**
     * Reply row: ViewInjector fills the fields in the constructor, and clicks on the four listed
     * ids arrive in onViewClick.
     */
    public class ReplyViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.img_protrait)
        private CircleImageView avatar;

        /**
         * 用户昵称
         */
        @ViewInject(R.id.txt_nickname)
        private TextView nicknameView;

        /**
         * 点赞
         */
        @ViewInject(R.id.txt_reply_like)
        private TextView likeView;

        /**
         * 回复内容
         */
        @ViewInject(R.id.txt_reply_content)
        private TextView contentView;

        /**
         * 评论时间
         */
        @ViewInject(R.id.txt_reply_time)
        private TextView timeView;

        /**
         * 标记我的
         */
        @ViewInject(R.id.txt_mine)
        private TextView authorView;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            ViewInjector.inject(this, itemView);
        }

        /**
         * Sets every view from the reply, so nothing from a previously bound reply remains on a
         * recycled holder.
         */
        public void bind(CommentReplyModel reply) {

            // 头像
            imageRequest
                    .load(reply.userIcon)
                    .into(avatar);

            // 昵称
            nicknameView.setText(reply.userNickname);

            // 评论时间
            timeView.setText(DateUtils.formatRelativeTime(reply.publishTime));

            // 点赞
            likeView.setText(reply.likeNums <= 0 ? " 赞" : " " + reply.likeNums);
            // Together with the text set just above (0 or less gives " 赞", 12 gives " 12"), the
            // heart icon shows whether this reply is liked. The leading space keeps the text off
            // the icon.
            likeView.setCompoundDrawablesWithIntrinsicBounds(reply.isLikeReply ? likedIcon : unlikedIcon, null, null, null);

            // 是否我的回复
            setAuthorVisibility(authorView, reply.userId);

            // 设置回复内容
            contentView.setTag(reply);

            // The body is the reply text in the link color, and tapping it counts as a reply
            // click.
            SpanBuilder builder = new SpanBuilder();

            builder
                    .append(reply.content)
                    .setSpan(linkSpan)
                    .setSpan(contentSpan)
            ;

            // A non-empty replyUserId marks a reply to another reply, and the quoted part is
            // appended as " //@nickname: text". For example, content "ok", nickname "Ann" and
            // quoted "hi\n\nthere" give "ok //@Ann: hi there", because the run of newlines
            // collapses to one space.
            if (!TextUtils.isEmpty(reply.replyUserId)) {

                builder
                        .append(" //")
                        .setSpan(new ForegroundColorSpan(linkSpan.getForegroundColor()))
                        .setSpan(replyLinkSpan)

                        .append("@" + reply.replyUserNickname)
                        .setSpan(nameSpan)
                        .setSpan(userNameSpan)

                        .append(": " + reply.replyContent.replaceAll("((\r\n)+|(\t)+|(\n)+|(\r)+|(\n\r)+|( )+)", " "))
                        .setSpan(new ForegroundColorSpan(linkSpan.getForegroundColor()))
                        .setSpan(replyContentSpan)
                ;
            }

            // LinkMovementMethod is what routes touches to the ClickableSpans; without it the
            // spans would render but ignore taps.
            contentView.setText(builder.getSpannable());
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * The avatar is read through its keyed tag, while the nickname, like and author views use
         * the plain tags set in bindChild.
         */
        @ViewClick(values = {
                R.id.img_protrait,
                R.id.txt_nickname,
                R.id.txt_reply_like,
                R.id.txt_mine,
        })
        private void onViewClick(View view) {

            switch (view.getId()) {

                // Avatar and nickname both open the reply author's profile (userId), unlike
                // userNameSpan, which uses replyUserId. Logged-out users get the login dialog
                // instead.
                case R.id.img_protrait:
                    CommentReplyModel reply = (CommentReplyModel) view.getTag(R.id.tag_comment_model);
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", reply.userId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;

                case R.id.txt_nickname:
                    reply = (CommentReplyModel) view.getTag();
                    activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", reply.userId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }

                    break;

                // Liking is left to the listener; this adapter does not change likeNums or the
                // icon itself.
                case R.id.txt_reply_like:
                    reply = (CommentReplyModel) view.getTag();
                    if (listener != null) {
                        listener.onLikeClicked(reply, 2);
                    }
                    break;

                case R.id.txt_mine:
                    reply = (CommentReplyModel) view.getTag();
                    if (listener != null) {
                        listener.onAuthorClicked(reply, 2);
                    }
                    break;
            }
        }
    }

    /**
     * Header row for the parent comment. It uses the same injection and click routing as the reply
     * row, but reads parentComment directly instead of view tags.
     */
    public class CommentHeaderViewHolder extends RecyclerView.ViewHolder {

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
        @ViewInject(R.id.txt_comment_content)
        private TextView contentView;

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
        @ViewInject(R.id.txt_reply_count)
        private TextView replyView;

        /**
         * 标记我的
         */
        @ViewInject(R.id.txt_mine)
        private TextView authorView;

        @ViewInject(R.id.txt_subtitle)
        private TextView subtitleView;

        @ViewInject(R.id.view_description_divider)
        private View dividerView;

        @ViewInject(R.id.txt_description)
        private TextView titleView;

        public CommentHeaderViewHolder(View itemView) {
            super(itemView);

            ViewInjector.inject(this, itemView);
        }

        /**
         * A null comment skips every update and leaves the views as they were.
         */
        public void bind(PostCommentModel comment) {

            if (comment != null) {

                // 头像
                imageRequest
                        .load(comment.userIcon)
                        .into(avatar);

                // 用户昵称
                nicknameView.setText(comment.userNickname);

                // 评论时间
                timeView.setText(DateUtils.formatRelativeTime(comment.publishTime));

                // 点赞数/赞
                likeView.setText(comment.likeNums <= 0 ? " 赞" : " " + comment.likeNums);
                likeView.setCompoundDrawablesWithIntrinsicBounds(comment.isLikeComment ? likedIcon : unlikedIcon, null, null, null);

                // 回复数
                replyView.setText("" + comment.replyNums);

                // 评论内容
                contentView.setText(comment.content);

                // 按风格设置标题和描述的文字颜色
                titleView.setTextColor(context.getResources().getColor(style == 1 ? R.color.color_ccc : R.color.color_333));
                // Style 1 gives the title color_ccc and the subtitle color_333; any other style
                // swaps the two.
                subtitleView.setTextColor(context.getResources().getColor(style != 1 ? R.color.color_ccc : R.color.color_333));

                // 作者标记
                setAuthorVisibility(authorView, comment.userId);

                // Reply count, title, divider and subtitle are hidden on every bind, so this
                // header shows only the comment itself.
                replyView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
            }
        }

        @ViewClick(values = {
                R.id.img_protrait,
                R.id.txt_nickname,
                R.id.txt_like,
                R.id.txt_mine
        })
        private void onViewClick(View view) {

            switch (view.getId()) {
                // Both ids open the parent comment author's profile, read from the field rather
                // than from a tag.
                case R.id.img_protrait:
                case R.id.txt_nickname:
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", parentComment.userId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;
                // Header like and author taps pass a null reply with style 1, so the listener has
                // to take the parent comment from its own state.
                case R.id.txt_like:
                    if (listener != null) {
                        listener.onLikeClicked(null, 1);
                    }
                    break;

                case R.id.txt_mine:
                    if (listener != null) {
                        listener.onAuthorClicked(null, 1);
                    }
                    break;
            }

        }
    }

    /**
     * Shows the author mark only when the cached UserInfo's uid equals userId, and keeps it hidden
     * when no user is cached. userId must be non-null, since equals is called on it.
     */
    private void setAuthorVisibility(TextView authorView, String userId) {
        DataCache dataCache = DataCache.getInstance();
        UserInfo userInfo = (UserInfo) dataCache.get("UserInfo");
        authorView.setVisibility((userInfo == null || !userId.equals(userInfo.uid)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        return new ReplyEmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_content_empty, parent, false));
    }

    /**
     * The footer is always bound but only visible when there are no replies. Otherwise its height
     * is set to 0. When shown, it uses WRAP_CONTENT and a 240dp container, and the footer view is
     * lifted 80dp.
     */
    @Override
    public void bindFooter(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        // Any other holder type is ignored.
        if (!(holder instanceof ReplyEmptyViewHolder)) {
            return;
        }

        ReplyEmptyViewHolder viewHolder = (ReplyEmptyViewHolder) holder;

        if (replies == null || replies.size() == 0) {
            viewHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.container.getLayoutParams().height = DensityUtils.dpToPx(context, 240.0F);
            viewHolder.showEmptyState(R.drawable.ic_comment_empty, "暂无回复", false);
            viewHolder.setOffsetY(DensityUtils.dpToPx(context, -80.0F));
        } else {
            // Because this branch leaves height 0 on the holder, the empty branch has to restore
            // WRAP_CONTENT when a recycled footer is reused.
            viewHolder.itemView.getLayoutParams().height = 0;
        }

    }

    /**
     * Looks its views up with findViewById instead of injection.
     */
    public class ReplyEmptyViewHolder extends RecyclerView.ViewHolder {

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

        public ReplyEmptyViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        public void bindViews(View itemView) {

            container = (RelativeLayout) itemView.findViewById(R.id.layout_empty_container);

            // A layout without this container leaves every other field null, and the show methods
            // then cannot be used.
            if (container == null) {
                return;
            }

            divider = container.findViewById(R.id.fl_blank_inline);
            footer = container.findViewById(R.id.fl_blank);

            emptyIcon = (ImageView) container.findViewById(R.id.img_empty);
            emptyText = (TextView) container.findViewById(R.id.txt_empty);
            actionText = (TextView) container.findViewById(R.id.txt_empty_action);
        }

        /**
         * isShowAction only toggles the action text's visibility; no click handling is attached
         * here.
         */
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

            // The divider is hidden whatever the flag is; only the container and footer follow the
            // flag.
            container.setVisibility(flag ? View.VISIBLE : View.GONE);

            divider.setVisibility(View.GONE);
            footer.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        /**
         * 设置footer的纵向偏移
         */
        public void setOffsetY(int translationY) {
            // Translation moves the footer only when drawn and leaves its layout size unchanged;
            // bindFooter passes -80dp to lift it.
            footer.setTranslationY(translationY);
        }
    }

    /**
     * style is 1 for the parent comment, where comment is null, and 2 for a reply.
     */
    public interface OnReplyActionListener {

        void onLikeClicked(CommentReplyModel comment, int style);

        void onAuthorClicked(CommentReplyModel comment, int style);

        void onReplyClicked(CommentReplyModel comment, int style);
    }

}
