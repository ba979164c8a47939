/*
 * Shows a buyer's goods list using the seller goods row layout, with each row's sale-time line
 * relabelled as a trade-completion time taken from the goods' pay time. The adapter only swaps in
 * its own holder, and all other binding follows GoodsAdapter2 and GoodsViewHolder.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.transaction.model.GoodsInfo;

public class BuyerGoodsAdapter extends GoodsAdapter2 {

    public BuyerGoodsAdapter(Context context, CustomRecycler recycler, List<GoodsInfo> list, int itemMode) {
        super(context, recycler, list, itemMode);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new CompletedGoodsHolder(inflater.inflate(R.layout.adapter_seller_goods, null));
    }

    public class CompletedGoodsHolder extends GoodsViewHolder {

        public CompletedGoodsHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindSaleTime(GoodsInfo info) {
            // The parent binds first, so the label and text set below replace whatever it wrote
            // for the sale time.
            super.bindSaleTime(info);
            onSaleTimeLabel.setText("交易完成时间：");
            onSaleTimeText.setText(DateUtils.formatSlashDayTime(info.payTime));
        }
    }
}
