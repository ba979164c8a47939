/*
 * Lists game comments as the child rows of a SectionedRecyclerAdapter. Each row shows the author,
 * the comment text, up to three images, like and reply counts, and a header for the comment's
 * game. bindChild fetches the comment for the row and hands it to GameCommentViewHolder.bind,
 * which fills the views and stores the comment as tags on the views whose clicks onItemClick
 * handles. A row tap opens the comment detail page and a like tap goes to the
 * CommentClickListener. An image tap hands the image list and index to the screenshot viewer
 * through DataCache. The user cached in DataCache decides whether the owner tag shows.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import live.eyo.app.ui.home.game.detail.CommentDetailActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class GameCommentAdapter extends SectionedRecyclerAdapter
{
    private List<GameCommentModel>     comments;
    private CommentClickListener       listener;

    /**
     * Protected so subclasses can inflate their own views and load avatars with the same context
     * and loader.
     */
    protected Context            context;
    protected ImageRequest<Drawable>    avatarLoader;
    /**
     * Built once per adapter from the context and shared by every row: avatars, comment images and
     * game icons each use their own loader.
     */
    private   ImageRequest<Drawable>    imageLoader;
    private   ImageRequest<Drawable>    gameIconLoader;
    private   Drawable         likedIcon, unlikedIcon;

    public GameCommentAdapter(Context context, CustomRecycler recycler, List<GameCommentModel> comments)
    {
        super(recycler);
        this.context = context;
        this.comments = comments;

        avatarLoader = ImageLoader.loadGif(context);
        imageLoader = ImageLoader.loadPlain(context);
        gameIconLoader = ImageLoader.loadRounded(context);

        // Loaded once, and the same two Drawable instances are set on every row's like count.
        likedIcon = context.getResources().getDrawable(R.mipmap.ic_comment_like_on);
        unlikedIcon = context.getResources().getDrawable(R.mipmap.ic_comment_like_off);
    }

    public void setCommentClickListener(CommentClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getChildCount(int section)
    {
        // Same count for any section; rows index straight into comments by row.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType)
    {
        return new GameCommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_discover_comment, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder viewHolder, IndexSection is)
    {
        GameCommentViewHolder holder = (GameCommentViewHolder) viewHolder;
        GameCommentModel comment = comments.get(is.row);
        holder.bind(comment);

        // 正常状态的点评可进入点评详情
        holder.itemView.setTag(comment);
        // The handler reads the comment back from the tag, so it acts on the comment this row was
        // most recently bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameCommentModel comment = (GameCommentModel) v.getTag();
                // Only status 0 opens the detail page, passing the comment id under "commentId"; a
                // comment with any other status ignores the tap.
                if (comment.status == 0){
                    Intent intent = new Intent(GameCommentAdapter.this.context,CommentDetailActivity.class);
                    intent.putExtra("commentId",comment.commentId);
                    GameCommentAdapter.this.context.startActivity(intent);
                }
            }
        });
    }

    // 仅当评论属于当前登录用户时显示
    private void setOwnerVisible(View view, String uid)
    {
        // With no cached user the tag is hidden; otherwise it shows only when the comment's uid
        // equals the cached user's uid.
        UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
        view.setVisibility(user != null && uid.equals(user.uid) ? View.VISIBLE : View.GONE);
    }

    public interface CommentClickListener
    {
        void onCommentClick(GameCommentModel comment);
    }

    public class GameCommentViewHolder extends RecyclerView.ViewHolder
    {
        @ViewInject(R.id.ll_header)             private LinearLayout rootLayout;
        @ViewInject(R.id.cl_detail)             private ConstraintLayout detailLayout;
        @ViewInject(R.id.iv_head)               private ImageView avatarView;
        @ViewInject(R.id.tv_nickname)           private TextView nicknameText;
        @ViewInject(R.id.tv_self)               private TextView selfTag;
        @ViewInject(R.id.tv_level)              private TextView levelText;
        @ViewInject(R.id.tv_vip)                private TextView vipText;
        @ViewInject(R.id.iv_status)             private ImageView statusIcon;
        @ViewInject(R.id.etv_content)           private ExpandableTextView contentText;
        @ViewInject(R.id.iv_great)              private ImageView greatIcon;
        @ViewInject(R.id.cl_images)             private ConstraintLayout imageContainer;
        @ViewInject(R.id.iv_image1)             private ImageView image1;
        @ViewInject(R.id.iv_image2)             private ImageView image2;
        @ViewInject(R.id.iv_image3)             private ImageView image3;
        @ViewInject(R.id.tv_more)               private TextView moreImagesText;
        @ViewInject(R.id.tv_time)               private TextView timeText;
        @ViewInject(R.id.tv_like)               private TextView likeCountText;
        @ViewInject(R.id.tv_reply)              private TextView replyCountText;
        @ViewInject(R.id.iv_game)               private ImageView gameIcon;
        @ViewInject(R.id.tv_game_status)        private TextView serviceStatusText;
        @ViewInject(R.id.tv_game_name)          private TextView gameNameText;
        @ViewInject(R.id.tv_game_subscript)     private TextView discountText;
        @ViewInject(R.id.tv_game_data)          private TextView gameSizeText;

        /**
         * Indexed by greatLevel minus one, so levels 1 to 5 map to the five icons.
         */
        private int[]       greatLevelIcons = new int[]
                {
                        R.mipmap.ic_great_level1,
                        R.mipmap.ic_great_level2,
                        R.mipmap.ic_great_level3,
                        R.mipmap.ic_great_level4,
                        R.mipmap.ic_great_level5,
                };

        public GameCommentViewHolder(@NonNull View itemView)
        {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(GameCommentModel comment)
        {
            // Tags on rootLayout, detailLayout and likeCountText let onItemClick find this comment
            // whichever of those views is tapped.
            rootLayout.setTag(comment);
            bindGameInfo(comment.gameInfo);

            avatarLoader.load(comment.userIcon).into(avatarView);
            nicknameText.setText(comment.nickname);
            setOwnerVisible(selfTag, comment.userId);
            levelText.setText("LV." + comment.expLevel);

            vipText.setText("VIP"+comment.vipLevel);

            // The VIP text is always set but shown only for a vipLevel above 0. The status icon
            // shows for any status other than 0.
            vipText.setVisibility(comment.vipLevel>0?View.VISIBLE:View.GONE);
            statusIcon.setVisibility(comment.status == 0 ? View.GONE : View.VISIBLE);

            detailLayout.setTag(comment);
            statusIcon.setTag(comment);

            contentText.enableToggle();
            // Runs of three or more whitespace characters in the content are replaced by a single
            // CRLF before display.
            contentText.setText(new TextFormatter(comment.content).replaceMatches("\\s{3,}", "\r\n"));

            // These three views are reset to visible first, because a recycled holder may have
            // hidden them for a comment with a different status.
            greatIcon.setVisibility(View.VISIBLE);
            likeCountText.setVisibility(View.VISIBLE);
            replyCountText.setVisibility(View.VISIBLE);

            if (comment.status == 0)
            {
                // Example: greatLevel 3 shows greatLevelIcons[2]. A level of 0 or 6 fails the
                // range check and hides the icon.
                if (comment.greatLevel >= 1 && comment.greatLevel <= greatLevelIcons.length)
                    greatIcon.setImageResource(greatLevelIcons[comment.greatLevel - 1]);
                else
                    greatIcon.setVisibility(View.GONE);
            }
            else
            {
                // A non-zero status hides both counts. Status 1 and status 3 each get their own
                // icon, and any other value hides it.
                likeCountText.setVisibility(View.GONE);
                replyCountText.setVisibility(View.GONE);

                if (comment.status == 1)
                    greatIcon.setImageResource(R.mipmap.ic_comment_listed);
                else if (comment.status == 3)
                    greatIcon.setImageResource(R.mipmap.ic_comment_deleted);
                else
                    greatIcon.setVisibility(View.GONE);
            }

            // 最多显示三张图片, 超过三张时显示总数
            imageContainer.setVisibility(View.GONE);
            // Every image slot is reset before the size switch, because the switch only turns
            // views on.
            image1.setVisibility(View.INVISIBLE);
            image2.setVisibility(View.INVISIBLE);
            image3.setVisibility(View.INVISIBLE);
            moreImagesText.setVisibility(View.GONE);

            if (comment.imgList.size() > 0)
            {
                imageContainer.setVisibility(View.VISIBLE);
                // The cases fall through in their written order. Size 1 breaks at once. Size 2
                // loads image2 and then breaks. Size 3 loads image3 and falls into image2. A
                // larger size, say 5, shows "共5张", then falls into image3 and image2. image1 is
                // loaded after the switch for any non-empty list, so no more than three images
                // load.
                switch (comment.imgList.size())
                {
                    case 1 : break;
                    default :
                    {
                        moreImagesText.setVisibility(View.VISIBLE);
                        moreImagesText.setText("共" + comment.imgList.size() + "张");
                    }
                    case 3 : {image3.setVisibility(View.VISIBLE); imageLoader.load(comment.imgList.get(2)).into(image3); }
                    case 2 : {image2.setVisibility(View.VISIBLE); imageLoader.load(comment.imgList.get(1)).into(image2); break; }
                }
                image1.setVisibility(View.VISIBLE); imageLoader.load(comment.imgList.get(0)).into(image1);
            }

            // Listeners are replaced on every bind so each one uses this comment's list. A tap on
            // a slot past the end of the list is dropped by openScreenshots.
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshots(comment.imgList,0,image1);
                }
            });

            image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshots(comment.imgList,1,image2);
                }
            });

            image3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenshots(comment.imgList,2,image3);
                }
            });

            timeText.setText(DateUtils.formatDateTimeSeconds(comment.publishTime));

            likeCountText.setText("" + comment.totalLikeNums);
            // The liked flag picks which of the two shared icons is drawn to the left of the
            // count.
            likeCountText.setCompoundDrawablesWithIntrinsicBounds(comment.likedComment ? likedIcon : unlikedIcon, null, null, null);
            likeCountText.setTag(comment);

            replyCountText.setText("" + comment.totalReplyNums);
        }

        private void bindGameInfo(GameInfo info)
        {
            // A fixed query suffix is appended to the icon URL before loading.
            gameIconLoader.load(info.gameIcon + "?imageView2/2/w/160/h/160").into(gameIcon);
            gameNameText.setText(info.gameName);
            // A gameSize of 0 drops the size part and shows only the short description. Otherwise
            // the text is the formatted size, then " | ", then the description.
            gameSizeText.setText((info.gameSize == 0 ? "" : FileUtils.formatSize(info.gameSize) + " | ") + info.gameDescShort);
            discountText.setText(info.gameDiscount);
            discountText.setVisibility(TextUtils.isEmpty(info.gameDiscount) ? View.GONE : View.VISIBLE);

            // Only the first service's open time is checked: 0 days from today shows one label, 1
            // day shows the other, and any other value hides the view. Visibility is set on every
            // path because the view is recycled.
            if (info.services.size() == 0)
            {
                serviceStatusText.setVisibility(View.GONE);
            }
            else
            {
                int days = DateUtils.daysFromToday(info.services.get(0).opentime);
                if (days == 0)
                {
                    serviceStatusText.setVisibility(View.VISIBLE);
                    serviceStatusText.setText("今日新服");
                }
                else if (days == 1)
                {
                    serviceStatusText.setVisibility(View.VISIBLE);
                    serviceStatusText.setText("明日新服");
                }
                else
                {
                    serviceStatusText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Like taps go to the listener. The detail area opens the author's page, or a login prompt
         * when isLoggedIn() is false. The header stores the game under "DetailGameInfo" before
         * opening game detail with a shared-element transition on the icon. context must be a
         * BaseActivity.
         */
        @ViewClick(values = {R.id.tv_like, R.id.cl_detail, R.id.ll_header})
        private void onItemClick(View view)
        {
            // All three clickable views carry the same comment as their tag, set in bind.
            GameCommentModel comment = (GameCommentModel) view.getTag();
            switch (view.getId())
            {
                case R.id.tv_like : if (listener != null) listener.onCommentClick(comment); break;

                case R.id.cl_detail :
                    BaseActivity base = (BaseActivity) GameCommentAdapter.this.context;
                    if (base.isLoggedIn()) {
                        Intent intent = new Intent(GameCommentAdapter.this.context,PersonalPageActivity.class);
                        intent.putExtra("uid",comment.userId);
                        GameCommentAdapter.this.context.startActivity(intent);
                    } else {
                        base.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;

                case R.id.ll_header :
                    GameInfo game = comment.gameInfo;
                    // The game is put into DataCache before the launch, so it is already stored
                    // when the detail screen starts. gameIcon is the shared element, under the
                    // name "shareAnim".
                    DataCache.getInstance().put("DetailGameInfo", game);
                    ActivityLauncher.startActivity(context, new Intent(context, GameDetailActivity.class), ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, TransitionNameUtils.create(gameIcon, "shareAnim")).toBundle());
                    break;
            }
        }

        private void openScreenshots(List<String> imgUrl, int position, ImageView imageView) {

            // Does nothing for a null or empty list or an index past its end; for example, with
            // two images, index 2 is dropped.
            if (imgUrl != null && imgUrl.size() > 0 && position < imgUrl.size()) {
                // The list and the start index go into DataCache before the activity starts. The
                // tapped image is the shared element, named "screenshot".
                DataCache.getInstance().put("screenShotData",imgUrl);
                DataCache.getInstance().put("screenShotPosition",position);
                ActivityLauncher.startActivity(GameCommentAdapter.this.context, new Intent(GameCommentAdapter.this.context, ScreenShotsActivity.class),
                        ActivityOptionsCompat.makeSceneTransitionAnimation((BaseActivity) GameCommentAdapter.this.context, TransitionNameUtils.create(imageView,"screenshot" )).toBundle());
            }
        }
    }
}
