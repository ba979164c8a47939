/*
 * Shows one purchasable goods item and pays for it. VipCenterActivity caches a GoodsItem under
 * buyItemKey and starts this screen. onCreate reads the item back and fills the views, and the two
 * mode rows choose payment mode 1 or 2 into payType. The confirm button shows a loading dialog and
 * hands the type, goods id and payType to PayController. Its successPay or errorPay event comes
 * back to the handlers here through the dispatcher registered in onCreate; both handlers broadcast
 * buyResult, and onDestroy clears the cached item.
 */
package live.eyo.app.ui.home.usercenter.welfare;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.io.Serializable;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.PayController;
import live.game.DialogUtils;
import live.game.ImageLoader;
import live.game.NumberFormatter;

@ContentView(R.layout.activity_buy_goods)
public class BuyGoodsActivity extends BaseActivity {

    /**
     * Key shared with VipCenterActivity for handing the GoodsItem over through DataCache instead
     * of Intent extras.
     */
    public static final String buyItemKey = "BuyItem";

    @ViewInject(R.id.title)
    private TextView titleView;
    @ViewInject(R.id.discount)
    private TextView discountView;

    @ViewInject(R.id.icon)
    private ImageView iconView;
    @ViewInject(R.id.name)
    private TextView nameView;
    @ViewInject(R.id.original_price)
    private TextView originalPriceView;
    @ViewInject(R.id.price)
    private TextView priceView;
    @ViewInject(R.id.plain_price)
    private TextView plainPriceView;

    @ViewInject(R.id.mode1_layout)
    private LinearLayout mode1Layout;
    @ViewInject(R.id.mode2_layout)
    private LinearLayout mode2Layout;

    @ViewInject(R.id.mode1_checkbox)
    private CheckBox mode1CheckBox;
    @ViewInject(R.id.mode2_checkbox)
    private CheckBox mode2CheckBox;


    private Dialog loadingDialog;

    private GoodsItem goodsItem;

    /**
     * Payment mode sent as PayParams.payType. It starts at 1, the same value the first mode row
     * sets, and only the mode row clicks change it.
     */
    private int payType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering lets PayController's successPay and errorPay events reach the annotated
        // handlers below; onDestroy undoes it.
        CallbackDispatcher.getInstance().register(this);

        showMessage("游币充值", 1);

        goodsItem = (GoodsItem) DataCache.getInstance().get(buyItemKey);

        // With no cached item, only a toast is shown. showGoods is skipped and the activity stays
        // open with unfilled views.
        if (goodsItem == null) {

            showToast("参数错误");
            return;
        }

        showGoods();
    }

    private void showGoods() {

        titleView.setText(goodsItem.title);
        // discount is a string from the web page and is shown with a fixed suffix appended.
        discountView.setText(goodsItem.discount + "折优惠");

        if (!TextUtils.isEmpty(goodsItem.iconUrl)) {

            // The icon is loaded with 6 as the rounding radius, and only when a URL is present.
            ImageLoader.loadRoundedWithRadius(this, 6).load(goodsItem.iconUrl).into(iconView);
        }

        nameView.setText(goodsItem.name);
        // price goes through the comma formatter for both the currency-prefixed view and the plain
        // view, while originalPrice uses the plain money formatter.
        priceView.setText("¥" + NumberFormatter.formatMoneyWithComma(goodsItem.price));
        originalPriceView.setText("¥" + NumberFormatter.formatMoney(goodsItem.originalPrice));
        plainPriceView.setText(NumberFormatter.formatMoneyWithComma(goodsItem.price));
    }

    @ViewClick(values = {R.id.confirm_btn, R.id.mode1_layout, R.id.mode2_layout})
    private void onViewClick(View view) {

        switch (view.getId()) {

            // The two mode rows act as a radio pair: each click checks its own box, clears the
            // other and records the mode.
            case R.id.mode1_layout:
                mode1CheckBox.setChecked(true);
                mode2CheckBox.setChecked(false);
                payType = 1;
                break;
            case R.id.mode2_layout:
                mode1CheckBox.setChecked(false);
                mode2CheckBox.setChecked(true);
                payType = 2;
                break;
            case R.id.confirm_btn:
                // Covers the case where onCreate returned early without a cached item.
                if (goodsItem == null) {
                    showToast("参数错误");
                    break;
                }
                // The dialog is created before startPay because startPay hands it to
                // PayController, and both result handlers dismiss it.
                loadingDialog = DialogUtils.createLoadingDialog(this, "正在下单");
                loadingDialog.show();
                startPay (goodsItem.type, goodsItem.vipGoodsId);
                break;
        }
    }


    private void startPay(int type, String orderId) {

        PayController.PayParams params = new PayController.PayParams();
        params.type = type;
        params.payType = payType;
        // The goods id from GoodsItem.vipGoodsId is sent in the orderId field.
        params.orderId = orderId;
        // These event names must match the CallbackMethod ids of onPaySuccess and onPayError, and
        // target names this activity as their receiver.
        params.successEvent = "successPay";
        params.failEvent = "errorPay";
        params.activity = this;
        params.target = this;

        PayController.getInstance(this).setDialog(loadingDialog);
        PayController.getInstance(this).payVip(params);
    }

    @CallbackMethod(id = "successPay")
    private void onPaySuccess(Object... args) {
        // Reports success to buyResult listeners with code 0, then closes the screen.
        loadingDialog.dismiss();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("buyResult", true, 0, "充值成功");
        finish();
    }

    @CallbackMethod(id = "errorPay")
    private void onPayError(int code, String msg) {
        // The failure message is toasted and forwarded with its code through buyResult, but the
        // screen stays open so the user can try again.
        loadingDialog.dismiss();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("buyResult", true, code, msg);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
        // Because the cached item is removed here, a later launch without a fresh put reads null
        // and only shows the parameter-error toast.
        DataCache.getInstance().remove(buyItemKey);
    }

    @Override
    public String getPageName() {
        return "游币充值页面";
    }

    /**
     * Data carried from the web page to this screen. The string fields default to empty, so unset
     * values display as blank, and the prices are whole numbers passed to NumberFormatter.
     */
    public static class GoodsItem implements Serializable {

        public String title = "";
        public String name = "";
        public String iconUrl = "";
        public int type;
        public int originalPrice;
        public int price;
        public String vipGoodsId = "";
        public String discount = "";
    }
}
