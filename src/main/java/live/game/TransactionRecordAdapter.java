/*
 * Lists transaction records, with formatting chosen by the mode given at construction. In mode 0,
 * a row shows the game and item names, the paid amount and the original price, and tapping it
 * opens a detail screen through this adapter's own onClick. Any other mode shows a signed amount
 * with a mode-specific unit and sets no click handling. The record reaches onClick through the tag
 * on the row's root view.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.TransactionRecordModel;
import live.eyo.app.ui.home.usercenter.wallet.TransactionDetailActivity;

public class TransactionRecordAdapter extends SectionedRecyclerAdapter implements View.OnClickListener {
    private CustomRecycler listRecycler;
    private List<TransactionRecordModel> records;
    private Context context;
    /**
     * Fixed for the adapter's life and read on every bind.
     */
    private int mode;
    private ImageRequest<Drawable> imageLoader;

    public TransactionRecordAdapter(Context context, CustomRecycler customRecycler, List<TransactionRecordModel> records, int mode) {
        super(customRecycler);
        this.context = context;
        this.listRecycler = customRecycler;
        this.records = records;
        this.mode = mode;
        imageLoader = ImageLoader.loadRounded(context);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.layout_transaction_record_list_item, null);
        return new TransactionViewHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        TransactionViewHolder to = (TransactionViewHolder) holder;
        int i = indexSection.row;
        TransactionRecordModel model = records.get(i);
        // Negative amounts get "-", while zero and positive amounts get "+". The magnitude is
        // formatted separately from its absolute value.
        String sign = model.getTxAmount() < 0 ? "-" : "+";
        String amountText = NumberFormatter.formatMoney(Math.abs(model.getTxAmount()));
        if (mode == 0) {
            to.rootView.setTag(model);
            to.rootView.setOnClickListener(this);
            to.titleView.setText(model.getGameName() + " - " + model.getItemName());
            to.timeView.setText(DateUtils.formatDateTimeSeconds(model.getTime()));
            // Mode 0 shows only the magnitude; the sign computed above is not used in this branch.
            to.amountView.setText("实充：" + amountText + "元");
            // priceView visibility is set in both branches because holders are recycled between
            // rows.
            to.priceView.setVisibility(View.VISIBLE);
            to.priceView.setText("原价：" + NumberFormatter.formatMoney(Math.abs(model.getTxPrice())) + "元");
        } else {
            String unit = "元";
            String txAmount = amountText;
            // For an amount of -300, mode 1 shows "-300个" and mode 2 shows "-300". Any other
            // nonzero mode shows the formatMoney text followed by 元.
            if (mode == 1) {
                unit = "个";
                txAmount = Math.abs(model.getTxAmount()) + "";
            } else if (mode == 2) {
                unit = "";
                txAmount = Math.abs(model.getTxAmount()) + "";
            }

            to.titleView.setText(model.getItemName());
            to.priceView.setVisibility(View.GONE);
            to.amountView.setText(sign + txAmount + unit);
            to.timeView.setText(DateUtils.formatDateTimeSeconds(model.getTime()));
        }
    }

    @Override
    public int getChildCount(int section) {
        return records == null ? 0 : records.size();
    }

    @Override
    public void onClick(View v) {
        // Taps rejected by ClickThrottle.allowClick are ignored.
        if (!ClickThrottle.allowClick()) {
            return;
        }

        TransactionRecordModel trm = (TransactionRecordModel) v.getTag();
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        // The whole record is sent under the extra key model, taken from the tag set in bindChild.
        intent.putExtra("model", trm);
        context.startActivity(intent);
    }

    /**
     * Static holder built with findViewById. rootView is itemView itself, kept to carry the tag
     * and the click listener in mode 0.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView amountView;
        private TextView priceView;
        private View rootView;

        public TransactionViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.transaction_title);
            timeView = (TextView) itemView.findViewById(R.id.transaction_time);
            amountView = (TextView) itemView.findViewById(R.id.transaction_amount);
            priceView = (TextView) itemView.findViewById(R.id.transaction_unit_price);
        }
    }
}
