/*
 * Extends the game comment list so that its header shows a three-figure summary. The adapter keeps
 * the figures, and its header holder reads them when bound. A caller supplies the figures through
 * setStats. bindHeader first lets the parent bind the header, then fills the three number views,
 * so new numbers appear only once the header is bound again.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.game.model.GameCommentModel;

public class CommentAdapter extends GameCommentAdapter {
    private int commentCount;
    private int rank;
    private int rewardCoins;

    public CommentAdapter(Context context, CustomRecycler customRecycler, List<GameCommentModel> comments) {
        super(context, customRecycler, comments);
    }

    /**
     * Only stores the values and requests no redraw, so they show at the next header bind. Before
     * any call, each figure reads 0.
     */
    public void setStats(int commentCount, int rank, int rewardCoins) {
        this.commentCount = commentCount;
        this.rank = rank;
        this.rewardCoins = rewardCoins;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_game_summary, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        // The cast holds because createHeaderViewHolder here returns only CommentViewHolder.
        super.bindHeader(holder, indexSection);
        ((CommentViewHolder) holder).bindStats();
    }

    /**
     * Non-static, so bindStats can read the outer adapter's figures directly.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.stats_1)
        private TextView commentCountView;

        @ViewInject(R.id.stats_2)
        private TextView rankView;

        @ViewInject(R.id.stats_3)
        private TextView coinsView;

        @ViewInject(R.id.tab_first)
        private TextView tabFirst;

        @ViewInject(R.id.tab_second)
        private TextView tabSecond;

        @ViewInject(R.id.tab_third)
        private TextView tabThird;

        private String[] tabTitles = new String[]{"优质点评", "排名", "游币奖励"};

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            // Injection must run first, because the annotated tab views stay null until it fills
            // them.
            ViewInjector.inject(this, itemView);
            // tabs and tabTitles both have three entries, paired by index.
            TextView[] tabs = new TextView[]{tabFirst, tabSecond, tabThird};
            for (int i = 0; i < tabs.length; i++) {
                tabs[i].setText(tabTitles[i]);
            }
        }

        public void bindStats() {
            commentCountView.setText(commentCount + "");
            // The rank gets a leading "#", so a rank of 5 shows as "#5". The other two figures are
            // plain decimal text.
            rankView.setText("#" + rank);
            coinsView.setText(rewardCoins+"");
        }
    }
}
