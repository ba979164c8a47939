/*
 * Reports whether a purchase succeeded, using a success or failure icon and text chosen at
 * construction. Only the OK view is wired up, in onViewCreated. Dismissal then asks
 * "setCurrentPager" listeners to switch to tab index 2 and starts HomeActivity, whether the
 * purchase succeeded or not.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import live.eyo.app.ui.home.HomeActivity;

// 小号下单弹窗
public class PurchaseResultDialog extends BasePopup implements View.OnClickListener {
    private TextView statusView;
    /**
     * The activity used to start HomeActivity after dismissal.
     */
    private Activity hostActivity;

    public PurchaseResultDialog(Activity activity, boolean success) {
        super(activity);
        this.hostActivity = activity;
        setContentLayout(R.layout.layout_purchase_result);

        ImageView resultView = (ImageView) findView(R.id.iv_result);
        TextView titleView = (TextView) findView(R.id.tv_result_title);
        TextView descView = (TextView) findView(R.id.tv_result_desc);

        // The boolean decides the icon, title and description together; there is no neutral state.
        if (success) { // 购买成功
            resultView.setImageResource(R.drawable.icon_success);
            titleView.setText("小号购买成功");
            descView.setText("下载并进入游戏，可在小号管理中切换至该小号");
        }else { // 购买失败
            resultView.setImageResource(R.drawable.icon_failed);
            titleView.setText("小号购买失败");
            descView.setText("因网络出现波动，小号购买失败。若您已付款成功，请联系客服为您处理退款，感谢您的理解与支持");
        }
    }

    @Override
    public void onViewCreated() {
        statusView = (TextView) findView(R.id.tv_ok);
        statusView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            dismiss();
        }
    }

    @Override
    public void onDismissed() {
        // The payload selects tab index 2 with reservedFlag 0. It is passed with true to every
        // "setCurrentPager" listener before HomeActivity is started.
        HomeActivity.TabPayload tabPayload = new HomeActivity.TabPayload();
        tabPayload.tabIndex = 2;
        tabPayload.reservedFlag = 0;
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("setCurrentPager", true, tabPayload);
        hostActivity.startActivity(new Intent(hostActivity, HomeActivity.class));
    }
}
