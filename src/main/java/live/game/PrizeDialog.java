/*
 * Announces a won prize of one of three types and links to the screen where it can be seen. The
 * constructor uses prizeType to pick the icon, the description and whether the price row is
 * visible. The click handler uses the same prizeType to choose the destination. Unknown types keep
 * the layout defaults, and the button then only dismisses.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;

public class PrizeDialog extends BasePopup implements View.OnClickListener {

    private LinearLayout container;
    private TextView valueView;
    private TextView titleView;
    private ImageView iconView;
    private TextView descView;
    private TextView actionView;

    /**
     * Kept so that onClick can route to the matching screen after construction.
     */
    private int prizeType;

    public PrizeDialog(Activity activity, int prizeType, int value) { // 1代金券 2积分 3游币
        super(activity);
        setAnimStyle(0);
        setContentLayout(R.layout.layout_prize_dialog);
        this.prizeType = prizeType;

        titleView = (TextView) findView(R.id.tv_title);
        iconView = (ImageView) findView(R.id.iv_image);
        container = (LinearLayout) findView(R.id.ll_count);
        valueView = (TextView) findView(R.id.tv_price);
        descView = (TextView) findView(R.id.tv_desc);
        actionView = (TextView) findView(R.id.tv_confirm);

        titleView.setText("恭喜您抽中");
        actionView.setText("去看看");
        // Hidden by default; only type 1 shows it again below.
        container.setVisibility(View.GONE);
        if (prizeType == 1) {
            iconView.setImageResource(R.drawable.icon_juan);
            // For type 1 the value is formatted as a money amount for both the description and the
            // price row; for example 5 becomes formatMoneyPrecise(5.0) followed by the voucher
            // suffix.
            descView.setText(NumberFormatter.formatMoneyPrecise((double) value) + "元代金券");
            container.setVisibility(View.VISIBLE);
            valueView.setText(NumberFormatter.formatMoneyPrecise((double) value));
        }else if (prizeType == 2) {
            iconView.setImageResource(R.drawable.icon_integral_big);
            // Types 2 and 3 show the raw integer followed by a unit label.
            descView.setText(value + "积分");
        }else if (prizeType == 3) {
            iconView.setImageResource(R.drawable.icon_game_small);
            descView.setText(value + "游币");
        }

        actionView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            // Dismisses before navigating in every case.
            dismiss();
            // Type 1 opens the coupon list. Types 2 and 3 open the wallet with a "jump" extra of 3
            // or 2.
            if (prizeType == 1) {
                activity.startActivity(new Intent(activity, MyCouponActivity.class));
            }else if (prizeType == 2) {
                Intent intent = new Intent(activity, WalletActivity.class);
                intent.putExtra("jump", 3);
                activity.startActivity(intent);
            }
            else if (prizeType == 3) {
                Intent intent = new Intent(activity, WalletActivity.class);
                intent.putExtra("jump", 2);
                activity.startActivity(intent);
            }
        }
    }
}
