/*
 * Binds a list of CouponModel objects to rows inflated from a layout looked up by name. Amount,
 * name, spending threshold and validity range are filled in each time a row is shown. The mode
 * given at construction decides whether the selected coupon gets a visible check mark.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalvatra.gamesdk.home.model.CouponModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the SDK's coupon list: amount, name, threshold and validity. In MODE_SELECT the
 * coupon chosen for the payment (isSelect) is marked.
 */
public class CouponAdapter2 extends BaseAdapter {

    /**
     * The only mode that shows a check; with any other value every check stays hidden.
     */
    public static final int MODE_SELECT = 3;

    private final Context context;
    private final LayoutInflater inflater;
    private final List<CouponModel> coupons;
    private final int mode;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);

    public CouponAdapter2(Context context, List<CouponModel> coupons, int mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.coupons = coupons;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getItem is never reached for it.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public CouponModel getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a reused convertView keeps its child views, and only its texts and
        // check state are reset below.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtils.getLayoutId(context, "coupon_adapter2"), parent, false);
        }
        CouponModel coupon = getItem(position);
        // Views are looked up by resource name on every bind.
        TextView amountText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "coupon2_amount"));
        TextView nameText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "coupon2_name"));
        TextView limitText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "coupon2_limit"));
        TextView validityText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "coupon2_validity"));
        TextView checkText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "coupon2_check"));

        // Amounts are in fen: 500 shows as "¥5".
        amountText.setText("¥" + NumberFormatter.formatMoneyPrecise(coupon.reduceMoney));
        nameText.setText(coupon.couponName);
        // A threshold of zero or less is shown as no minimum spend.
        limitText.setText(coupon.limitMoney > 0
                ? "满" + NumberFormatter.formatMoneyPrecise(coupon.limitMoney) + "元可用" : "无门槛");
        // Start and end are millisecond timestamps, shown as year.month.day and joined by a dash.
        validityText.setText(dateFormat.format(new Date(coupon.startTime)) + "-"
                + dateFormat.format(new Date(coupon.limitTime)));
        // INVISIBLE rather than GONE keeps the check's space so rows line up. Setting it on every
        // bind also clears a mark left on a recycled row.
        checkText.setVisibility(mode == MODE_SELECT && coupon.isSelect ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
