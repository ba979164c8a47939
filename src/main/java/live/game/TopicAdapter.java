/*
 * Lists topics one per row with title, subtitle and a rounded picture. Tapping a row opens the
 * topic's detail screen and records a statistics event carrying the topic id. Rows use a holder
 * that overrides the base list adapter's bindData and onItemClick.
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
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.TopicDetailActivity;
import live.eyo.app.ui.home.game.model.TopicModel;

public class TopicAdapter extends BaseListAdapter<TopicModel> {

    /**
     * One image request with a corner radius of 6 is built per adapter and reused for every row.
     */
    private ImageRequest<Drawable> imageLoader;

    public TopicAdapter(Context context, List<TopicModel> topics) {
        super(context, topics);
        imageLoader = ImageLoader.loadRoundedWithRadius(context, 6);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Each row inflates recycler_topic with the parent's layout params, but without attaching
        // it, which the recycler does itself.
        return new TopicViewHolder(LayoutInflater.from(context).inflate(R.layout.recycler_topic, viewGroup, false));
    }

    public class TopicViewHolder extends BaseListAdapter<TopicModel>.BaseItemHolder {

        @ViewInject(R.id.title_tv)
        private TextView titleView;

        @ViewInject(R.id.subtitle_tv)
        private TextView subtitleView;

        @ViewInject(R.id.iv_gamepic)
        private ImageView iconView;

        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindData(TopicModel data) {
            bindTopic(data);
        }

        /**
         * The base bindData runs before the views are filled.
         */
        protected void bindTopic(TopicModel topic) {
            super.bindData(topic);
            titleView.setText(topic.topicName);
            subtitleView.setText(topic.subtitle);
            imageLoader.load(topic.topicImageUrl).into(iconView);
        }

        @Override
        protected void onItemClick(TopicModel topic) {
            Intent intent = new Intent(context, TopicDetailActivity.class);
            // The detail screen receives the topic's id and name as the extras "topicId" and
            // "title".
            intent.putExtra("topicId", topic.id);
            intent.putExtra("title", topic.topicName);
            context.startActivity(intent);
            Map<String, Object> params = new HashMap<>();
            params.put("topicId", topic.id);
            // The same topic id goes into the event's parameters.
            StatsReporter.onEvent(context, "240", params);
        }
    }

}
