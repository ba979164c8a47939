/*
 * Shows game comments as the child rows of a sectioned RecyclerView and routes taps on their
 * parts. Every section reports the whole comments list as its children, and bindChild picks a
 * comment by sectionIndex.row, hands it to CommentViewHolder.bind and makes the row open the
 * comment detail page. The holder resets and then fills the avatar, badges, status icon, text, up
 * to three thumbnails, counts and the first reply. Taps on the like count and status icon go to
 * the CommentListener set by setListener, while taps on the user area and thumbnails start other
 * activities.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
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
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class GameCommentAdapter3 extends SectionedRecyclerAdapter {

    private Context context;
    private List<GameCommentModel> comments;
    private CommentListener listener;
    /**
     * Both like drawables are loaded once here and swapped on each bind according to
     * item.likedComment.
     */
    private Drawable likedIcon;
    private Drawable unlikedIcon;
    /**
     * iconLoader, from loadGif, draws avatars; imageLoader, from loadPlain, draws the comment
     * thumbnails.
     */
    private ImageRequest<Drawable> iconLoader;
    private ImageRequest<Drawable> imageLoader;

    public GameCommentAdapter3(Context context, CustomRecycler recyclerView, List<GameCommentModel> comments){
        super(recyclerView);
        this.context = context;
        this.comments = comments;
        iconLoader = ImageLoader.loadGif(context);
        imageLoader = ImageLoader.loadPlain(context);
        likedIcon = context.getResources().getDrawable(R.drawable.liked_icon);
        unlikedIcon = context.getResources().getDrawable(R.drawable.like_icon);
    }

    /**
     * listener may stay null; onViewClick checks it before each call, so like and status taps then
     * do nothing.
     */
    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public int  getChildCount(int section) {
        if(comments == null) return 0;

        return comments.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_game_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection sectionIndex) {
        CommentViewHolder viewHolder = (CommentViewHolder)holder;
        GameCommentModel item = comments.get(sectionIndex.row);
        viewHolder.bind(item);
        // The click reads the comment back from this tag. Only status 0 opens
        // CommentDetailActivity, with commentId as the extra, so rows with any other status ignore
        // the tap.
        viewHolder.itemView.setTag(item);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameCommentModel commentModel = (GameCommentModel) view.getTag();
                if(commentModel.status == 0){
                    Intent intent = new Intent(context, CommentDetailActivity.class);
                    intent.putExtra("commentId", commentModel.commentId);
                    context.startActivity(intent);
                }
            }
        });
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder{

        @ViewInject(R.id.iconImage)
        private ImageView avatar;

        @ViewInject(R.id.nicknameText)
        private TextView nicknameText;

        @ViewInject(R.id.ownerText)
        private TextView ownerTag;

        @ViewInject(R.id.levelText)
        private TextView levelText;

        @ViewInject(R.id.vipText)
        private TextView vipText;

        @ViewInject(R.id.status)
        private ImageView statusIcon;

        @ViewInject(R.id.user_container)
        private ConstraintLayout userContainer;

        @ViewInject(R.id.contentText)
        private ExpandableTextView contentText;

        @ViewInject(R.id.greatIcon)
        private ImageView greatIcon;

        @ViewInject(R.id.image_container)
        private ConstraintLayout imagesContainer;
        @ViewInject(R.id.imageView1)
        private ImageView firstImage;
        @ViewInject(R.id.imageView2)
        private ImageView secondImage;
        @ViewInject(R.id.imageView3)
        private ImageView thirdImage;
        @ViewInject(R.id.imageCountText)
        private TextView imageCountText;

        @ViewInject(R.id.publishTimeText)
        private TextView publishTimeText;
        @ViewInject(R.id.likeText)
        private TextView likeCountText;
        @ViewInject(R.id.replyIcon)
        private ImageView replyIcon;
        @ViewInject(R.id.replyCountText)
        private TextView replyCountText;

        @ViewInject(R.id.replyMarkIcon)
        private ImageView replyMarkIcon;
        @ViewInject(R.id.replay_container)
        private LinearLayout replyContainer;
        @ViewInject(R.id.replayText)
        private TextView replyText;

        /**
         * Indexed by greatLevel - 1, so levels 1 to 5 map to the five icons; bind hides greatIcon
         * for any level outside that range.
         */
        private int[] greatLevelIcons = new int[]{
                R.drawable.great_level_icon1
                , R.drawable.great_level_icon2
                , R.drawable.great_level_icon3
                , R.drawable.great_level_icon4
                , R.drawable.great_level_icon5
        };

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the annotated view fields from itemView; bind reads those fields, so this must
            // run before any bind.
            ViewInjector.inject(this, itemView);
        }

        public void bind(final GameCommentModel item){
            iconLoader.load(item.userIcon).into(avatar);
            nicknameText.setText(item.nickname);
            updateOwnerVisibility(ownerTag, item.userId);
            levelText.setText("LV." + item.expLevel);
            vipText.setText("VIP" + item.vipLevel);
            // vipText is shown only for a vipLevel above 0, though its text is set on every bind.
            vipText.setVisibility(item.vipLevel > 0 ? View.VISIBLE : View.GONE);
            // The status icon shows only for a status other than 0. It, userContainer and
            // likeCountText carry the comment as their tag for onViewClick.
            statusIcon.setVisibility(item.status == 0 ? View.GONE : View.VISIBLE);
            statusIcon.setTag(item);
            userContainer.setTag(item);

            contentText.enableToggle();
            TextFormatter textFormatter = new TextFormatter(item.content);
            // The pattern asks for runs of three or more whitespace characters to become one CRLF;
            // for example, four spaces between two words turn into a line break.
            contentText.setText(textFormatter.replaceMatches("\\s{3,}", "\r\n"));

            // 先重置成正常状态
            greatIcon.setVisibility(View.VISIBLE);
            likeCountText.setVisibility(View.VISIBLE);
            replyCountText.setVisibility(View.VISIBLE);
            replyIcon.setVisibility(View.VISIBLE);

            // Status 0 keeps the counts and shows the level icon. Any other status hides the reply
            // icon and both counts, then shows the icon for status 1 or 3 and hides greatIcon for
            // every other value.
            if(item.status == 0){
                // Worked example: greatLevel 3 passes the range check and shows great_level_icon3,
                // while 0 or 6 hides greatIcon.
                if(item.greatLevel >= 1 && item.greatLevel <= greatLevelIcons.length) {
                    // 普通状态，按 greatLevel 显示图标
                    greatIcon.setImageResource(greatLevelIcons[item.greatLevel - 1]);
                }else{
                    greatIcon.setVisibility(View.GONE);
                }
            }
            else{
                replyIcon.setVisibility(View.GONE);
                likeCountText.setVisibility(View.GONE);
                replyCountText.setVisibility(View.GONE);

                if(item.status == 1) {
                    greatIcon.setImageResource(R.drawable.delete_comment);
                }
                else if(item.status == 3){
                    greatIcon.setImageResource(R.drawable.avoid_exposure);
                }else{
                    greatIcon.setVisibility(View.GONE);
                }
            }
            
            // All image views are reset first because a recycled holder keeps the last comment's
            // visibility. INVISIBLE, unlike GONE, keeps the three slots' layout space while the
            // container is shown.
            imagesContainer.setVisibility(View.GONE);
            firstImage.setVisibility(View.INVISIBLE);
            secondImage.setVisibility(View.INVISIBLE);
            thirdImage.setVisibility(View.INVISIBLE);
            imageCountText.setVisibility(View.GONE);
            if(item.imgList.size() > 0) {
                imagesContainer.setVisibility(View.VISIBLE);
                // The cases have no break until case 1, so they run cumulatively. Five images run
                // default, 3, 2 and 1, showing the count 5 and the first three thumbnails; two
                // images run cases 2 and 1 only, leaving the third slot invisible.
                switch (item.imgList.size()){
                    default:
                        imageCountText.setVisibility(View.VISIBLE);
                        imageCountText.setText("共" + item.imgList.size() + "张");
                    case 3:
                        thirdImage.setVisibility(View.VISIBLE);
                        imageLoader.load(item.imgList.get(2)).into(thirdImage);
                    case 2:
                        secondImage.setVisibility(View.VISIBLE);
                        imageLoader.load(item.imgList.get(1)).into(secondImage);
                    case 1:
                        firstImage.setVisibility(View.VISIBLE);
                        imageLoader.load(item.imgList.get(0)).into(firstImage);
                        break;
                }
            }

            // The three listeners are set on every bind and capture this bind's item;
            // openScreenShots ignores a position past the end of imgList.
            firstImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenShots(item.imgList, 0, firstImage);
                }
            });
            secondImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenShots(item.imgList, 1, secondImage);
                }
            });
            thirdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreenShots(item.imgList, 2, thirdImage);
                }
            });

            publishTimeText.setText(DateUtils.formatRelativeTime(item.publishTime));
            likeCountText.setText(item.totalLikeNums + "");
            // The left drawable is set on every bind from likedComment, so a recycled row never
            // keeps another comment's like state.
            likeCountText.setCompoundDrawablesWithIntrinsicBounds(item.likedComment ? likedIcon : unlikedIcon, null, null, null);
            likeCountText.setTag(item);
            replyCountText.setText(item.totalReplyNums + "");

            // Only the first reply is previewed: both nicknames are wrapped in colored font tags,
            // the reply content is appended after them, and the whole string is parsed by
            // Html.fromHtml.
            if(item.replyList.size() > 0){
                replyMarkIcon.setVisibility(View.VISIBLE);
                replyContainer.setVisibility(View.VISIBLE);
                replyText.setText(Html.fromHtml("<font color='#282828'>"
                                + item.replyList.get(0).sendNickname
                                + "</font> 回复 <font color='#282828'>"
                                + item.replyList.get(0).receiveNickname
                                + "：</font>"
                                + item.replyList.get(0).sendContent));
            }
            else{
                replyMarkIcon.setVisibility(View.GONE);
                replyContainer.setVisibility(View.GONE);
            }
        }

        @ViewClick(values = { R.id.likeText, R.id.user_container, R.id.status })
        private void onViewClick(View view){
            // Each of the three bound views carries the comment in its tag, set in bind, so one
            // handler serves all of them. The status case also passes statusIcon along with the
            // comment.
            GameCommentModel comment = (GameCommentModel) view.getTag();
            switch (view.getId()){
                case R.id.likeText:
                    if(listener != null) {
                        listener.onCommentClick(comment);
                    }
                    break;
                case R.id.status:
                    if(listener != null){
                        listener.onIconClick(comment, statusIcon);
                    }
                    break;
                case R.id.user_container:
                    // context must be a BaseActivity, or this cast throws. When isLoggedIn is
                    // false, a login prompt is shown instead of the profile page.
                    BaseActivity baseActivity = (BaseActivity)context;
                    if(baseActivity.isLoggedIn()) {
                        Intent intent = new Intent(context, PersonalPageActivity.class);
                        intent.putExtra("uid", comment.userId);
                        context.startActivity(intent);
                    }
                    else{
                        baseActivity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                    }
                    break;
            }
        }

        private void openScreenShots(List<String> datas, int position, ImageView imageView){
            // Returns without navigating on a null or empty list or an out-of-range position; for
            // example, with two images, position 2 fails because 2 >= 2.
            if(datas == null || datas.size() <= 0 || position >= datas.size()) return;

            // The list and start index travel through DataCache under screenShotData and
            // screenShotPosition, not through the intent.
            DataCache.getInstance().put("screenShotData", datas);
            DataCache.getInstance().put("screenShotPosition", position);
            Intent intent = new Intent(context, ScreenShotsActivity.class);
            // context must be a BaseActivity for this cast; the tapped thumbnail, named
            // screenshot, is the shared element of the transition.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((BaseActivity)context, TransitionNameUtils.create(imageView, "screenshot"));
            ActivityLauncher.startActivityWithOptions(context, intent, options.toBundle());
        }
    }

    /**
     * Callbacks for taps on the like count and the status icon; the icon callback also receives
     * the status view.
     */
    public interface CommentListener{
        void onCommentClick(GameCommentModel comment);
        void onIconClick(GameCommentModel comment, View view);
    }

    private void updateOwnerVisibility(View ownerTag, String ownerId){
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // The owner tag shows only when a UserInfo is cached under UserInfo and its uid equals the
        // comment's userId; with no cached user it stays hidden.
        ownerTag.setVisibility(userInfo != null && ownerId.equals(userInfo.uid) ? View.VISIBLE : View.GONE);
    }
}
