/*
 * Adapts a list of GiftModel to rows of the "eyo_item_gift" layout. Each row keeps a
 * GiftViewHolder in its tag, which fills the title, detail, receive button, red dot and gift code
 * from the model. The copy and receive buttons store the row index in their tags, and a click
 * hands the gift at that index, and the index, to the OnGiftClickListener. bindView redraws one
 * existing row without notifying the whole list.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalvatra.gamesdk.home.model.GiftModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GiftAdapter2 extends BaseAdapter {
    private List<GiftModel> gifts;
    private Context context;
    private LayoutInflater inflater;
    private OnGiftClickListener listener;

    public GiftAdapter2(Context context, List<GiftModel> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.gifts = list;
        imageLoader = ImageLoader3.create(1, ImageLoader3.QueueOrder.LIFO);
    }

    public void setListener(OnGiftClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return gifts == null ? 0 : gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position.
        return position;
    }

    private ImageLoader3 imageLoader;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given a holder; a recycled row keeps its holder and is
        // rebound below.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtils.getLayoutId(context, "eyo_item_gift"), parent, false);
            convertView.setTag(new GiftViewHolder(convertView));
        }
        GiftViewHolder viewHolder = (GiftViewHolder) convertView.getTag();
        viewHolder.bind(gifts.get(position), position);
        return convertView;
    }

    /**
     * The view must come from getView so its tag is a GiftViewHolder, and index must be a valid
     * position in gifts; a null view is ignored.
     */
    public void bindView(View view, int index) {
        if (view == null) return;
        GiftViewHolder viewHolder = (GiftViewHolder) view.getTag();
        viewHolder.bind(gifts.get(index), index);
    }

    public static String formatTime(long time) {
        // A new formatter per call; time is milliseconds since the epoch, formatted in the
        // device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        return format.format(new Date(time));
    }

    public class GiftViewHolder implements View.OnClickListener {
        public TextView titleText;
        public TextView contentText;
        public View redDot;
        public TextView receiveButton;
        public View giftCodeLayout;
        public TextView giftCodeText;
        public TextView copyButton;

        public GiftViewHolder(View view) {
            redDot = view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_red_dot"));
            titleText = (TextView) view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_tv_title"));
            contentText = (TextView) view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_tv_content"));
            receiveButton = (TextView) view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_bt_reveive"));
            giftCodeLayout = view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_rl_gift_code_layout"));
            giftCodeText = (TextView) view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_tv_gift_code"));
            copyButton = (TextView) view.findViewById(ResourceUtils.getIdResId(view.getContext(), "eyo_bt_copy"));

            copyButton.setOnClickListener(this);
            receiveButton.setOnClickListener(this);
        }

        public void bind(GiftModel giftModel, int index) {
            titleText.setText(giftModel.giftName);
            contentText.setText(giftModel.giftDetail);
            contentText.setVisibility(View.VISIBLE);
            // giftRemain 0 only changes the text: a gift not yet received with none left reads
            // "已领完", but its button stays enabled.
            receiveButton.setText(giftModel.isReceive ? "已领取" : "领取");
            receiveButton.setEnabled(!giftModel.isReceive);
            if (giftModel.giftRemain == 0) {
                receiveButton.setText("已领完");
            }
            // The red dot marks a gift that can still be received: not received and remain above
            // 0.
            redDot.setVisibility(giftModel.isReceive == false && giftModel.giftRemain > 0 ? View.VISIBLE : View.GONE);
            giftCodeLayout.setVisibility(!giftModel.isReceive ? View.GONE : View.VISIBLE);
            giftCodeText.setText(giftModel.isReceive ? "激活码：" + giftModel.giftCode : "");
            // The index stored on both buttons is read back in onClick.
            copyButton.setTag(index);
            receiveButton.setTag(index);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Both buttons report the same way, so the listener gets the gift and index but
                // not which button was pressed.
                int index = (int) v.getTag();
                listener.onGiftClick(GiftAdapter2.this.gifts.get(index), index);
            }
        }
    }

    public interface OnGiftClickListener {
        void onGiftClick(GiftModel gift, int index);
    }


}
