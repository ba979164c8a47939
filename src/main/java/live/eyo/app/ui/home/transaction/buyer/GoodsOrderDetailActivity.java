/*
 * Shows one goods order loaded from the server and lets the user delete it, confirm it, open its
 * goods page or copy its order number. The order is fetched by id through TransactionApi, and the
 * "successDetail" or "errorDetail" callback answers it; the success path replaces orderInfo and
 * redraws every view from it in bindOrderInfo. The role extra picks which views and actions
 * appear: role 0 gets the delete action and, while the order is unpaid (status 0), a confirm panel
 * with a countdown. When the countdown runs out, the order is fetched again, so the server's
 * status then decides what is shown.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.seller.GoodsDetailSellerActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.ImageRequest;
import live.game.TransactionApi;
import live.game.DialogUtils;
import live.game.ClickThrottle;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import live.game.DateUtils;

@ContentView(R.layout.activity_goods_order_detail)
public class GoodsOrderDetailActivity extends BaseActivity {

    /**
     * Key in DataCache under which the caller leaves the order summary for this screen.
     */
    public static final String ORDER_INFO_KEY = "goodsOrderInfo";
    @ViewInject(R.id.img_game_icon)
    private ImageView gameIconView;
    @ViewInject(R.id.tv_game_name)
    private TextView gameNameView;
    @ViewInject(R.id.tv_game_service)
    private TextView serviceView;
    @ViewInject(R.id.tv_goods_title)
    private TextView goodsTitleView;
    @ViewInject(R.id.tv_order_form_number)
    private TextView orderNumberView;
    @ViewInject(R.id.tv_order_time)
    private TextView orderTimeView;
    @ViewInject(R.id.rlt_pay)
    private LinearLayout payLayout;
    @ViewInject(R.id.tv_time1)
    private TextView timeLabelView;
    @ViewInject(R.id.tv_time)
    private TextView timeView;
    @ViewInject(R.id.ll_buyer)
    private LinearLayout buyerLayout;
    @ViewInject(R.id.tv_buyer)
    private TextView buyerNameView;
    @ViewInject(R.id.tv_price)
    private TextView priceView;
    @ViewInject(R.id.tv_goods_price)
    private TextView goodsPriceView;
    @ViewInject(R.id.tv_order_status)
    private TextView statusView;
    @ViewInject(R.id.ll_password)
    private LinearLayout passwordLayout;
    @ViewInject(R.id.tv_password)
    private TextView passwordView;
    @ViewInject(R.id.tv_count_down)
    private TextView countDownView;
    @ViewInject(R.id.tv_sure_order)
    private TextView sureOrderView;
    @ViewInject(R.id.ll_charge)
    private LinearLayout serviceChargeLayout;
    @ViewInject(R.id.tv_charge)
    private TextView serviceChargeView;
    @ViewInject(R.id.ll_sk)
    private LinearLayout incomeLayout;
    @ViewInject(R.id.tv_sk)
    private TextView incomeView;
    @ViewInject(R.id.rlt_confirm_dialog)
    private RelativeLayout confirmDialog;

    /**
     * Built once in onCreate and reused for the game icon on every rebind.
     */
    private ImageRequest<Drawable> imageRequest;
    /**
     * Starts as the cached summary and is replaced by each successful detail fetch; every action
     * reads from the latest value.
     */
    private GoodsInfo orderInfo;
    private Dialog deleteDialog;
    /**
     * Read from the "role" extra and never changed afterwards; 0 and 1 are the values
     * bindOrderInfo tests.
     */
    private int role;
    /**
     * Holds at most one running countdown; startCountDown cancels the old one before it makes
     * another.
     */
    private OrderCountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering is what lets the string ids passed to TransactionApi reach the
        // @CallbackMethod handlers below; onDestroy unregisters.
        CallbackDispatcher.getInstance().register(this);
        // The caller must put a GoodsInfo here before starting this screen, because loadDetail
        // reads orderId from it right away.
        orderInfo = (GoodsInfo) DataCache.getInstance().get(ORDER_INFO_KEY);
        imageRequest = ImageLoader.loadRounded(this);
        showMessage("订单详情", 65);
        // With no extra the role is 0, which turns on the delete action and the countdown.
        role = getIntent().getIntExtra("role", 0);
        setupUi();
        setLoading(true);
        loadDetail();
    }

    private void loadDetail() {
        // Only the order id is sent, and the reply is tied to this screen through the callback
        // ids.
        TransactionApi.getInstance(this).fetchOrderDetail(this, orderInfo.orderId, "successDetail", "errorDetail");
    }

    @CallbackMethod(id = "successDetail")
    private void onDetailSuccess(GoodsInfo goodsInfo) {
        setLoading(false);
        orderInfo = goodsInfo;
        bindOrderInfo();
    }

    @CallbackMethod(id = "errorDetail")
    private void onDetailError(Object... params) {
        setLoading(false);
        // Both handlers expect the error message at params[1], so the dispatcher must pass at
        // least two values.
        showProgress(params[1].toString());
        showToast(params[1].toString());
    }

    @Override
    public void onNavClick() {
        // This is the retry path from the error page: the error state is cleared and the same
        // fetch runs again.
        setLoadingState(false);
        setLoading(true);
        loadDetail();
    }

    private void bindOrderInfo() {
        imageRequest.load(orderInfo.gameIcon).into(gameIconView);
        gameNameView.setText(orderInfo.gameName);
        // For role 1, sonNickname "a" and txService "S1" give "小号：a | 区服：S1"; other roles get only
        // the "区服：" part.
        serviceView.setText((role == 1 ? "小号：" + orderInfo.sonNickname + " | " : "") + "区服：" + orderInfo.txService);
        goodsTitleView.setText(orderInfo.goodsTitle);
        orderNumberView.setText(orderInfo.orderNumber);
        orderTimeView.setText(DateUtils.formatSlashDayTime(orderInfo.orderTime));
        timeLabelView.setText(orderInfo.orderStatus == 3 ? "关闭时间：" : "付款时间：");
        // A closed order (status 3) shows its close time and any other status shows its pay time;
        // the label above is chosen the same way.
        timeView.setText(DateUtils.formatSlashDayTime(orderInfo.orderStatus == 3 ? orderInfo.orderOffTime : orderInfo.payTime));
        payLayout.setVisibility(orderInfo.orderStatus == 0 ? View.GONE : View.VISIBLE);
        buyerNameView.setText(orderInfo.buyerNickname);
        priceView.setText("¥" + NumberFormatter.formatMoneyWhole(orderInfo.goodsPrice));
        goodsPriceView.setText(NumberFormatter.formatMoneyWhole(orderInfo.goodsPrice));
        // Status 0, 1 and 3 each have their own label; every other value, 2 for example, falls
        // through to the last one.
        statusView.setText(orderInfo.orderStatus == 0 ? "待买家支付" : orderInfo.orderStatus == 1 ? "交易成功" : orderInfo.orderStatus == 3 ? "交易关闭" : "交易失败");
        passwordView.setText(orderInfo.password);
        // The password row appears only for a successful order (status 1) that actually has a
        // password.
        passwordLayout.setVisibility(orderInfo.orderStatus == 1 && !TextUtils.isEmpty(orderInfo.password) ? View.VISIBLE : View.GONE);
        serviceChargeLayout.setVisibility(orderInfo.orderStatus == 1 && role == 1 ? View.VISIBLE : View.GONE);
        serviceChargeView.setText("¥" + NumberFormatter.formatMoney(orderInfo.serviceCharge));
        incomeLayout.setVisibility(orderInfo.orderStatus == 1 && role == 1 ? View.VISIBLE : View.GONE);
        incomeView.setText("¥" + NumberFormatter.formatMoney(orderInfo.income));
        // Hidden on every bind, so the panel is shown only while the branch below still finds a
        // pending role-0 order.
        confirmDialog.setVisibility(View.GONE);

        // For role 0 the subtitle becomes the delete action; it is cleared for status 1 and 2, so
        // only pending and closed orders keep it.
        if (role == 0) {
            getUiHelper().subtitleText.setText("删除订单");
            if (orderInfo.orderStatus == 0) {
                confirmDialog.setVisibility(View.VISIBLE);
                // orderDuration is the time left in milliseconds, because CountDownTimer takes it
                // as is.
                startCountDown(orderInfo.orderDuration);
            } else if (orderInfo.orderStatus == 1 || orderInfo.orderStatus == 2) {
                getUiHelper().subtitleText.setText("");
            }
        } else {
            // The buyer row is hidden when no buyer nickname came back.
            buyerLayout.setVisibility(TextUtils.isEmpty(orderInfo.buyerNickname) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        if (view.getId() == R.id.subtitle_text) {
            // The dialog is built the first time it is needed and then reused on later taps.
            if (deleteDialog == null)
                deleteDialog = DialogUtils.createDefaultDialog(this, "订单删除后不可恢复，确定要删除嘛？", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button deletes; any other button just closes the
                        // dialog.
                        if (which == DialogUtils.CONFIRM)
                            deleteOrder();
                    }
                });
            deleteDialog.show();
        }
    }

    private void deleteOrder() {
        showProgressDialog("正在删除订单");
        TransactionApi.getInstance(this).deleteOrder(this, orderInfo.orderId, "successDelete", "errorDelete");
    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess() {
        dismissProgressDialog();
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        // Lets registered listeners for "refreshTransaction" reload their order lists before this
        // screen closes.
        CallbackDispatcher.getInstance().invokeCallbacksForTarget("refreshTransaction", true, this);
        onBackPressed();
    }

    @CallbackMethod(id = "errorDelete")
    private void onDeleteError(Object... params) {
        dismissProgressDialog();
        // Error messages come at params[1], the same as for the detail fetch.
        Toast.makeText(this, params[1].toString(), Toast.LENGTH_SHORT).show();
    }


    @ViewClick(values = {R.id.ll_game, R.id.tlt_copy, R.id.tv_sure_order})
    private void onActionClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sure_order:
                Intent sureOrderIntent = new Intent(this, TransSureOrderActivity.class);
                // The order goes through DataCache under "sureOrder" instead of the intent, so the
                // next screen has to read it from there.
                DataCache.getInstance().put("sureOrder", orderInfo);
                startActivity(sureOrderIntent);
                break;
            case R.id.ll_game:
                // Role 0 hands the whole order to GoodsDetailActivity through DataCache; other
                // roles send only goodsId to the seller page.
                if (role == 0) {
                    Intent intent = new Intent(this, GoodsDetailActivity.class);
                    DataCache.getInstance().put("goodsInfo", orderInfo);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, GoodsDetailSellerActivity.class);
                    intent.putExtra("goodsId", orderInfo.goodsId);
                    startActivity(intent);
                }
                break;
            case R.id.tlt_copy:
                // ClickThrottle drops quick repeat taps, so one tap gives one copy and one toast.
                if (ClickThrottle.allowClick()) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("交易单号", orderInfo.orderNumber));
                    showToast("复制成功");
                }
                break;
        }
    }

    private void startCountDown(long time) {
        // A duration of zero or less means the order has already expired: it is marked closed (3)
        // on this device and drawn again. Because status 3 never reaches startCountDown, this does
        // not loop.
        if (time > 0) {
            // bindOrderInfo runs on every fetch, so an old timer is cancelled here to keep two
            // countdowns from updating the same view.
            if (countDownTimer != null)
                countDownTimer.cancel();
            countDownTimer = new OrderCountDownTimer(time, 1000L);
            countDownTimer.start();
        } else {
            orderInfo.orderStatus = 3;
            bindOrderInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Cancelling stops onTick and onFinish from touching views or refetching after the screen
        // is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public String getPageName() {
        return "商品订单详情页面";
    }

    /**
     * Inner class so that each tick can write to countDownView and the finish can call loadDetail
     * on this activity.
     */
    public class OrderCountDownTimer extends CountDownTimer {

        public OrderCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished counts down from orderDuration in steps of about one second.
            String timeStr = DateUtils.formatDuration(millisUntilFinished);
            countDownView.setText(timeStr + "后订单取消");
        }

        @Override
        public void onFinish() {
            // Refetches instead of changing the status here, so the server decides whether the
            // order is now closed.
            loadDetail();
        }
    }
}
