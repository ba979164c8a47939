/*
 * Variant of the goods list with a summary header of three figures and rows that can show a
 * completion time. setStats stores the figures, and bindHeader lets the parent bind the header
 * before filling them in. Child rows reuse the parent's goods holder and change only how the sale
 * time is shown, so all other row binding comes from GoodsAdapter2.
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

import live.eyo.app.ui.home.transaction.model.GoodsInfo;

public class GoodsAdapter3 extends GoodsAdapter2 {
    private int sellingCount;
    private int soldCount;
    private int earnings;

    public GoodsAdapter3(Context context, CustomRecycler customRecycler, List<GoodsInfo> goods, int goodsMode) {
        super(context, customRecycler, goods, goodsMode);
    }

    /**
     * Only stores the values. The header shows them at its next bind, and shows 0 until the first
     * call.
     */
    public void setStats(int sellingCount, int soldCount, int earnings) {
        this.sellingCount = sellingCount;
        this.soldCount = soldCount;
        this.earnings = earnings;
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the item3 layout, whatever the viewType; inflater comes from the parent
        // adapter.
        View view = inflater.inflate(R.layout.layout_goods_list_item3, null);
        return new FinishedGoodsViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_game_summary, parent, false);
        return new SummaryViewHolder(view);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        // The cast holds because createHeaderViewHolder here returns only SummaryViewHolder.
        super.bindHeader(holder, indexSection);
        ((SummaryViewHolder) holder).bindStats();
    }

    public class FinishedGoodsViewHolder extends GoodsViewHolder {

        public FinishedGoodsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindSaleTime(GoodsInfo goods) {
            super.bindSaleTime(goods);

            // For status 6, the label and time set by the parent are overwritten with a fixed
            // label and payTime. Other statuses keep what super.bindSaleTime set.
            if (goods.status == 6) {
                onSaleTimeLabel.setText("交易完成时间：");
                onSaleTimeText.setText(DateUtils.formatSlashDayTime(goods.payTime));
            }
        }
    }

    /**
     * Inner rather than static, so bindStats reads the adapter's figures.
     */
    public class SummaryViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.stats_1)
        private TextView sellingView;

        @ViewInject(R.id.stats_2)
        private TextView soldView;

        @ViewInject(R.id.stats_3)
        private TextView earningsView;

        @ViewInject(R.id.tab_first)
        private TextView tabFirst;

        @ViewInject(R.id.tab_second)
        private TextView tabSecond;

        @ViewInject(R.id.tab_third)
        private TextView tabThird;

        private String[] tabTitles = new String[]{"正在出售", "已卖出", "获得收益"};

        public SummaryViewHolder(@NonNull View itemView) {
            super(itemView);
            // Injection must come before the tabs array is built. The three tab views and the
            // three titles pair by index.
            ViewInjector.inject(this, itemView);
            TextView[] tabs = new TextView[]{tabFirst, tabSecond, tabThird};
            for (int i = 0; i < tabs.length; i++) {
                tabs[i].setText(tabTitles[i]);
            }
        }

        public void bindStats() {
            sellingView.setText(sellingCount + "");
            soldView.setText(soldCount + "");
            // The two counts show as plain integers. Earnings go through formatMoneyWithComma and
            // get a leading ¥.
            earningsView.setText("¥" + NumberFormatter.formatMoneyWithComma(earnings));
        }
    }
}
