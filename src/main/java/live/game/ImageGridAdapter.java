/*
 * Shows a grid of images plus a trailing "add" tile while the list holds fewer than maxCount
 * entries (default 6). getItemCount and getItemViewType together put the add tile last, and
 * onBindViewHolder binds only image tiles. Each image tile loads its URL and writes the result
 * into the ImageInfo's loadingState. Delete, add and retry taps all go to one ImageActionListener;
 * the adapter itself never edits the list on those taps.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.ImageInfo;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class ImageGridAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ImageInfo> images;
    private ImageRequest<Drawable> imageRequest;

    /**
     * View types that keep the add tile apart from image tiles.
     */
    private final int TYPE_ADD = 2,TYPE_IMAGE = 3;
    private int maxCount = 6;

    public interface ImageActionListener{
        void onDeleteClick(int position);
        void onAddClick();
        void onRetryClick(int position);
    }

    private ImageActionListener listener;

    public ImageGridAdapter(Context context, List<ImageInfo> images) {
        this.context = context;
        this.images = images;
        this.imageRequest = ImageLoader.loadPlain(this.context);
    }

    public ImageGridAdapter(Context context, List<ImageInfo> images, int maxCount) {
        this.context = context;
        this.images = images;
        this.imageRequest = ImageLoader.loadPlain(this.context);
        this.maxCount = maxCount;
    }

    public void setOnActionListener(ImageActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: maxCount 6 with 4 images gives 5 items, and position 4 is the add tile; with 6
        // images there is no add tile.
        if(images.size() < maxCount && position == getItemCount() - 1){
            return TYPE_ADD;
        }
        return TYPE_IMAGE;
    }

    @Override
    public int getItemCount() {
        // Once the list reaches maxCount the count is capped, so 7 images with maxCount 6 show
        // only the first 6 tiles.
        return images != null? (images.size() < maxCount? images.size() + 1: maxCount):1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_ADD){
            return new AddImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_add_image_item, parent, false));
        }
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add tile has no data, so only image holders are bound.
        if(holder instanceof ImageViewHolder)
            ((ImageViewHolder) holder).bindImage(images.get(position), position);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder{

        private ImageView imageView;
        private TextView statusText;
        private ImageView deleteButton;
        /**
         * Records which ImageInfo this holder shows now, so that a load started for an earlier
         * item and finishing after the holder was rebound leaves the new item's views alone.
         */
        private ImageInfo boundImage;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.statusText = (TextView) itemView.findViewById(R.id.info_tv_state);
            this.imageView = (ImageView) itemView.findViewById(R.id.info_iv_image);
            this.deleteButton = (ImageView) itemView.findViewById(R.id.info_iv_delete);
        }

        /**
         * loadingState: 0 加载中, 1 失败, 2 成功
         */
        public void bindImage(final ImageInfo image, final int position){
            boundImage = image;
            // Only the loading state sets text here; for other states the label keeps its previous
            // text until a load callback changes it.
            if(image.loadingState == 0){
                statusText.setText("正在加载中");
            }
            // Each bind starts with only the status visible, even for images that loaded before,
            // until the new load completes.
            statusText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            imageRequest.load(image.url).into(new SimpleTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    showImage((Drawable) resource, transition);
                }

                public void showImage(Drawable drawable, Transition<? super Drawable> transition) {
                    // The model's state is updated even if the holder has moved on, so the
                    // ImageInfo still records the result.
                    image.loadingState = 2;
                    if(boundImage != image) return;
                    statusText.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);

                    imageView.setImageDrawable(drawable);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    image.loadingState = 1;
                    if(boundImage != image) return;
                    // The status text is also the retry target, so after a failure tapping this
                    // text asks the listener to retry.
                    statusText.setText("加载失败");
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time and reported as it was when bound.
                    if(listener != null) listener.onDeleteClick(position);
                }
            });

            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) listener.onRetryClick(position);
                }
            });
        }

    }

    public class AddImageHolder extends RecyclerView.ViewHolder{

        public AddImageHolder(View itemView) {
            super(itemView);
            // The listener field is read at click time, so a listener set after the holder was
            // created still receives add taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onAddClick();
                }
            });
        }

    }
}
