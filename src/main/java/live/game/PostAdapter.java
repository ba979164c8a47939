/*
 * Binds posts into item_post rows showing a video cover and title, and opens the post video detail
 * screen on a tap. The cover loader, rounded with radius 6, is built once in the constructor and
 * shared by all holders.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;

public class PostAdapter extends BaseListAdapter<PostModel> {
    private ImageRequest<Drawable> imageLoader;

    public PostAdapter(Context context, List<PostModel> list) {
        super(context, list);
        imageLoader = ImageLoader.loadRoundedWithRadius(context, 6);
    }

    @NonNull
    @Override
    public BaseListAdapter<PostModel>.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view);
    }

    public class PostViewHolder extends BaseListAdapter<PostModel>.BaseItemHolder {

        @ViewInject(R.id.videoCoverImage)
        private ImageView coverImage;
        @ViewInject(R.id.videoTitleText)
        private TextView titleText;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindData(PostModel postModel){
            super.bindData(postModel);
            imageLoader.load(postModel.videoCoverShow).into(coverImage);
            titleText.setText(postModel.title);
        }

        @Override
        protected void onItemClick(PostModel model) {
            Intent intent = new Intent(context, PostVideoDetailActivity.class);
            // Unlike the adapters that use DataCache, this one passes only postId as an intent
            // extra, so the detail screen receives an id rather than the bound model.
            intent.putExtra("postId", model.postId);
            context.startActivity(intent);
        }
    }
}
