/*
 * Shows prize records as rows of a prize name and a win time, one row per list entry.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.PrizeItemModel;

public class PrizeAdapter extends SectionedRecyclerAdapter {
    private List<PrizeItemModel> prizes;
    private Context context;

    public PrizeAdapter(Context context, CustomRecycler customRecycler, List<PrizeItemModel> prizes) {
        super(customRecycler);
        this.context = context;
        this.prizes = prizes;
    }

    @Override
    public int getChildCount(int section) {
        // Returns the same count for any section, and 0 for a null list.
        return prizes == null ? 0 : prizes.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.layout_my_prize_record_item, null);
        return new PrizeViewHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        PrizeViewHolder ph = (PrizeViewHolder) holder;
        // Only row is used to index the list; the section index is ignored.
        PrizeItemModel prize = prizes.get(indexSection.row);
        ph.prizeNameView.setText(prize.prizeName);
        // winningTime is passed through DateUtils.formatDateMinutes before display.
        ph.timeView.setText(DateUtils.formatDateMinutes(prize.winningTime));
    }

    public class PrizeViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.prize_time)
        private TextView timeView;

        @ViewInject(R.id.prize_name)
        private TextView prizeNameView;

        public PrizeViewHolder(View itemView) {
            super(itemView);
            // Injection fills timeView and prizeNameView from their ids. bindChild reads these
            // private fields directly, which Java allows because the outer class can access an
            // inner class's private members.
            ViewInjector.inject(this, itemView);
        }
    }
}
