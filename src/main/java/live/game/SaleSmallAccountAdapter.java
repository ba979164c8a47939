/*
 * Lists sub-accounts so one can be picked for sale. Row 0 is drawn as a plain title row with no
 * money, recharge line or status, and it never reacts to taps. Each later row shows the recharged
 * amount and either a status label or, for status "1", a checkbox that is ticked when its son id
 * equals selectedId. Only status-"1" rows after the first report taps, through
 * SmallAccountSelectListener, and the adapter never changes selectedId after construction.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.transaction.model.SaleSmallAccountModel;

public class SaleSmallAccountAdapter extends SectionedRecyclerAdapter {

    private Context context;
    private List<SaleSmallAccountModel> accounts;
    private SmallAccountSelectListener selectListener;
    /**
     * Fixed at construction and compared with each row's son id to tick its checkbox.
     */
    private String selectedId;

    public SaleSmallAccountAdapter(Context context, List<SaleSmallAccountModel> accounts,
                                   CustomRecycler recycler, String selectedId) {
        super(recycler);
        this.context = context;
        this.accounts = accounts;
        this.selectedId = selectedId;
    }

    @Override
    public int getChildCount(int section) {
        // A null list counts as zero rows. The section argument is ignored, so any section gets
        // the whole list.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection idx) {
        final SaleSmallAccountModel account = accounts.get(idx.row);
        SmallAccountViewHolder itemHolder = (SmallAccountViewHolder)holder;

        // A tap is handled only when the row is not the first and its status is "1". Calling
        // equals on the constant keeps a null status from throwing here.
        if (idx.row > 0 && "1".equals(account.getStatus())) {
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null)
                        selectListener.onSelect(account);
                }
            });
        } else {
            // 不可选的小号不响应点击
            itemHolder.itemView.setOnClickListener(null);
        }

        itemHolder.itemView.setTag(account);
        // The row index is passed so bind can style row 0 differently.
        itemHolder.bind(account, selectedId, idx.row);//绑定到的是当前holder
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_select_small_account, null);
        SmallAccountViewHolder holder = new SmallAccountViewHolder(view);
        return holder;
    }

    public void setSelectListener(SmallAccountSelectListener listener) {
        selectListener = listener;
    }

    public interface SmallAccountSelectListener {
        void onSelect(SaleSmallAccountModel account);
    }

    public class SmallAccountViewHolder extends RecyclerView.ViewHolder {
        private TextView sonNickname;
        private TextView moneyText;
        private CheckBox checkBox;
        private TextView statusText;
        private RelativeLayout rechargeRow;

        public SmallAccountViewHolder(View itemView) {
            super(itemView);
            sonNickname = itemView.findViewById(R.id.son_nickname);
            moneyText = itemView.findViewById(R.id.money_text);
            checkBox = itemView.findViewById(R.id.select_check_box);
            statusText = itemView.findViewById(R.id.account_status_text);
            rechargeRow = itemView.findViewById(R.id.recharge_row);
        }

        /**
         * Row 0 only changes the text size and hides two views, so the checkbox and status views
         * stay as the recycled holder left them. Other rows reset statusText to visible and
         * checkBox to gone before the switch, so only status "1" swaps them. An unknown status
         * keeps the label's earlier text, and a null status throws NullPointerException in the
         * string switch.
         */
        public void bind(SaleSmallAccountModel account, String selectId, int position) {
            sonNickname.setText(account.getSonNickname());
            if (position == 0) {
                sonNickname.setTextSize(16f);//改变textview的textsize
                rechargeRow.setVisibility(View.GONE);
                moneyText.setVisibility(View.GONE);
            } else {
                sonNickname.setTextSize(15f);
                rechargeRow.setVisibility(View.VISIBLE);
                moneyText.setVisibility(View.VISIBLE);
                // getSonId() must be non-null here, or the equals call throws.
                checkBox.setChecked(account.getSonId().equals(selectId));
                moneyText.setText("（已充值" + NumberFormatter.formatMoney((double)account.getMoney()) + "元）");

                statusText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);

                switch (account.getStatus()) {
                    case "2":
                        statusText.setText("待审核");
                        break;
                    case "3":
                        statusText.setText("审核中");
                        break;
                    case "4":
                        statusText.setText("已上架");
                        break;
                    case "5":
                        statusText.setText("审核失败");
                        break;
                    case "6":
                        statusText.setText("交易中");
                        break;
                    case "7":
                        statusText.setText("暂不支持出售");
                        break;
                    case "1":
                        statusText.setVisibility(View.GONE);
                        checkBox.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
}
