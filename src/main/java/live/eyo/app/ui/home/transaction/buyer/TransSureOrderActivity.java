/*
 * Shows an unpaid order, pays for it, and follows its remaining time. The caller places a
 * GoodsInfo in DataCache under ORDER_KEY. onCreate reads it and fetches fresh detail by orderId,
 * and the returned orderStatus picks the path: 1 shows the success dialog, 0 with time left binds
 * the page and starts a countdown, and anything else broadcasts "refreshTransaction" and binds.
 * Paying runs payGameOrder, then on "successPay" queries the transaction status, ending in
 * "payResultSuccess" or "payResultError". When the countdown ends, the detail is reloaded.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.game.CallbackDispatcher;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.DateUtils;
import live.game.DialogUtils;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.NumberFormatter;
import live.game.PayController;
import live.game.PurchaseResultDialog;
import live.game.R;
import live.game.TransactionApi;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;

/**
 * 确认订单
 */
@ContentView(R.layout.activity_trans_sure_order)
public class TransSureOrderActivity extends BaseActivity {
    /**
     * The caller must store the order here before starting this screen, because loadDetail reads
     * order.orderId straight away.
     */
    public static final String ORDER_KEY = "sureOrder";
    @ViewInject(R.id.gameIcon)
    private ImageView gameIcon;
    @ViewInject(R.id.gameName)
    private TextView gameName;
    @ViewInject(R.id.serviceName)
    private TextView serviceName;
    @ViewInject(R.id.goodsTitle)
    private TextView goodsTitle;
    @ViewInject(R.id.priceText)
    private TextView priceText;
    @ViewInject(R.id.totalPriceText)
    private TextView totalPriceText;
    @ViewInject(R.id.tipsText)
    private TextView tipsText;
    @ViewInject(R.id.firstPayCheck)
    private CheckBox firstPayCheck;
    @ViewInject(R.id.secondPayCheck)
    private CheckBox secondPayCheck;
    @ViewInject(R.id.statusText)
    private TextView statusText;
    @ViewInject(R.id.countdownText)
    private TextView countdownText;
    @ViewInject(R.id.bottomBar)
    private RelativeLayout bottomBar;
    @ViewInject(R.id.payLayout)
    private LinearLayout payLayout;

    private Dialog backConfirmDialog;
    private Dialog loadingDialog;
    private OrderCountdownTimer countdownTimer;
    /**
     * Replaced by the server response in onDetailLoaded; the expiry path in startCountdown also
     * sets its orderStatus to 3 locally.
     */
    private GoodsInfo order;
    /**
     * Either 1 or 2, matching the two checkboxes; bindOrder reapplies it so the choice survives a
     * rebind.
     */
    private int payType = 1;
    private ImageRequest<Drawable> iconLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("确认订单", 1);
        setupUi();
        order = (GoodsInfo) DataCache.getInstance().get(ORDER_KEY);
        iconLoader = ImageLoader.loadRounded(this);
        setLoading(true);
        loadDetail();
    }

    private void loadDetail() {
        TransactionApi.getInstance(this).fetchOrderDetail(this, order.orderId, "successDetail", "errorDetail");
    }

    @CallbackMethod(id = "successDetail")
    private void onDetailLoaded(GoodsInfo response) {
        setLoading(false);
        order = response;
        if (order.orderStatus == 1) {
            showResult(true);
        } else if(order.orderStatus == 0 && order.orderDuration >0){
            bindOrder();
        }else{
            // Covers status 2 or 3, or status 0 with no time left. For example, status 0 with
            // duration 0 goes through bindOrder to startCountdown(0), which broadcasts again, sets
            // status 3 and rebinds, showing "交易关闭" with the pay area hidden.
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("refreshTransaction", true);
            bindOrder();
        }
    }

    @CallbackMethod(id = "errorDetail")
    private void onDetailError(Object... args) {
        setLoading(false);
        showProgress(args[1].toString());
        showToast(args[1].toString());
    }

    private void bindOrder() {
        iconLoader.load(order.gameIcon).into(gameIcon);
        gameName.setText(order.gameName);
        serviceName.setText("区服："+order.txService);
        goodsTitle.setText(order.goodsTitle);
        priceText.setText(NumberFormatter.formatMoneyWhole(order.goodsPrice));
        totalPriceText.setText(NumberFormatter.formatMoneyWhole(order.goodsPrice));
        // Status 0, 2 and 3 each get a label; any other status leaves the text blank.
        statusText.setText(order.orderStatus == 0 ? "等待付款" : ((order.orderStatus == 2)?"交易失败":((order.orderStatus == 3)?"交易关闭":"")));
        countdownText.setVisibility(order.orderStatus == 0 ? View.VISIBLE : View.GONE);
        if (order.orderStatus == 0) {
            // Each bind starts a new countdown; startCountdown cancels the previous timer, so only
            // one ever ticks.
            startCountdown(order.orderDuration);
        }
        bottomBar.setVisibility(order.orderStatus == 0 ? View.VISIBLE : View.GONE);
        payLayout.setVisibility(order.orderStatus == 0 ? View.VISIBLE : View.GONE);
        tipsText.setText(order.tips);
        selectPayType(payType);
    }

    @ViewClick(values = {R.id.fistPayLayout,R.id.secondPayLayout,R.id.orderConfirmButton})
    private void onClick3(View view){
        switch (view.getId()) {
            case R.id.fistPayLayout:
                selectPayType(1);
                break;
            case R.id.secondPayLayout:
                selectPayType(2);
                break;
            case R.id.orderConfirmButton:
                // ClickThrottle stops rapid taps from submitting the same order more than once.
                if(ClickThrottle.allowClick()){
                    // A new loading dialog is made for each submission; it is handed to
                    // PayController and dismissed in the pay callbacks.
                    loadingDialog = DialogUtils.createLoadingDialog(this, "正在下单");
                    loadingDialog.show();
                    startPay(order.orderId,0);
                }
                break;
        }
    }

    private void selectPayType(int type) {
        // Both boxes are cleared before one is checked; a type other than 1 or 2 would leave
        // neither checked but still be stored.
        firstPayCheck.setChecked(false);
        secondPayCheck.setChecked(false);
        switch (type) {
            case 1:
                firstPayCheck.setChecked(true);
                break;
            case 2:
                secondPayCheck.setChecked(true);
                break;
        }
        payType = type;
    }

    private void startPay(String orderId,int txAmount) {
        PayController.PayParams params = new PayController.PayParams();
        params.payType = payType;
        params.orderId = orderId;
        params.txAmount=txAmount;
        params.successEvent = "successPay";
        params.failEvent = "errorPay";
        params.activity = this;
        params.target = this;
        PayController.getInstance(this).setDialog(loadingDialog);
        PayController.getInstance(this).payGameOrder(params);
    }

    @CallbackMethod(id = "successPay")
    private void onPayCreated(Object... args) {
        // args[0] is passed on as the id to query, so the result is decided by the second callback
        // pair, not by this one.
        PayController.getInstance(this).queryTxnStatus(this, args[0].toString(), "payResultSuccess", "payResultError");
    }

    @CallbackMethod(id = "errorPay")
    private void onPayError(int errorType, String msg) {
        loadingDialog.dismiss();
        showToast(msg);
    }

    private void showResult(boolean isOK) {
        // Listeners on "refreshTransaction" are told before the result dialog opens, whether the
        // purchase succeeded or failed.
        CallbackDispatcher.getInstance().invokeCallbacksForTarget("refreshTransaction", true, this);
        new PurchaseResultDialog(this, isOK).show();
    }

    @CallbackMethod(id = "payResultSuccess")
    private void onPaySuccess() {
        loadingDialog.dismiss();
        showResult(true);
    }

    @CallbackMethod(id = "payResultError")
    private void onPayResultError(int errorType, String msg) {
        loadingDialog.dismiss();
        // Only errorType 514 shows the failed-purchase dialog; any other error just shows the
        // message and leaves the page ready to try again.
        if (errorType == 514) {
            showResult(false);
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Only an unpaid order asks for confirmation; the dialog is built once and reused.
        if (order.orderStatus == 0) {
            if (backConfirmDialog == null) {
                backConfirmDialog = DialogUtils.createDefaultDialog(this, "确认要离开当前页面吗？", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only button index 0 leaves the page; any other choice keeps the order
                        // open.
                        if (i == 0) {
                            // Calls the superclass method directly so this override, and its
                            // dialog, is not run again.
                            TransSureOrderActivity.super.onBackPressed();
                        }
                    }
                });
            }
            backConfirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 倒计时
     */
    private void startCountdown(long timestamp) {
        // A value of zero or less means time has run out: the order is closed locally as status 3
        // and rebound. That rebind sees status 3 and does not come back here.
        if (timestamp > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Ticks once per second, so the remaining time shown updates every 1000 ms.
            countdownTimer = new OrderCountdownTimer(timestamp, 1000);
            countdownTimer.start();
        } else {
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("refreshTransaction", true);
            order.orderStatus = 3;
            bindOrder();
        }
    }

    public class OrderCountdownTimer extends CountDownTimer {

        public OrderCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String time = DateUtils.formatDuration(millisUntilFinished);
            countdownText.setText(time + "后订单取消");
        }

        @Override
        public void onFinish() {
            // At zero, the server is asked for the order again instead of closing it locally; if
            // it still reports status 0 with no time left, onDetailLoaded closes it.
            loadDetail();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the cached order when the screen is destroyed, and the timer is cancelled so it
        // cannot call loadDetail after the screen is gone.
        DataCache.getInstance().remove(ORDER_KEY);
        CallbackDispatcher.getInstance().unregister(this);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public String getPageName() {
        return "确认订单页面";
    }
}
