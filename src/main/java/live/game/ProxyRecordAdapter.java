/*
 * Lists proxy currency transactions. Each row shows a title, a time and an amount in 元, read from
 * the list by row index.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.ProxyCurrencyRecordModel;

public class ProxyRecordAdapter extends SectionedRecyclerAdapter {
    private List<ProxyCurrencyRecordModel> records;
    private Context context;

    public ProxyRecordAdapter(Context context, CustomRecycler customRecycler, List<ProxyCurrencyRecordModel> records) {
        super(customRecycler);
        this.context = context;
        this.records = records;
    }

    @Override
    public int getChildCount(int section) {
        // A null list gives no rows, and the section index plays no part.
        return records == null ? 0 : records.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_proxy_record_list_item, parent, false);
        return new ProxyRecordViewHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        ProxyRecordViewHolder ph = (ProxyRecordViewHolder) holder;
        ProxyCurrencyRecordModel model = records.get(indexSection.row);
        ph.titleView.setText(model.title);
        ph.timeView.setText(DateUtils.formatDateMinutes(model.time));
        // Only positive amounts get an added "+". Zero and negative amounts show exactly what
        // formatMoneyWithComma returns, followed by 元.
        ph.amountView.setText((model.money > 0 ? "+" : "") + NumberFormatter.formatMoneyWithComma(model.money) + "元");
    }

    public class ProxyRecordViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.transaction_title)
        private TextView titleView;

        @ViewInject(R.id.transaction_time)
        private TextView timeView;

        @ViewInject(R.id.transaction_amount)
        private TextView amountView;

        /**
         * Injection fills the three text views that bindChild writes to.
         */
        public ProxyRecordViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }
}
