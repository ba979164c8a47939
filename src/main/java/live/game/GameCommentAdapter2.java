/*
 * Drives a sectioned recycler list: one game comment is the header, its replies are the child
 * rows, and a footer either shows an empty-state panel or collapses to zero height. The comment
 * arrives through setComment, which calls notifyDataChanged. The reply list is the one given to
 * the constructor and is read live on every count and bind, so callers edit it in place and then
 * notify. Holders carry their models to click handlers through view tags set during bind. Like and
 * reply actions go to an optional OnCommentActionListener, while game detail, screenshot and
 * personal pages are started directly, with data handed over through the shared DataCache.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.customview.ExpandableTextView;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameReplyModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class GameCommentAdapter2 extends SectionedRecyclerAdapter {
    /**
     * Footer view type returned for every section by getFooterViewType. createFooterViewHolder
     * matches it to build an EmptyViewHolder; any other type goes to the base class.
     */
    public static final int VIEW_TYPE_EMPTY = 1221;
    /**
     * Used for inflation, resources and navigation. Several click paths and openScreenshot cast it
     * to BaseActivity, so it has to be one.
     */
    private Context context;
    /**
     * Header model; it stays null until setComment is called, and bindHeader skips binding while
     * it is null.
     */
    private GameCommentModel comment;
    /**
     * Kept as the caller's reference. getChildCount, bindChild and bindFooter all read it at call
     * time, so in-place edits show up after a notify.
     */
    private List<GameReplyModel> replies;
    private OnCommentActionListener listener;
    /**
     * Built once in the constructor from three different ImageLoader factories and shared by every
     * holder the adapter creates.
     */
    private ImageRequest<Drawable> screenshotLoader, gameIconLoader, avatarLoader;
    /**
     * Loaded once and shared by comment and reply rows as the like counter's left compound
     * drawable, picked by the model's liked flag.
     */
    private Drawable likedIcon, unlikedIcon;

    public GameCommentAdapter2(Context context, CustomRecycler recyclerView, List<GameReplyModel> replies) {
        super(recyclerView);
        this.context = context;
        this.replies = replies;
        screenshotLoader = ImageLoader.loadPlain(context);
        gameIconLoader = ImageLoader.loadRounded(context);
        avatarLoader = ImageLoader.loadGif(context);
        likedIcon = context.getResources().getDrawable(R.drawable.ic_great_done);
        unlikedIcon = context.getResources().getDrawable(R.drawable.ic_great);
    }

    /**
     * Replaces the header model and calls notifyDataChanged so the header is rebound with it.
     */
    public void setComment(GameCommentModel comment) {
        this.comment = comment;
        notifyDataChanged();
    }

    public void setListener(OnCommentActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getChildCount(int section) {
        // Every section reports the reply list size as its child count, and a null list counts as
        // zero.
        return replies == null ? 0 : replies.size();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment2, parent, false));
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection section) {
        CommentViewHolder vh = (CommentViewHolder) holder;
        if (comment != null) vh.bind(comment);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new ReplyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment_reply2, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection section) {
        ReplyViewHolder vh = (ReplyViewHolder) holder;
        // section.row indexes directly into replies, so the list must not shrink without a notify,
        // or the index can run past its end.
        vh.bind(replies.get(section.row));
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        // getFooterViewType always returns 1221, so this branch builds every footer here; the
        // super call only handles types this adapter never returns.
        if (viewType == VIEW_TYPE_EMPTY)
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_empty, parent, false));
        else
            return super.createFooterViewHolder(parent, viewType);
    }

    @Override
    public void bindFooter(RecyclerView.ViewHolder holder, IndexSection section) {
        // The footer doubles as the empty state. Both branches set the height because holders are
        // recycled: a footer squeezed to 0 while replies existed must get WRAP_CONTENT back once
        // the list is empty again.
        if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder vh = (EmptyViewHolder) holder;
            if (replies == null || replies.size() == 0) {
                vh.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The empty panel gets a fixed 300dp, converted to pixels for the screen density.
                vh.rootLayout.getLayoutParams().height = DensityUtils.dpToPx(context, 300.0F);
                vh.showEmpty(R.drawable.ic_empty3, "暂无回复", false);
                // A negative translationY lifts the icon and text 50dp inside the panel without
                // changing the panel's measured size.
                vh.setContentOffset(DensityUtils.dpToPx(context, -50.0F));
            } else {
                // With at least one reply the footer remains an item in the list but takes no
                // vertical space.
                vh.itemView.getLayoutParams().height = 0;
            }
        }
    }

    /**
     * Shows the view only when the cached "UserInfo" exists and its uid equals userId; with no
     * cached user it is always hidden. Both visibilities are set explicitly so a recycled badge
     * never keeps a stale state.
     */
    private void setVisibleForUser(View view, String userId) {
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo == null || !userId.equals(userInfo.uid)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getFooterViewType(int section) {
        return VIEW_TYPE_EMPTY;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.layout_game)
        private LinearLayout gameLayout;
        @ViewInject(R.id.icon)
        private ImageView gameIconView;
        @ViewInject(R.id.tag_new)
        private TextView serviceTagView;
        @ViewInject(R.id.title)
        private TextView gameNameView;
        @ViewInject(R.id.tag_discount)
        private TextView discountView;
        @ViewInject(R.id.size)
        private TextView gameSizeView;
        @ViewInject(R.id.avatar)
        private ImageView avatarView;
        @ViewInject(R.id.nickname)
        private TextView nicknameView;
        @ViewInject(R.id.tag_author)
        private TextView authorBadge;
        @ViewInject(R.id.level)
        private TextView levelView;
        @ViewInject(R.id.vip)
        private TextView vipView;
        @ViewInject(R.id.great)
        private ImageView greatIconView;
        @ViewInject(R.id.card)
        private ConstraintLayout cardLayout;
        @ViewInject(R.id.content)
        private ExpandableTextView contentView;
        @ViewInject(R.id.great1)
        private ImageView greatLevelView;
        @ViewInject(R.id.layout_image1)
        private ConstraintLayout imageRowOne;
        @ViewInject(R.id.image1)
        private ImageView image1;
        @ViewInject(R.id.image2)
        private ImageView image2;
        @ViewInject(R.id.image3)
        private ImageView image3;
        @ViewInject(R.id.layout_image2)
        private ConstraintLayout imageRowTwo;
        @ViewInject(R.id.image4)
        private ImageView image4;
        @ViewInject(R.id.image5)
        private ImageView image5;
        @ViewInject(R.id.image6)
        private ImageView image6;
        @ViewInject(R.id.time)
        private TextView timeView;
        @ViewInject(R.id.like)
        private TextView likeCountView;
        @ViewInject(R.id.action)
        private TextView replyCountView;

        /**
         * Maps greatLevel 1 to 5 onto indexes 0 to 4; for example, greatLevel 3 picks ic_great3.
         */
        private int[] greatIcons = new int[]{
                R.drawable.ic_great1,
                R.drawable.ic_great2,
                R.drawable.ic_great3,
                R.drawable.ic_great4,
                R.drawable.ic_great5};

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(final GameCommentModel comment) {
            //游戏信息
            bindGameInfo(comment.gameInfo);

            //头像
            avatarLoader.load(comment.userIcon)
                    .into(avatarView);

            //昵称
            nicknameView.setText(comment.nickname);
            // The author badge appears only when this comment's userId is the logged-in user's
            // uid.
            setVisibleForUser(authorBadge, comment.userId);

            //等级，VIP，评论标签
            levelView.setText("LV." + comment.expLevel);
            vipView.setText("VIP" + comment.vipLevel);
            // A vipLevel of 0 or less hides the VIP label, though its text is still set.
            vipView.setVisibility(comment.vipLevel > 0 ? View.VISIBLE : View.GONE);
            greatIconView.setVisibility(comment.status != 0 ? View.VISIBLE : View.GONE);
            // onItemClick reads this tag to find whose personal page to open.
            cardLayout.setTag(comment);

            //评论内容，点赞符号
            contentView.enableToggle();
            // Runs of three or more whitespace characters become a single CRLF, so "a     b" turns
            // into "a", line break, "b". Runs of one or two are left as they are.
            contentView.setText(new TextFormatter(comment.content).replaceMatches("\\s{3,}", "\r\n"));
            // Set back to VISIBLE first because a recycled holder may have hidden it; the branches
            // below hide it again where needed.
            greatLevelView.setVisibility(View.VISIBLE);
            // Status 1 shows the selected icon and status 3 the last icon. Status 0 uses
            // greatLevel, and any other status hides the view. For example, status 0 with
            // greatLevel 6 falls outside 1..5 and is hidden.
            if (comment.status == 1) {
                greatLevelView.setImageResource(R.drawable.ic_selected);
            } else if (comment.status == 3) {
                greatLevelView.setImageResource(R.drawable.ic_last);
            } else if (comment.status == 0) {
                if (comment.greatLevel >= 1 && comment.greatLevel <= greatIcons.length) {
                    greatLevelView.setImageResource(greatIcons[comment.greatLevel - 1]);
                } else {
                    greatLevelView.setVisibility(View.GONE);
                }
            } else {
                greatLevelView.setVisibility(View.GONE);
            }

            //隐藏截图
            imageRowOne.setVisibility(View.GONE);
            imageRowTwo.setVisibility(View.GONE);
            image1.setVisibility(View.INVISIBLE);
            image2.setVisibility(View.INVISIBLE);
            image3.setVisibility(View.INVISIBLE);
            image4.setVisibility(View.INVISIBLE);
            image5.setVisibility(View.INVISIBLE);
            image6.setVisibility(View.INVISIBLE);

            //评论图片列表，按图片数量依次向下贯穿显示
            if (comment.imgList.size() > 0) {
                List<String> images = comment.imgList;
                // The cases fall through with no break until case 1, so n images fill slots n down
                // to 1. Example with 4 images: case 4 shows row two and image4, then image3,
                // image2, row one and image1, while image5 and image6 stay invisible. More than
                // six images enter default and only the first six are shown.
                switch (images.size()) {
                    default:
                        image6.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(5))
                                .into(image6);
                    case 5:
                        image5.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(4))
                                .into(image5);
                    case 4:
                        imageRowTwo.setVisibility(View.VISIBLE);
                        image4.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(3))
                                .into(image4);
                    case 3:
                        image3.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(2))
                                .into(image3);
                    case 2:
                        image2.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(1))
                                .into(image2);
                    case 1:
                        imageRowOne.setVisibility(View.VISIBLE);
                        image1.setVisibility(View.VISIBLE);
                        screenshotLoader.load(images.get(0))
                                .into(image1);
                        break;
                }
            }

            // Listeners are attached to all six slots whatever the count. Each reads
            // comment.imgList at click time, and the bounds check in openScreenshot turns a
            // position past the list end into a no-op.
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 0, image1);
                }
            });
            image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 1, image2);
                }
            });
            image3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 2, image3);
                }
            });
            image4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 3, image4);
                }
            });
            image5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 4, image5);
                }
            });
            image6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshot(comment.imgList, 5, image6);
                }
            });

            //时间、点赞、回复数量
            timeView.setText(DateUtils.formatRelativeTime(comment.publishTime));
            // The empty-string concatenation makes a String; passing the int itself to setText
            // would be taken as a resource id.
            likeCountView.setText(comment.totalLikeNums + "");
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(
                    comment.likedComment ? likedIcon : unlikedIcon, null, null, null);
            // The like branch of onItemClick reads this tag to know which comment to report.
            likeCountView.setTag(comment);
            replyCountView.setText(comment.totalReplyNums + "条回复");
        }

        /**
         * Acts only for a non-empty list and a position below its size. The list and index go
         * through DataCache under "screenShotData" and "screenShotPosition" rather than intent
         * extras, and the activity starts with a scene transition from the tapped image.
         */
        private void openScreenshot(List<String> imgs, int position, ImageView image) {
            if (imgs != null && imgs.size() > 0 && position < imgs.size()) {
                DataCache.getInstance().put("screenShotData", imgs);
                DataCache.getInstance().put("screenShotPosition", Integer.valueOf(position));
                Intent intent = new Intent(context, ScreenShotsActivity.class);
                ActivityLauncher.start(context, intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation((BaseActivity) context,
                                TransitionNameUtils.create(image, "screenshot")).toBundle());
            }
        }

        private void bindGameInfo(GameInfo info) {
            // A fixed query suffix is appended to the icon URL before loading.
            gameIconLoader.load(info.gameIcon + "?imageView2/2/w/160/h/160")
                    .into(gameIconView);
            gameNameView.setText(info.gameName);
            // The formatted size and a " | " separator are prefixed only when gameSize is nonzero;
            // with size 0 only gameDescShort is shown.
            gameSizeView.setText((info.gameSize == 0 ? "" : FileUtils.formatSize(info.gameSize) + " | ") + info.gameDescShort);
            discountView.setText(info.gameDiscount);
            discountView.setVisibility(TextUtils.isEmpty(info.gameDiscount) ? View.GONE : View.VISIBLE);
            // The service tag depends only on the first service's opentime: 0 days away shows the
            // today label, 1 day shows the tomorrow label, and anything else or an empty list
            // hides it.
            if (info.services.size() == 0) {
                serviceTagView.setVisibility(View.GONE);
            } else {
                int days = DateUtils.daysFromToday(info.services.get(0).opentime);
                if (days == 0) {
                    serviceTagView.setVisibility(View.VISIBLE);
                    serviceTagView.setText("今日新服");
                } else if (days == 1) {
                    serviceTagView.setVisibility(View.VISIBLE);
                    serviceTagView.setText("明日新服");
                } else {
                    serviceTagView.setVisibility(View.GONE);
                }
            }
            // The game branch of onItemClick reads this tag to open the detail page.
            gameLayout.setTag(info);
        }

        /**
         * Routes by view id, and each branch takes its model from the tag that bind set on that
         * view.
         */
        @ViewClick(values = {R.id.layout_game, R.id.like, R.id.card})
        private void onItemClick(View view) {
            switch (view.getId()) {
                case R.id.layout_game:
                    GameInfo info = (GameInfo) view.getTag();
                    // The game is handed over under the "DetailGameInfo" key and the intent
                    // carries no extras.
                    DataCache.getInstance().put("DetailGameInfo", info);
                    Intent intent = new Intent(context, GameDetailActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.like:
                    GameCommentModel commentModel = (GameCommentModel) view.getTag();
                    // Type 0 marks the comment-level action; every reply action in this adapter
                    // passes 1.
                    if (listener != null) listener.onCommentLikeClick(commentModel, 0);
                    break;
                case R.id.card:
                    commentModel = (GameCommentModel) view.getTag();
                    // context must be a BaseActivity. When isLoggedIn is false, the login dialog is
                    // shown instead of the personal page.
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent i = new Intent(context, PersonalPageActivity.class);
                        i.putExtra("uid", commentModel.userId);
                        context.startActivity(i);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;
            }
        }
    }

    /**
     * The four ClickableSpans are created once per holder and reused on every bind. None of them
     * holds a model: each reads the reply from the clicked widget's tag, which is contentTextView,
     * tagged in bind.
     */
    public class ReplyViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.avatar)
        private ImageView avatarView;
        @ViewInject(R.id.nickname)
        private TextView nicknameView;
        @ViewInject(R.id.reply_like)
        private TextView likeCountView;
        @ViewInject(R.id.card)
        private ConstraintLayout itemLayout;
        @ViewInject(R.id.reply_content)
        private TextView contentTextView;
        @ViewInject(R.id.time)
        private TextView timeView;
        @ViewInject(R.id.reply_author)
        private TextView ownerBadge;
        @ViewInject(R.id.reply)
        private TextView replyTagView;
        private ForegroundColorSpan normalColorSpan, nicknameColorSpan;
        private ClickableSpan nicknameSpan, likeSpan, replySpan, replyContentSpan;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
            normalColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_shallow4));
            nicknameColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_primary4));
            // Opens the page of the reply's receiver (receiveId), while tapping the card opens the
            // sender's page.
            nicknameSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    GameReplyModel replyModel = (GameReplyModel) widget.getTag();
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", replyModel.receiveId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                }

                // This empty override drops ClickableSpan's default link color and underline, so
                // the ForegroundColorSpan set beside it decides the color.
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                }
            };
            // Tapping the sender's own text reports onReplyClick with type 1, the same as
            // replySpan and replyContentSpan.
            likeSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    GameReplyModel replyModel = (GameReplyModel) widget.getTag();
                    if (listener != null) listener.onReplyClick(replyModel, 1);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                }
            };
            replySpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    GameReplyModel replyModel = (GameReplyModel) widget.getTag();
                    if (listener != null) listener.onReplyClick(replyModel, 1);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                }
            };
            replyContentSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    GameReplyModel replyModel = (GameReplyModel) widget.getTag();
                    if (listener != null) listener.onReplyClick(replyModel, 1);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                }
            };
        }

        public void bind(final GameReplyModel model) {
            avatarLoader.load(model.sendIcon)
                    .into(avatarView);
            nicknameView.setText(model.sendNickname);
            likeCountView.setText(model.totalReplyLikeNums + "");
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(
                    model.likedReply ? likedIcon : unlikedIcon, null, null, null);
            timeView.setText(DateUtils.formatRelativeTime(model.publishTime));
            setVisibleForUser(ownerBadge, model.sendId);
            // Must be set before any tap: all four spans read the model from this view's tag.
            contentTextView.setTag(model);

            SpanBuilder spanBuilder = new SpanBuilder();
            // Each run of a single kind of whitespace collapses to one space, so "hi\n\nthere"
            // becomes "hi there". Mixed kinds are replaced separately: "a \t b" becomes "a", three
            // spaces, "b".
            String sendContent = model.sendContent.replaceAll("((\r\n)+|(\t)+|(\n)+|(\r)+|(\n\r)+|( )+)", " ");
            spanBuilder.append(sendContent)
                    .setSpan(normalColorSpan)
                    .setSpan(likeSpan);
            // The quoted part is added only when receiveId is non-empty: " //", then "@" plus the
            // receiver's nickname, then ": " plus their content. The two muted segments get fresh
            // ForegroundColorSpan copies because setting the same span object again on a Spannable
            // moves it instead of adding a second one.
            if (!TextUtils.isEmpty(model.receiveId)) {
                spanBuilder.append(" //")
                        .setSpan(new ForegroundColorSpan(normalColorSpan.getForegroundColor()))
                        .setSpan(replySpan);
                spanBuilder.append("@" + model.receiveNickname)
                        .setSpan(nicknameColorSpan)
                        .setSpan(nicknameSpan);
                String receiveContent = model.receiveContent.replaceAll("((\r\n)+|(\t)+|(\n)+|(\r)+|(\n\r)+|( )+)", " ");
                spanBuilder.append(": " + receiveContent)
                        .setSpan(new ForegroundColorSpan(normalColorSpan.getForegroundColor()))
                        .setSpan(replyContentSpan);
            }
            contentTextView.setText(spanBuilder.getSpannable());
            // Without LinkMovementMethod the TextView would not deliver taps to the
            // ClickableSpans.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // These tags feed onItemClick, which casts each one back to GameReplyModel.
            itemLayout.setTag(model);
            likeCountView.setTag(model);
            ownerBadge.setTag(model);
            replyTagView.setTag(model);
        }

        /**
         * Like taps report onReplyLikeClick, the owner badge reports onReplyOwnerClick, the reply
         * tag reports onReplyClick, and the card opens the sender's page or asks the user to log
         * in. All listener calls pass type 1.
         */
        @ViewClick(values = {R.id.reply_like, R.id.card, R.id.reply_author, R.id.reply})
        private void onItemClick(View view) {
            switch (view.getId()) {
                case R.id.reply_like:
                    GameReplyModel replyModel = (GameReplyModel) view.getTag();
                    if (listener != null) listener.onReplyLikeClick(replyModel, 1);
                    break;
                case R.id.card:
                    replyModel = (GameReplyModel) view.getTag();
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", replyModel.sendId);
                        context.startActivity(intent);
                    } else {
                        activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;
                case R.id.reply_author:
                    replyModel = (GameReplyModel) view.getTag();
                    if (listener != null) listener.onReplyOwnerClick(replyModel, 1);
                    break;
                case R.id.reply:
                    replyModel = (GameReplyModel) view.getTag();
                    if (listener != null) listener.onReplyClick(replyModel, 1);
                    break;
            }
        }
    }

    /**
     * All views are looked up under root_view. If the layout lacks it, every field stays null, and
     * the show methods, which dereference them without checks, would throw.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        private View hiddenView, contentView;
        private ImageView iconView;
        private TextView textView, hintView;
        private RelativeLayout rootLayout;

        public EmptyViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        public void bindViews(View view) {
            rootLayout = view.findViewById(R.id.root_view);
            if (rootLayout != null) {
                hiddenView = rootLayout.findViewById(R.id.hidden_view);
                contentView = rootLayout.findViewById(R.id.empty_content_view);
                iconView = rootLayout.findViewById(R.id.empty_icon);
                textView = rootLayout.findViewById(R.id.empty_text);
                hintView = rootLayout.findViewById(R.id.empty_hint);
            }
        }

        /**
         * The hint flag only toggles the hint line's visibility; setContentVisible(true) then
         * shows the panel.
         */
        public void showEmpty(int iconRes, String text, boolean hint) {
            iconView.setImageResource(iconRes);
            textView.setText(text);
            hintView.setVisibility(hint ? View.VISIBLE : View.GONE);
            setContentVisible(true);
        }

        /**
         * hiddenView is hidden in both cases, while the root and content views follow the flag.
         */
        public void setContentVisible(boolean visible) {
            rootLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            hiddenView.setVisibility(View.GONE);
            contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setContentOffset(int offset) {
            contentView.setTranslationY(offset);
        }
    }

    /**
     * The int argument is 0 for the header comment's action and 1 for every reply action raised by
     * this adapter.
     */
    public interface OnCommentActionListener {
        void onCommentLikeClick(GameCommentModel model, int type);

        void onReplyLikeClick(GameReplyModel model, int type);

        void onReplyOwnerClick(GameReplyModel model, int type);

        void onReplyClick(GameReplyModel model, int type);
    }
}
