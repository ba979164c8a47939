/*
 * Lists a seller's goods with the seller goods row layout. A tap on a row opens the seller detail
 * screen, and each row shows a status line and action buttons chosen by the goods' status code.
 * Binding runs GoodsAdapter2's bindChild first, then adds the click handler, which reads the row's
 * GoodsInfo back from the item view's tag.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.seller.GoodsDetailSellerActivity;

public class SellerGoodsAdapter extends GoodsAdapter2{

    public SellerGoodsAdapter(Context context, CustomRecycler recycler, List<GoodsInfo> list, int itemMode) {
        super(context, recycler, list, itemMode);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new SellerGoodsHolder(inflater.inflate(R.layout.adapter_seller_goods, null));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection se) {
        // The parent binding must come first, because the click below relies on the item view's
        // tag holding this row's GoodsInfo, and this method doesn't set it.
        super.bindChild(holder, se);
        SellerGoodsHolder goodsHolder = (SellerGoodsHolder) holder;
        goodsHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoodsInfo info = (GoodsInfo) view.getTag();
                Intent intent = new Intent(context, GoodsDetailSellerActivity.class);
                // Only the goodsId extra is passed to the detail screen.
                intent.putExtra("goodsId", info.goodsId);
                context.startActivity(intent);
            }
        });
    }

    public class SellerGoodsHolder extends GoodsViewHolder {

        public SellerGoodsHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindSellerStatus(GoodsInfo info) {
            // The parent's bindSellerStatus is not called, so this replaces it entirely. Both
            // buttons start hidden so a recycled row doesn't keep buttons from an earlier status,
            // and each case shows what it needs.
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            // Statuses 0, 2 and 4 show both the cancel-sale and edit buttons, 3 shows only
            // cancel-sale, and 1, 5 and 6 show none. Any other code leaves both texts as they were
            // and both buttons hidden.
            switch (info.status) {
                case 0:
                    statusText.setText("待审核");
                    statusDetail.setText("");
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setText("取消出售");
                    rightButton.setText("修改");
                    break;
                case 1:
                    statusText.setText("审核中");
                    statusDetail.setText("");
                    break;
                case 2:
                    statusText.setText("审核失败");
                    statusDetail.setText("");
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setText("取消出售");
                    rightButton.setText("修改");
                    break;
                case 3:
                    statusText.setText("已上架");
                    // Statuses 3 and 6 add a bracketed time: onSaleTime here, and payTime for the
                    // sold state.
                    statusDetail.setText(" (" + DateUtils.formatSlashDayTime(info.onSaleTime) + "上架)");
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText("取消出售");
                    break;
                case 4:
                    statusText.setText("已下架");
                    statusDetail.setText("");
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setText("取消出售");
                    rightButton.setText("修改");
                    break;
                case 5:
                    statusText.setText("交易中");
                    statusDetail.setText("");
                    break;
                case 6:
                    statusText.setText("已卖出");
                    statusDetail.setText(" (" + DateUtils.formatSlashDayTime(info.payTime) + " 卖出)");
                    break;
            }
        }
    }
}
