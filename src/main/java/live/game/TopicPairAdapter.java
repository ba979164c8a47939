/*
 * Shows topics two per row in a sectioned recycler. Each row holds two cell holders built from the
 * first two children of its layout. getChildCount turns the topic count into a row count, and
 * bindChild maps each row to topic positions row*2 and row*2+1, hiding the second cell on a final
 * row that has only one topic. Each bound cell keeps its topic as a view tag, which its click
 * handler reads to open the detail screen and record the statistics event.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.TopicDetailActivity;
import live.eyo.app.ui.home.game.model.TopicModel;

public class TopicPairAdapter extends SectionedRecyclerAdapter {

    private Context context;
    private List<TopicModel> topics;
    private final ImageRequest<Drawable> imageLoader;

    public TopicPairAdapter(Context context, CustomRecycler recycler, List<TopicModel> topics) {
        super(recycler);
        this.context = context;
        this.topics = topics;
        imageLoader = ImageLoader.loadRoundedWithRadius(context, 6);
    }

    // 每行显示两个专题
    @Override
    public int getChildCount(int i) {
        // Rows are the topic count halved and rounded up; a null list gives 0. Example: 5 topics
        // give 2 + 1 = 3 rows, 4 give 2. The section index argument is not used.
        return topics == null ? 0 : (topics.size() % 2 == 0 ? topics.size() / 2 : topics.size() / 2 + 1);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup viewGroup, int i) {
        return new TopicRowHolder(LayoutInflater.from(context).inflate(R.layout.recycler_topic_row, viewGroup, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, SectionedRecyclerAdapter.IndexSection indexSection) {
        TopicRowHolder topicRow = (TopicRowHolder) holder;
        int outside = topics.size();
        // room is the number of cells this row fills: 2, unless the row's second slot would pass
        // the end of the list, in which case it is topics.size() % 2. Example: 5 topics, row 2:
        // boxes is 3, 6 > 5, so room is 1 and cell 1 is hidden.
        int boxes = indexSection.row + 1;
        int room = boxes * 2 > outside ? outside % 2 : 2;
        for (int i = 0; i < 2; i++) {
            if (i >= room) {
                // INVISIBLE rather than GONE keeps the empty cell's space in the row.
                topicRow.cells[i].cellLayout.setVisibility(View.INVISIBLE);
            } else {
                topicRow.cells[i].cellLayout.setVisibility(View.VISIBLE);
                // Stays below topics.size() because room limits i on the last row.
                int position = indexSection.row * 2 + i;
                TopicModel topicModel = topics.get(position);
                topicRow.cells[i].bind(topicModel, imageLoader);
            }
        }
    }

    public class TopicCellHolder {
        @ViewInject(R.id.title_tv)
        private TextView titleView;
        @ViewInject(R.id.subtitle_tv)
        private TextView subtitleView;
        @ViewInject(R.id.iv_gamepic)
        private ImageView iconView;
        @ViewInject(R.id.cell_layout)
        private RelativeLayout cellLayout;

        public TopicCellHolder(@NonNull View itemView) {
            ViewInjector.inject(this, itemView);
        }

        public void bind(TopicModel topicModel, ImageRequest<Drawable> imageLoader) {
            titleView.setText(topicModel.topicName);
            subtitleView.setText(topicModel.subtitle);
            imageLoader.load(topicModel.topicImageUrl).into(iconView);
            // The tag carries the topic to onCellClick, so the click needs no position lookup.
            cellLayout.setTag(topicModel);
        }

        @ViewClick(values = R.id.cell_layout)
        private void onCellClick(View view) {
            Object object = view.getTag();
            TopicModel topic = (TopicModel) object;
            Intent intent = new Intent(context, TopicDetailActivity.class);
            intent.putExtra("topicId", topic.id);
            intent.putExtra("title", topic.topicName);
            context.startActivity(intent);
            Map<String, Object> params = new HashMap<>();
            params.put("topicId", topic.id);
            StatsReporter.onEvent(context, "240", params);
        }
    }

    public class TopicRowHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.cell_container)
        private LinearLayout cellContainer;

        /**
         * A fixed pair of cells, one for each of the first two children of cell_container.
         */
        private TopicCellHolder cells[] = new TopicCellHolder[2];

        public TopicRowHolder(@NonNull View view) {
            super(view);
            // Injection must run first, since cellContainer is read on the next lines.
            ViewInjector.inject(this, view);
            // The layout's cell_container must have at least two children; each becomes a cell
            // holder with its own injected views and click handler.
            cells[0] = new TopicCellHolder(cellContainer.getChildAt(0));
            cells[1] = new TopicCellHolder(cellContainer.getChildAt(1));
        }
    }

}
