/*
 * Shows a list of coupons in a sectioned recycler, one row per CouponModel. The adapter supplies
 * the row count and inflates a row layout, and CouponViewHolder.bind fills that row with the
 * amount, spend-threshold label, name, description, validity text and an optional status icon. The
 * dimmed flag is fixed at construction and chooses the used-coupon layout or the usable-coupon
 * layout for every row.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.CouponModel;

public class CouponAdapter extends SectionedRecyclerAdapter {

    private Context context;
    private List<CouponModel> coupons;
    /**
     * Only the four-argument constructor sets this; the three-argument constructor leaves it
     * false, so its rows use the usable-coupon layout.
     */
    private boolean dimmed;

    public CouponAdapter(Context context, CustomRecycler recyclerView, List<CouponModel> coupons) {
        super(recyclerView);
        this.context = context;
        this.coupons = coupons;
    }

    public CouponAdapter(Context context, CustomRecycler recyclerView, List<CouponModel> coupons, boolean dimmed) {
        super(recyclerView);
        this.context = context;
        this.coupons = coupons;
        this.dimmed = dimmed;
    }

    @Override
    public int getChildCount(int section) {
        // Every section reports the full list size, and bindChild reads only the row, so each
        // section would show the same coupons; a null list gives zero rows.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        CouponViewHolder couponHolder = (CouponViewHolder) holder;
        CouponModel couponModel = coupons.get(indexSection.row);
        couponHolder.bind(couponModel);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        // Both branches wrap the inflated row in the same holder type, so bind must work with
        // either layout.
        if (dimmed) {
            return new CouponViewHolder(LayoutInflater.from(context).inflate(R.layout.item_used_coupon, parent, false));
        }
        return new CouponViewHolder(LayoutInflater.from(context).inflate(R.layout.item_useable_coupon, parent, false));
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.coupon_icon)
        private ImageView couponIcon;

        @ViewInject(R.id.coupon_name)
        private TextView couponName;
        @ViewInject(R.id.coupon_validity_text)
        private TextView validityText;
        @ViewInject(R.id.coupon_desc)
        private TextView couponDesc;

        @ViewInject(R.id.amount_text)
        private TextView amountText;
        @ViewInject(R.id.limit_text)
        private TextView limitText;

        public CouponViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(CouponModel couponModel) {
            amountText.setText(NumberFormatter.formatMoneyWhole((double) couponModel.reducedMoney));
            // A limitMoney of zero or less shows the no-threshold label. Otherwise the
            // whole-number limit sits between the threshold prefix and suffix; for example,
            // limitMoney 50 puts the formatted 50 between them.
            limitText.setText(couponModel.limitMoney <= 0 ? "无金额限制" : "满" + NumberFormatter.formatMoneyWhole((double) couponModel.limitMoney) + "元可用");
            couponName.setText(couponModel.couponName);
            couponDesc.setText(couponModel.couponDesc);

            // Type 1 coupons show the model's own timeDesc text. Other types show usedTime once
            // used, and the limitTime expiry before that, both formatted down to minutes.
            if (couponModel.couponType == 1) {
                validityText.setText(couponModel.timeDesc);
            } else {
                if (couponModel.isUsed) {
                    validityText.setText(DateUtils.formatDateMinutes(couponModel.usedTime) + " 使用");
                } else {
                    validityText.setText("有效期至 " + DateUtils.formatDateMinutes(couponModel.limitTime));
                }
            }

            // Because of the null check, bind can run on a row layout that has no coupon_icon
            // view.
            if (couponIcon != null) {
                if (couponModel.isUsed) {
                    couponIcon.setVisibility(View.VISIBLE);
                    couponIcon.setImageResource(R.drawable.bg_coupon_used);
                } else {
                    // limitTime is compared with System.currentTimeMillis, so it is treated as
                    // epoch milliseconds. An unused coupon whose limitTime has passed shows
                    // bg_coupon; one that is still valid hides the icon.
                    if (couponModel.limitTime < System.currentTimeMillis()) {
                        couponIcon.setVisibility(View.VISIBLE);
                        couponIcon.setImageResource(R.drawable.bg_coupon);
                    } else {
                        couponIcon.setVisibility(View.GONE);
                    }
                }
            }

        }
    }
}
