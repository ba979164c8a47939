/*
 * Builds the seller dashboard: account header, goods and order counts, and entry points to the
 * goods and order lists. Data comes from TransactionApi.fetchSellMerchants. Its "success" result
 * fills the counters, caches fee limits under SALE_FEES_KEY in DataCache, and starts a countdown
 * whose end schedules another fetch five seconds later. Login, user-info, delete, upload and
 * "upSaleData" callbacks from other screens all trigger a reload, so the fragment stays registered
 * with CallbackDispatcher from onCreateView() to onDestroy(). Publishing goods first needs a bound
 * phone and a phone check made within the last 30 minutes.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.ui.home.h5.WebViewDialog;
import live.eyo.app.ui.home.transaction.model.TransSellModel;
import live.eyo.app.ui.home.transaction.seller.GoodsManagerDetailActivity;
import live.eyo.app.ui.home.transaction.seller.SalerOrderDetailActivity;
import live.eyo.app.ui.home.transaction.seller.VerifyPhoneActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.ServiceModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

/*********** 卖家中心 主页  */
public class SellerCenterFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    @ViewInject(R.id.user_info_avatar)
    private ImageView avatarView;

    @ViewInject(R.id.user_info_nickname)
    private TextView nicknameView;

    @ViewInject(R.id.user_info_money)
    private TextView balanceView;

    @ViewInject(R.id.goods_offer_view)
    private TextView notOnShelfView; // 未上架商品

    @ViewInject(R.id.up_selling_number_view)
    private TextView onOfferView;

    @ViewInject(R.id.sold_number_view)
    private TextView soldView; // 已售出商品

    @ViewInject(R.id.allGoods_number_view)
    private TextView allGoodsView;

    @ViewInject(R.id.waitingPayment_number_view)
    private TextView waitPayView;// 待买家付款的订单

    @ViewInject(R.id.success_number_view)
    private TextView successTradeView;

    @ViewInject(R.id.full_order_number_view)
    private TextView fullOrderView;

    /**
     * Tab index from the arguments; onCreateView() compares it with the data argument.
     */
    private int action = 0;
    @ViewInject(R.id.apply_header_image_view)
    private ImageView headerImage;


    /**
     * GIF-capable loader used for the avatar; created in onCreateView() before any load can
     * return.
     */
    private ImageRequest<Drawable> imageLoader;


    /**
     * Key of the fee map written after each successful load, holding "factorge",
     * "minimumConsumption" and "minSalePrice".
     */
    public static final String SALE_FEES_KEY = "saleFees";
    private static final String DATA_KEY = "data";

    /**
     * The page loads on view creation only when data equals action. Other instances wait for setUserVisibleHint()
     * while needsRefresh is set.
     */
    public static SellerCenterFragment newInstance(int data, String transfer, int action) {
        SellerCenterFragment fragment = new SellerCenterFragment();
        Bundle args = new Bundle();
        args.putInt(DATA_KEY, data);
        args.putInt("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onCreate() so that setUserVisibleHint() calls made before creation do nothing.
     */
    private boolean initialized;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!initialized) {
            return;
        }
        // needsRefresh is cleared by the first loadIfLoggedIn(), so visibility changes trigger at
        // most one load per instance; later reloads come from callbacks and pull-to-refresh.
        if (needsRefresh) {
            loadIfLoggedIn();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View rootView = inflater.inflate(R.layout.fragment_seller_center, null);
        ViewInjector.inject(this, rootView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.customize_list_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays off until the first result, success or error, turns it on.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.color_play);
        setupStatusView(rootView);  //   core 统一处理 加载框
        // 获取参数
        int data = getArguments().getInt(DATA_KEY);
        action = getArguments().getInt("action");

        imageLoader = ImageLoader.loadGif(getActivity());
        // 加载 客服信息
        serviceInfo = (ServiceModel) DataCache.getInstance().get("serviceModel");
        if (serviceInfo == null) {
            ConfigService.getInstance(getActivity()).loadServiceInfo();
        }
        // Example: newInstance(0, ..., 0) loads at once, while newInstance(1, ..., 0) waits until
        // it becomes visible.
        if (data == action) {
            loadIfLoggedIn();
        }
        return rootView;
    }

    /*************** callback methods ****************/
    private ServiceModel serviceInfo;

    @CallbackMethod(id = "service")
    private void onServiceUpdated() {
        serviceInfo = (ServiceModel) DataCache.getInstance().get("serviceModel");
    }


    /**
     * True until the first loadIfLoggedIn() call.
     */
    private boolean needsRefresh = true;

    private void loadIfLoggedIn() {
        if (isLoggedIn()) {
            setContentState(true); // 显示加载框
            loadSaleData();
        } else {
            // The button's action id "goLogin" is handled by onGoLogin() below.
            showEmptyStateWithAction(R.drawable.no_data, "登录后才可查看订单和发布商品", true, "登录/注册", "goLogin");
        }
        // Cleared whether or not the user is logged in, so a logged-out instance does not retry on
        // visibility; a change in login state reaches it through onLoginStateChanged() instead.
        needsRefresh = false;
    }

    @CallbackMethod(id = "goLogin")
    private void onGoLogin(Object... params) {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @CallbackMethod(id = "updateUserInfo")
    private void onUserInfoUpdated(Object... params) {
        // 刷新 页面
        loadIfLoggedIn();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... params) {
        // 刷新 页面
        loadIfLoggedIn();
    }


    @CallbackMethod(id = "upDeleteDataCallBack")
    private void onDeleteDataChanged(Object... params) {
        // Unlike loadIfLoggedIn(), this fetches without a login check and without the loading box.
        loadSaleData();
    }

    @CallbackMethod(id = "uploadSuccessCallBack")
    private void onUploadSuccess(Object object) {
        String result = (String) object;
        // Only the "0" payload refreshes this page; GoodsManageFragment reacts to "1".
        if("0".equals(result)){
            onRefresh();
        }

    }


    private void loadSaleData() {
        // "success" and "error" are the callback ids routed to onSaleDataLoaded() and
        // onSaleDataError().
        TransactionApi.getInstance(getActivity()).fetchSellMerchants(this, "success", "error");
    }

    @CallbackMethod(id = "upSaleData")
    private void onSaleDataUpdated(Object... objects) {
        onRefresh();
    }


    private UserInfo userInfo;
    protected SwipeRefreshLayout refreshLayout;

    @CallbackMethod(id = "success")
    private void onSaleDataLoaded(TransSellModel model) {
        setContentState(false);
        // The header uses the cached user, not the sale model; onViewClick() later reads uid from
        // this field.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        headerImage.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
        Map<String, Object> saleFees = new HashMap<>();
        saleFees.put("factorge", model.fees);
        saleFees.put("minimumConsumption", model.minimumConsumption);
        saleFees.put("minSalePrice", model.minSalePrice);
        // Rebuilt on every load so the cached limits follow the latest server values.
        DataCache.getInstance().put(SALE_FEES_KEY, saleFees);
        balanceView.setText("余额： " + NumberFormatter.formatMoney(userInfo.vMoney) + " 元");
        // Appending "" turns each count into a string; an int passed to TextView.setText would be
        // treated as a string resource id.
        notOnShelfView.setText(model.notOnTheShelf + "");
        onOfferView.setText(model.onOffer + "");
        soldView.setText(model.sold + ""); // 已售出商品
        allGoodsView.setText(model.allGoods + "");
        waitPayView.setText(model.waitBuyerPay + "");
        successTradeView.setText(model.successfulTrading + "");
        fullOrderView.setText(model.fullOrder + "");
        // A zero or negative duration starts no timer; see startCountdown().
        startCountdown(model.orderDuration); // 开始倒计时
        imageLoader.load(userInfo.usericon).into(avatarView); // 加载头像
        nicknameView.setText(userInfo.nickname); // 显示用户昵称

    }

    @CallbackMethod(id = "error")
    private void onSaleDataError(Object... params) {
        // Turns pull-to-refresh on so the user can retry even when the very first load failed.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
        setContentState(false);
        showRefreshError(params[1].toString());
        Toast.makeText(getActivity(), params[1].toString(), Toast.LENGTH_SHORT).show();

    }

    /***************  UI event handler *************/
    @ViewClick(values = {R.id.user_info_avatar, R.id.user_info_nickname, R.id.apply_window_account, R.id.goods_publish_view,
            R.id.not_shelf_layout, R.id.on_shelf_layout, R.id.sold_goods_layout, R.id.all_goods_layout, R.id.waiting_payment_layout, R.id.success_layout, R.id.full_order_layout,R.id.apply_header_image_view})
    private void onViewClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.apply_header_image_view:
                // The service entry may still be loading after onCreateView(); until it arrives,
                // this button only shows a toast.
                if(null == serviceInfo ){
                    Toast.makeText(getActivity(),"您操作太快，请稍后再试",Toast.LENGTH_SHORT).show();
                    return;
                }
                contactService();
                 break;
            case R.id.user_info_avatar:
            case R.id.user_info_nickname:
                // 跳转个人主页
                if (isLoggedIn()) {
                    intent = new Intent(getActivity(), PersonalPageActivity.class);
                    intent.putExtra("uid", userInfo.uid);
                    startActivity(intent);
                } else {
                    showConfirmDialog("需要登录账号后才能查看个人主页哦");
                }
                break;
            case R.id.apply_window_account:
                Toast.makeText(getActivity(), "提现功能即将开放，敬请期待", Toast.LENGTH_SHORT).show();
                break;
            case R.id.goods_publish_view: // 发布商品
                // Read again from the cache so that a phone bound since the last load is seen.
                userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                if (TextUtils.isEmpty(userInfo.phone)) {
                    // Created on first use and reused; its listener opens the bind screen only for
                    // the confirm button.
                    if (phoneBindDialog == null) {
                        phoneBindDialog = DialogUtils.createConfirmDialog(getActivity(), "为保障您的账户安全，请绑定手机后再发布商品哦！", "取消", "立即绑定", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM) {
                                    Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                                    intent.putExtra("type", 21);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    phoneBindDialog.show();
                } else {
                    // VerifyTime defaults to 0, so with no recorded check the offset equals the
                    // whole current epoch time and verification is always required. Example: a
                    // check 10 minutes ago gives 600000 ms, which is under the limit, so the popup
                    // opens directly.
                    long verifyTime = (long) DataCache.getInstance().getOrDefault("VerifyTime", 0L);
                    long offset = System.currentTimeMillis() - verifyTime;
                    // 距上次验证超过 30 分钟需重新验证手机
                    if (offset > 1800000L) {
                        // 跳转验证界面
                        Intent verifyIntent = new Intent(getActivity(), VerifyPhoneActivity.class);
                        // Request code 291 must match the check in onActivityResult(int, int, Intent).
                        startActivityForResult(verifyIntent, 291);

                    } else {
                        showSalePopup();
                    }
                }

                break;
            case R.id.not_shelf_layout: // 未上架商品  查看全部
                intent = new Intent(getActivity(), GoodsManagerDetailActivity.class);
                // The goods list codes "0" to "3" line up with the action values listed in
                // GoodsManageFragment: all, not on shelf, on sale, sold.
                intent.putExtra("titleStyle", "1");
                startActivity(intent);
                break;
            case R.id.on_shelf_layout: // 出售中 的商品
                intent = new Intent(getActivity(), GoodsManagerDetailActivity.class);
                intent.putExtra("titleStyle", "2");
                startActivity(intent);
                break;
            case R.id.sold_goods_layout: // 已售出商品 查看全部
                intent = new Intent(getActivity(), GoodsManagerDetailActivity.class);
                intent.putExtra("titleStyle", "3");
                startActivity(intent);
                break;
            case R.id.all_goods_layout:
                intent = new Intent(getActivity(), GoodsManagerDetailActivity.class);
                intent.putExtra("titleStyle", "0");
                startActivity(intent);
                break;
            case R.id.waiting_payment_layout: // 待买家付款 查看全部
                intent = new Intent(getActivity(), SalerOrderDetailActivity.class);
                // The order list codes follow SellerOrderListFragment's action values: "0" all,
                // "1" awaiting buyer payment, "2" sold.
                intent.putExtra("titleStyle", "1");
                startActivity(intent);
                break;
            case R.id.success_layout:  // 交易成功 查看全部
                intent = new Intent(getActivity(), SalerOrderDetailActivity.class);
                intent.putExtra("titleStyle", "2");
                startActivity(intent);
                break;
            case R.id.full_order_layout: // 全部订单 查看全部
                 intent = new Intent(getActivity(), SalerOrderDetailActivity.class);
                intent.putExtra("titleStyle", "0");
                startActivity(intent);
                break;
        }

    }




    /******************** 验证手机号 *********************/

    private Dialog phoneBindDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the verification screen opens the sale popup; a cancelled
        // one does nothing.
        if (requestCode == 291 && resultCode == Activity.RESULT_OK) {
            showSalePopup();
        }
    }

    private void showSalePopup() {
        // Shown through the activity's fragment manager under the tag "TransactionSalePopup".
        WebViewDialog.newInstance(getActivity(), AppConstants.SALE_POP_URL).show(getActivity().getSupportFragmentManager(), "TransactionSalePopup");
    }

    /********************  联系客服 ****************/
    private void contactService() {
        // The dialog is built anew on each tap and not kept.
        DialogUtils.createDefaultDialog(getActivity(), "确认发起QQ聊天联系客服？", true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogUtils.CONFIRM) {
                    try {
                        // serviceInfo is read when confirm is pressed, and its cQQ value is placed
                        // into a chat app URI.
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + serviceInfo.cQQ;//uin是发送过去的qq号码
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "没有安装QQ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).show();
    }

    /*************  生命周期 开关  **********/
    @Override
    protected void onRetry() {
        // Unlike onRefresh(), this shows the loading box first.
        setContentState(true);  // 显示 加载框
        loadSaleData();
    }

    private SaleRefreshTimer countdownTimer;

    /**
     * Kept in a field so onDestroy() can remove this same instance from waitPayView's queue.
     */
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadSaleData();
        }
    };

    private void startCountdown(long millis) {
        // Cancelling the previous timer keeps a single countdown running when loads overlap.
        if (millis > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Ticks every second, but onTick does nothing; only onFinish has an effect.
            countdownTimer = new SaleRefreshTimer(millis, 1000);
            countdownTimer.start();
        }

    }

    public class SaleRefreshTimer extends CountDownTimer {

        public SaleRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Example: an orderDuration of 60000 triggers a fetch about 65 s after the data
            // arrived; that result starts a new countdown, so refreshes repeat as long as the
            // server keeps returning a positive duration.
            waitPayView.postDelayed(reloadRunnable, 5000);

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Stops both the running countdown and any reload already queued, so no fetch fires after
        // destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (waitPayView != null) {
            waitPayView.removeCallbacks(reloadRunnable);
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh entry point; the upload and "upSaleData" callbacks also call it.
        loadSaleData();
    }
}
