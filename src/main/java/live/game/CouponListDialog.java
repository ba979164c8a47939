/*
 * Lists a given set of coupons in a vertical scrolling list and offers one button that closes the
 * popup and opens the coupon screen. The list goes straight to the adapter and is rendered once,
 * at construction.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.model.CouponModel;

public class CouponListDialog extends BasePopup {

    public CouponListDialog(final Activity activity, List<CouponModel> list) {
        super(activity);
        setContentLayout(R.layout.layout_coupon_list_dialog);
        setAnimStyle(0);

        // Dismisses first, then starts the coupon activity from the host activity that was
        // captured as final for this listener.
        findView(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                activity.startActivity(new Intent(activity, MyCouponActivity.class));
            }
        });

        CustomRecycler recyclerView = (CustomRecycler) findView(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Load-more is turned off because the whole list is supplied up front.
        recyclerView.setEnableLoad(false);
        CouponAdapter couponAdapter = new CouponAdapter(activity, recyclerView, list, true);
        recyclerView.setAdapter(couponAdapter);
        // Asks the adapter to render the list it was given.
        couponAdapter.refresh();
    }
}
