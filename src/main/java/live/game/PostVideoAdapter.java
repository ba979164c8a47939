/*
 * Binds each video post to a cover, title, optional game tag and counts, with one child row per
 * post in a sectioned recycler. Tapping a row stores the whole videos list in the shared DataCache
 * under "VideoList". It then opens PostVideoPagerActivity with the row's position and the
 * recycler's canLoadMore flag.
 */
package live.game;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.video.PostVideoPagerActivity;

/**
 * 视频帖子列表
 */
public class PostVideoAdapter extends SectionedRecyclerAdapter {

    private Context context;

    private List<PostModel> videos;

    private ImageRequest<Drawable> imageRequest;

    public PostVideoAdapter(Context context, CustomRecycler recycler, List<PostModel> videos) {
        super(recycler);

        this.context = context;
        this.videos = videos;

        // Covers load through one rounded-corner request with radius 6, shared by all rows.
        imageRequest = ImageLoader.loadRoundedWithRadius(context, 6);
    }

    @Override
    public int getChildCount(int section) {
        // A null list yields no rows.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new PostVideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_product, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        PostModel video = videos.get(indexSection.row);
        PostVideoViewHolder viewHolder = (PostVideoViewHolder) holder;

        viewHolder.bind(video);

        // The row index is captured at bind time and goes to the pager as "position".
        int position = indexSection.row;

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PostVideoPagerActivity.class);

                // The list goes through DataCache rather than the intent, and it is stored again
                // on each tap, just before the activity starts.
                DataCache dataCache = DataCache.getInstance();
                dataCache.put("VideoList", videos);

                intent.putExtra("position", position);
                // isCanLoadMore is read at tap time, not at bind time.
                intent.putExtra("canLoadMore", recycler.isCanLoadMore());

                context.startActivity(intent);
            }
        });

    }


    public class PostVideoViewHolder extends RecyclerView.ViewHolder {

        /**
         * 封面
         */
        @ViewInject(R.id.img_cover)
        private ImageView coverImage;

        /**
         * 标题
         */
        @ViewInject(R.id.txt_title)
        private TextView titleView;

        /**
         * 游戏标签布局
         */
        @ViewInject(R.id.layout_tag)
        private LinearLayout gameTagLayout;

        /**
         * 游戏名称
         */
        @ViewInject(R.id.txt_game_name)
        private TextView gameNameView;

        /**
         * 浏览次数
         */
        @ViewInject(R.id.txt_game_name_layout)
        private TextView gameNameLayout;

        /**
         * 点赞
         */
        @ViewInject(R.id.txt_like_num)
        private TextView likeCountView;

        /**
         * 评论
         */
        @ViewInject(R.id.txt_comment_num)
        private TextView commentCountView;

        public PostVideoViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(PostModel post) {

            imageRequest
                    .load(post.videoCoverShow)
                    .into(coverImage);

            titleView.setText(post.title);

            // Without a gameId, the tag layout is hidden and the view-count text's left margin
            // drops from 15dp to 0, so the text moves to where the tag would have been.
            gameTagLayout.setVisibility(TextUtils.isEmpty(post.gameId) ? View.GONE : View.VISIBLE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gameNameLayout.getLayoutParams();
            params.leftMargin = TextUtils.isEmpty(post.gameId) ? 0 : DensityUtils.dpToPx(context, 15.0F);

            gameNameView.setText(post.gameName);
            // Counts are concatenated with "" because TextView.setText(int) would treat a bare
            // number as a string resource id.
            gameNameLayout.setText("" + post.viewNums);

            likeCountView.setText("" + post.likeNums);
            commentCountView.setText("" + post.commentNums);
        }

    }
}
