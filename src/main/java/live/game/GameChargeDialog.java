/*
 * Shows the payment sheet for one game item read from PublicCacheManager. It loads the user's
 * wallet balance and coupons through PayController2 and works out what is left to pay with the
 * inner PaymentCalculator. Replies arrive at the @CallbackMethad methods whose ids were passed
 * with each request; the dialog registers with CallbackBus under DIALOG_TAG in onResume and
 * unregisters in onDestroy. Every reply, coupon change or DeductionDialog toggle ends in
 * refreshPrice, which reruns the calculator and redraws the price rows. The pay button either asks
 * for the pay password when nothing is left for WeChat or Alipay, or confirms and calls
 * submitOrder, whose result reaches paySuccess or payError and is reported to SdkManager.
 */
package live.game;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.CouponModel;
import cn.zalvatra.gamesdk.home.model.CouponParser;
import cn.zalvatra.gamesdk.home.model.GameItem;
import cn.zalvatra.gamesdk.home.model.UserBalance;
import cn.zalvatra.gamesdk.home.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 游戏充值支付弹窗
 */
public class GameChargeDialog extends BaseDialog implements View.OnClickListener , DeductionDialog.DeductionCallback {
    /**
     * Cache key under which the GameItem to buy must be stored before the dialog is created; it is
     * removed again on success and in onDestroy.
     */
    public static final String PAY_ITEM_KEY = "payitem";
    /**
     * Used both as the CallbackBus registration key and as the request tag given to
     * PayController2, so replies to these requests are routed to this dialog.
     */
    public static final String DIALOG_TAG = "GameChargeDialog";
    private TextView couponView;// 优惠券提示
    private TextView walletView;
    private TextView discountNameView ,discountView;
    private TextView originalPriceView;
    private TextView needPriceView;
    private View couponLayout;
    private Button payButton;
    private View wxButton,alipayButton,thirdPayLayout;

    // 优惠券列表
    private List<CouponModel> coupons;
    // 充值项
    private  GameItem gameItem ;

    private UserInfo userInfo;
    Dialog passwordDialog;
    private Handler handler ;
    // 1 微信  2 支付宝  0 不走第三方支付
    private int payType =1;
    // 用户选择的第三方支付方式 1 微信  2 支付宝
    private int chosenPayType =1;
    private View dialogView;
    private boolean balanceReady =true;
    // 当前选中的优惠券
    private CouponModel selectedCoupon;
    /**
     * One instance kept for the dialog's life and shared with DeductionDialog, so the use flags
     * chosen there persist across recalculations.
     */
    private PaymentCalculator calculator;
    // 正在计算价格，防止重入
    private boolean calculating =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId =ResourceUtils.getLayoutId(activity,"eyo_dialog_game_charge");
        dialogView = inflater.inflate(layoutResId, null);
        //初始化布局公用部件
        setupView(dialogView);
        // Read before any request is sent, because gameItem.price goes into both the balance and
        // coupon queries; the item must already be cached under PAY_ITEM_KEY.
        gameItem =(GameItem)PublicCacheManager.getInstanceIfCreated().get(PAY_ITEM_KEY);
        setTitleText("支付");
        userInfo =getUserInfo();
        userInfo.getCurrentSubAccount();

        // Kept if it already exists, so wallet choices survive a recreated view.
        if (calculator==null){
            calculator  = new PaymentCalculator();
        }
        bindViews();
        // Balance and coupons are requested in parallel; each reply hides the loading dialog and
        // both results meet in refreshPrice.
        showLoadingDialog("加载数据中...");
        PayController2.getInstance(activity).queryBalance(DIALOG_TAG,userInfo.getCurrentSubAccount().zoneId,userInfo.getCurrentSubAccount().zoneName,gameItem.price,"getBalanceSuccess","getBalanceError");
        requestCoupons();
        return dialogView;
    }

    public void bindViews(){
        payButton = (Button)findViewByName("eyo_bt_pay");
        payButton.setOnClickListener(this);
        wxButton = (View)findViewByName("eyo_fl_wx");
        alipayButton = (View)findViewByName("eyo_fl_alipay");
        couponLayout = (View)findViewByName("eyo_ll_coupon");
        View walletLayout = (View)findViewByName("eyo_ll_wallet");
        walletLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        wxButton .setOnClickListener(this);
        alipayButton .setOnClickListener(this);

        originalPriceView = (TextView)findViewByName("eyo_tv_original");
        couponView = (TextView)findViewByName("eyo_tv_coupon");
        discountNameView = (TextView)findViewByName("eyo_tv_discount_name");
        discountView = (TextView)findViewByName("eyo_tv_discount");
        walletView = (TextView)findViewByName("eyo_tv_wallet");
        needPriceView = (TextView)findViewByName("eyo_tv_need_price");
        thirdPayLayout = (View)findViewByName("eyo_ll_third_pay");
        // WeChat is the default method, so payType and chosenPayType are 1 before any price is
        // shown.
        selectPayMethod(true);
    }

    //请求优惠券
    private void requestCoupons() {
        // Asks for the coupons usable on this price; the reply lands in onCouponsLoaded or in the
        // getCouponError handler.
        showLoadingDialog("加载数据中...");
        PayController2.getInstance(activity).queryCoupons(DIALOG_TAG,0,gameItem.price,100,1,"getCouponSuccess","getCouponError");
    }

    /**
     * Result of a bind step: a positive code reloads balance and coupons as on first open, and any
     * other code shows a toast and closes the dialog.
     */
    @CallbackMethad(id = "onBind")
    private void onBindResult(int bindCode){
        if (bindCode>0){
            // 查询余额
            showLoadingDialog("加载数据中...");
            PayController2.getInstance(activity).queryBalance(DIALOG_TAG,userInfo.getCurrentSubAccount().zoneId,userInfo.getCurrentSubAccount().zoneName,gameItem.price,"getBalanceSuccess","getBalanceError");
            requestCoupons();
        }else {
            showToast("绑定失败");
            dismiss();
        }
    }

    /**
     * Stores the coupon list. When it is not empty, this enables the coupon row, shows how many
     * coupons are usable and picks the best one, which triggers refreshPrice. An empty list only
     * shows none and leaves selectedCoupon unset.
     */
    @CallbackMethad(id = "getCouponSuccess")
    private void onCouponsLoaded(final CouponParser couponParser) {
        hideLoadingDialog();
        coupons =couponParser.couponList;
        if (coupons.size()>0){
            couponLayout.setEnabled(true);
            couponView.setText(Html.fromHtml(String.format("<font ><strong>%1$s</strong>张可用</font>",couponParser.couponList.size())));
            // 自动抵扣
            autoSelectCoupon(couponParser.couponList);
        }else {
            couponView.setText("无");
        }
    }

    /**
     * A coupon load failure only hides the loading dialog, so the sheet stays usable without
     * coupons; onPaySuccess also calls this to hide the loading dialog.
     */
    @CallbackMethad(id = "getCouponError")
    private  void onCloseAll(Object... args){
        hideLoadingDialog();
    }

    /**
     * 选择指定的优惠券
     */
    @CallbackMethad(id = "onCouponSelect")
    private void onCouponSelected(CouponModel couponModel){
        // Clears every flag first so only one coupon stays marked; a placeholder with isNull set,
        // or a coupon worth 0, means paying without a coupon.
        for (CouponModel coupon : coupons){
            coupon.isSelect =false;
        }
        if (!couponModel.isNull && couponModel.reduceMoney >0){
            couponModel.isSelect =true;
            selectedCoupon =couponModel;
        }else {
            selectedCoupon =null;
        }
        refreshPrice();

    }

    /***
     * 自动选择最优惠的券
     */
    private void autoSelectCoupon(List<CouponModel> coupons){
        // Sorts a copy so the shown list keeps its order, but the copy holds the same CouponModel
        // objects, so the couponPrice and isSelect writes below land on the listed coupons.
        List<CouponModel> sortCopy =new ArrayList<CouponModel>();
        sortCopy.addAll(coupons);
        // 按抵扣金额升序排序
        Collections.sort(sortCopy, new Comparator(){

            @Override
            public int compare(Object o1, Object o2) {
                return compareByReduce((CouponModel)o1,(CouponModel)o2);
            }

            /***
             * 优惠券排序策略
             */
            public int compareByReduce(CouponModel a , CouponModel b){
                return Integer.compare(a.reduceMoney,b.reduceMoney);
            }
        });

        CouponModel minPrice =null;
        // Walks coupons from smallest to largest and stops at the first that covers the whole
        // price, otherwise ends on the largest; equal amounts keep the earlier one. Example: price
        // 30 with coupons 10, 50, 20 sorts to 10, 20, 50 and picks 50, while coupons 5 and 10 give
        // 10.
        for (CouponModel c :sortCopy){
            c.couponPrice =c.reduceMoney;
            if (minPrice==null || minPrice.couponPrice<c.couponPrice){
                // 金额足够之后选择最小优惠券金额
                if (gameItem.price<=c.couponPrice){
                    minPrice =c;
                    break;
                }
                minPrice = c;
            }
        }

        // A coupon worth 0 is still kept as selectedCoupon but not marked, and the calculator then
        // subtracts nothing for it.
        minPrice.isSelect =minPrice.reduceMoney>0;
        selectedCoupon =minPrice;
        refreshPrice();
    }

    //四舍五入百分比抵扣
    private int percentOf(float value, int percentInt) {
        // Scales value by percentInt percent and adds 0.4 before rounding, so a fraction of about
        // 0.1 or more rounds up. Example: 19 at 95 gives 18.05, plus 0.4 is 18.45, rounded to 18;
        // 11 at 95 gives 10.45, plus 0.4 is 10.85, rounded to 11.
        double p = value * (percentInt / 100.0F);
        return (int) Math.round(p + 0.4);
    }


    /**
     * 四舍五入百分比抵扣
     */
    private int discountAmount(boolean dis ,float price){
        // When dis is true the price passes through unchanged, truncated to int. The calculator
        // passes useGameMoney here, so payments using game money get no discount; otherwise disVal
        // percent applies, so 80 at disVal 90 becomes 72.
        if (dis){
            return (int) price;
        }
        return percentOf(price , userInfo.disVal);
    }

    /**
     * 支付宝等充值平台手续费
     */
    private String formatPlatformPrice(int price){
        return FormatUtils.formatMoney(percentOf(price , userInfo.pVal));
    }

    /***
     * 再次计算充值价格
     */
    private void refreshPrice(){
        // Guards against re-entry while a pass runs; the flag is cleared before the possible
        // second pass at the end.
        if (calculating){
            return;
        }
        calculating =true;
        payButton.setEnabled(false);
        setTitleText("购买道具："+gameItem.itemName);
        originalPriceView.setText(Html.fromHtml(String.format("¥%1$s",FormatUtils.formatMoney(gameItem.price))));

        // init resets the amounts but keeps the use flags that onBalanceLoaded or DeductionDialog
        // set beforehand.
        calculator.init(gameItem.price,userInfo.platformMoney,userInfo.balance,userInfo.pGameMoney,selectedCoupon);
        calculator.calculate();
        // 显示折扣金额
        if (calculator.useGameMoney &&userInfo.disVal<100){
            discountNameView.setText("折扣不可用");
            discountView.setText("无");
        }else {
            if (userInfo.disVal<100 && userInfo.disVal>0){
                discountView.setText(Html.fromHtml(String.format("-¥%1$s",FormatUtils.formatMoney(calculator.discountValue))));
                discountNameView.setText(Html.fromHtml(String.format("<font >%1$s</font>",userInfo.disDec)));
            }else{
                discountNameView.setText("折扣");
                discountView.setText("无");
            }
        }
        // 处理第三方支付的部分显示
        setThirdPayVisible(calculator.payAmount>0);
        payButton.setEnabled(true);
        payButton.setText("立即支付");

        // 优惠券部分处理
        if (calculator.couponAmount>0){
            couponView.setText(Html.fromHtml(String.format("<strong>-¥%1$s</strong>",FormatUtils.formatMoney(calculator.couponAmount))));
        }else {
            // 显示可选优惠券的数量
            couponView.setText((coupons==null||coupons.size()==0)?"无":Html.fromHtml(String.format("<font ><strong>%1$s</strong>张可用</font>",coupons.size())));
        }

        // 钱包抵扣显示
        if (calculator.useBalance || calculator.usePlatform||calculator.useGameMoney){
            // Sum of the three wallet deductions; a source that is off contributes 0 because init
            // reset its amount.
            walletView.setText(Html.fromHtml(String.format("<strong>-¥%1$s</strong>",FormatUtils.formatMoney(calculator.balanceDeducted+calculator.platformDeducted+calculator.gameMoneyDeducted))));
        }else {
            // Distinguishes wallet money that exists but was not chosen from no wallet money at
            // all.
            if (userInfo.pGameMoney>0 || userInfo.platformMoney>0 || userInfo.balance>0){
                walletView. setText("未选择");
            }else{
                walletView. setText("无");
            }
        }
        // 需支付金额
        needPriceView.setText(Html.fromHtml(String.format("<strong><font color=#e62b00>¥%1$s</font></strong>", FormatUtils.formatMoney(calculator.payAmount))));

        calculating =false;
        // fullyPaid means the coupon already covered the price, or nothing was left for game
        // money. calculate has then switched useGameMoney off, so this second pass runs without
        // game money, cannot set fullyPaid again, and redraws the amounts without it.
        if (calculator.fullyPaid){
            refreshPrice();
            return;
        }
    }


    /**
     * Dispatches by comparing the clicked id with ids looked up by resource name at click time.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_fl_alipay")) {
            selectPayMethod(false);
        } else if (view.getId() == ResourceUtils.getIdResId(activity, "eyo_fl_wx")) {
            selectPayMethod(true);
        }  else if (id == ResourceUtils.getIdResId(activity, "eyo_ll_coupon")) {
            if (coupons == null || coupons.isEmpty()){
                showToast("无可用代金券");
            }else{
                CouponSelectDialog cd = CouponSelectDialog.newInstance(0, coupons,gameItem.price);
                cd.show(getFragmentManager(), "SelectCouponListDialog");
            }
        } else if (id == ResourceUtils.getIdResId(activity, "eyo_ll_wallet")) {
            // The wallet picker opens only when at least one of balance, platform money or game
            // money is above 0.
            if (userInfo.balance <= 0 && userInfo.platformMoney <= 0 && userInfo.pGameMoney<=0) {
                showToast("无可用抵扣");
                return;
            }
            final DeductionDialog ed = DeductionDialog.newInstance();
            ed.setBackListener(this);
            // Hands over the shared calculator; DeductionDialog reports toggles back through
            // calculate(boolean, boolean, boolean) on this listener.
            ed.setBalance(calculator);
            ed.show(getFragmentManager(), "SelectOtherBalanceDialog");
        } else if (id == ResourceUtils.getIdResId(activity, "eyo_bt_pay")) {
            // ClickThrottle drops rapid repeat taps before a second confirm dialog can open.
            if (ClickThrottle.tryAcquire()){
                // Nothing left for WeChat or Alipay: the order is paid with the pay password.
                if (calculator.payAmount == 0) {
                    showPasswordDialog();
                    return;
                }
                DialogUtils2.createCustomDialog(activity, "确定要支付吗?", "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 submits; a third-party payment goes out with an empty password.
                        if (which==0){
                            submitOrder("");
                        }
                    }
                }).show();
            }
        }
    }

    private void setThirdPayVisible(boolean show){
        thirdPayLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * true selects WeChat and false selects Alipay; the chosen button gets the highlighted
     * background and the other a transparent one.
     */
    private void selectPayMethod(boolean select) {
        if (select) {
            // 选中微信
            wxButton.setBackgroundResource(ResourceUtils.getDrawableId(activity, "eyo_bt_withdraw_bg"));// 背景
            alipayButton.setBackgroundColor(0);
        } else {
            wxButton.setBackgroundColor(0);
            alipayButton.setBackgroundResource(ResourceUtils.getDrawableId(activity, "eyo_bt_withdraw_bg"));
        }
        if (select){
            payType =1;
        }else {
            payType =2;
        }
        // chosenPayType keeps the user's pick so submitOrder can restore it after payType was set
        // to 0.
        chosenPayType =payType;
    }

    /***
     * 提交支付订单
     */
    private void submitOrder(String payPassword) {
        // 先检测支付环境
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // 尝试启动支付代理
            Intent gameIntent = new Intent();
            // When the network is up, the activity cn.zalvatra.pay.ProxyActivity is started in a
            // new task; the order below is placed whether or not the network check passed.
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = new ComponentName("cn.zalvatra.pay", "cn.zalvatra.pay.ProxyActivity");
            gameIntent.setComponent(componentName);
            activity.startActivity(gameIntent);
        }
        showLoadingDialog("生成订单中...");
        PayController2.OrderParams orderParams = new PayController2.OrderParams();
        // payType 0 marks an order settled without WeChat or Alipay; otherwise the user's choice
        // applies.
        if (calculator.payAmount==0){
            payType =0;
        }else {
            payType =chosenPayType;
        }
        orderParams.callback = getPageTag();
        orderParams.activity = activity;
        orderParams.itemCode =gameItem.itemCode;
        orderParams.extrasParams =gameItem.extrasParams;
        orderParams.type = 2;
        orderParams.payType = payType;
        orderParams.txAmount = gameItem.price;
        // mMoney is what remains for the third-party method. Wallet fields are 0 for any source
        // the calculator switched off, and amountPay is the price after coupon and discount but
        // before wallet deductions.
        orderParams.mMoney = calculator.payAmount;
        orderParams.vMoney = calculator.useBalance?calculator.balanceDeducted:0;
        orderParams.pMoney = calculator.usePlatform?calculator.platformDeducted:0;
        orderParams.pGameMoney = calculator.useGameMoney?calculator.gameMoneyDeducted:0;
        orderParams.amountPay = calculator.afterDiscount;
        orderParams.couponId = selectedCoupon==null?"":selectedCoupon.couponId;
        // yMoney is the coupon's face value, not the part capped at the price.
        orderParams.yMoney = selectedCoupon==null?0:selectedCoupon.reduceMoney;
        UserInfo.SubAccount subAccount =userInfo.getCurrentSubAccount();
        // Without a current sub-account no order is placed, and the loading dialog shown above is
        // hidden again.
        if (subAccount != null) {
            orderParams.id = subAccount.id;
            orderParams.subAccount =subAccount;
            orderParams.payPwd = payPassword;
            orderParams.gameOrderId = gameItem.gameOrderId;
            orderParams.itemName = gameItem.itemName;
            orderParams.successCallbackId = "paySuccess";
            orderParams.errorCallbackId = "payError";
            PayController2.getInstance(activity).placeOrder(orderParams);
            PayController2.getInstance(activity).setDialog(loadingDialog);
        }else {
            showToast("请重新登录游戏");
            hideLoadingDialog();
        }
    }




    /**
     * 判断字符是否不全相同
     */
    private boolean isNotUniform(String str) {
        // 首字符
        char v = str.charAt(0);
        char result[] = str.toCharArray();
        int equals = 0;
        for (char ch : result) {
            if (v == ch) {
                equals++;
            }
        }
        // 字符不同
        if (equals != str.length()) {
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 弹出密码输入框
     */
    private void showPasswordDialog() {
        // selectIndex 0 is confirm. An empty entry or one under 6 characters keeps the dialog open
        // with a toast. Otherwise the trimmed password is hashed with HashUtils before
        // submitOrder, which sets payType from payAmount itself.
        passwordDialog = DialogUtils2.createPasswordDialog(activity, "输入支付密码", "取消", "确认", new DialogUtils2.PasswordConfirmListener() {
            @Override
            public void onConfirm(EditText editText, int selectIndex) {
                if (selectIndex==0) {
                    String password = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(password)) {
                        editText.requestFocus();
                        showToast(ResourceUtils.getStringByName(activity, "eyoinput_newpwd"));
                        return;
                    }
                    // 校验密码长度
                    if (password.length() < 6) {
                        editText.requestFocus();
                        showToast("密码长度不够");
                        return;
                    }
                    payType = 0;
                    // 加密后提交订单
                    password = HashUtils.hash(password);
                    submitOrder(password);
                }
            }
        });
        passwordDialog.show();
    }

    /**
     * Balance reply: platform money and balance default to on, then the price is checked and the
     * view refreshed.
     */
    @CallbackMethad(id = "getBalanceSuccess")
    private void onBalanceLoaded(UserBalance userBalance){
        hideLoadingDialog();
        if (userInfo==null){
            userInfo =getUserInfo();
        }
        balanceReady =true;
        calculator.usePlatform =true;//默认使用平台币
        calculator.useBalance =true;//默认使用余额
        // usePlatform was just set true, so discountAmount returns the price unchanged and this
        // rejects only an item priced 0 or below.
        if (discountAmount(calculator.usePlatform,gameItem.price)<=0){
            // 提示金额太小
            abortPayment("支付金额太小");
            return;
        }
        // 有游戏币且无折扣时默认使用游戏币
        if (userInfo.pGameMoney>0 && userInfo.disVal ==100){
            // Game money defaults on only when there is no discount (disVal 100) that using it
            // would cancel.
            calculator.useGameMoney =true;
        }
        // 刷新界面
        refreshPrice();
    }

    /**
     * The toast shows errorMsg, while SdkManager receives code -1 with the fixed amount-too-small
     * text, and the dialog closes.
     */
    private void abortPayment(String errorMsg){
        showToast(errorMsg);
        SdkManager.getInstance().onPayResult(-1,"支付金额太小");
        dismiss();
    }

    /**
     * args[0] is an Integer status and args[1] a message. Status 401 only shows the message and
     * keeps the dialog open; any other status reports -1 to SdkManager and closes.
     */
    @CallbackMethad(id = "getBalanceError")
    private void onBalanceError(Object... args){
        hideLoadingDialog();
        showToast(args[1]+"");
        if (((Integer)args[0])!=401){
            SdkManager.getInstance().onPayResult(-1,args[1].toString());
            dismiss();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        CallbackBus.getInstance().register(DIALOG_TAG,this);
    }

    //加载数据
    @Override
    public void onLoaded() {
        // Reloads only the balance, not the coupons.
        showLoadingDialog("加载数据中...");
        PayController2.getInstance(activity).queryBalance(DIALOG_TAG,userInfo.getCurrentSubAccount().zoneId,userInfo.getCurrentSubAccount().zoneName,gameItem.price,"getBalanceSuccess","getBalanceError");
    }

    /**
     * On success this marks userInfo for refresh, closes the password dialog, drops the cached
     * item, reports 0 to SdkManager, fetches the user level and closes.
     */
    @CallbackMethad(id = "paySuccess")
    private void onPaySuccess(Object...args){
        hideLoadingDialog();
        userInfo.isReflash =true;
        onCloseAll(userInfo);
        if (passwordDialog!=null&&passwordDialog.isShowing()){
            passwordDialog.dismiss();
        }
        PublicCacheManager.getInstanceIfCreated().remove(PAY_ITEM_KEY);
        SdkManager.getInstance().onPayResult(0,"支付成功");
        UserManager.getInstance(activity).fetchUserLevel();
        dismiss();
    }

    /**
     * Failure only shows args[1]; the dialog stays open so the user can pay again.
     */
    @CallbackMethad(id ="payError")
    private void onPayError(Object...args){
        hideLoadingDialog();
        showToast(""+(String)args[1]);
        ((Integer)args[0]).intValue();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the onResume registration and cancels balance and coupon requests that may still
        // be running.
        CallbackBus.getInstance().unregister(DIALOG_TAG);
        PublicCacheManager.getInstanceIfCreated().remove(PAY_ITEM_KEY);
        ApiConfig.getInstance().cancelRequest("https://api.platform.example/sdk/user/balance");
        ApiConfig.getInstance().cancelRequest("https://api.platform.example/sdk/user3rd/couponlist");// 取消优惠券请求
        hideLoadingDialog();
        if (passwordDialog!=null){
            passwordDialog.dismiss();
        }
    }

    @Override
    public boolean handleBackPress(){
        // A back press counts as a cancel and reports -2 before the base handling.
        SdkManager.getInstance().onPayResult(-2,"取消支付");
        return super.handleBackPress();

    }

    @Override
    public boolean shouldShowBackground(){
        return false;
    }
    @Override
    public boolean isFixedWidth(){
        return false;
    }

    @Override
    public String getPageTag() {
        return DIALOG_TAG;
    }


    /**
     * 支付计算保存类
     */
    public class PaymentCalculator implements Cloneable{
        /**
         * Amounts are plain ints formatted by FormatUtils.formatMoney; totalPrice, the wallet
         * totals and the use flags are inputs, and the remaining fields are results of calculate.
         */
        public int totalPrice ;
        public int payAmount;
        boolean usePlatform;
        boolean useBalance;
        boolean useGameMoney;
        /**
         * afterDiscount is the amount after coupon and discount, discountValue is what the
         * discount removed, and each Deducted field is what that wallet source covers.
         */
        public int afterDiscount,discountValue,platformDeducted,balanceDeducted,gameMoneyDeducted;
        private int platformMoney,balance,gameMoney;
        public int couponAmount =0;
        /**
         * Set when calculate finds the price covered before game money is used; refreshPrice then
         * recalculates once.
         */
        public boolean fullyPaid =false;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void init(int totalPrice,int platformMoney ,int balance,int gameMoney ,CouponModel couponModel){
            // Clears earlier results but not the use flags, so choices persist; couponAmount comes
            // from couponPrice, which autoSelectCoupon fills in.
            platformDeducted = 0;
            balanceDeducted = 0;
            gameMoneyDeducted = 0;

            this.totalPrice = totalPrice;
            this.payAmount = totalPrice;
            this.platformMoney=platformMoney;
            this.balance =balance;
            couponAmount =couponModel==null?0:couponModel.couponPrice;
            this.gameMoney =gameMoney;
            fullyPaid =false;
            afterDiscount =0;
            discountValue=0;
        }

        /**
         * Applies, in order, the coupon, the percent discount, game money, platform money and
         * balance, each taking the smaller of what remains and what is available. Example: price
         * 100, coupon 20, disVal 90, game money off, platform 30, balance 100 gives 80, then 72
         * (discountValue 8); platform takes 30, balance takes 42, payAmount 0.
         */
        public void calculate(){
            boolean succeed =false;
            if (couponAmount>0){
                // 优惠券已足够支付时不使用游戏币
                if (useGameMoney &&totalPrice<=couponAmount){
                    useGameMoney = false;
                    fullyPaid = true;
                    succeed =true;
                    showToast("已足够支付");
                }
                // The coupon reduces at most the price, so payAmount never goes negative: a coupon
                // of 150 on a price of 100 leaves 0.
                int disCouponAmount = this.totalPrice >= couponAmount ? couponAmount : totalPrice;
                payAmount -= disCouponAmount;
            }
            // discountValue first holds the pre-discount amount and then becomes the difference.
            discountValue =payAmount;
            payAmount = discountAmount(this.useGameMoney,payAmount);
            //计算折扣前后的差值
            discountValue =discountValue-payAmount;
            afterDiscount =payAmount;
            // 先抵扣游戏币
            if (useGameMoney &&gameMoney>0) {
                // With nothing left, the source is switched off instead of deducting 0; succeed
                // keeps the covered toast to one per pass.
                if (payAmount>0){
                    gameMoneyDeducted = payAmount >= gameMoney ? gameMoney : payAmount;
                    payAmount -= gameMoneyDeducted;
                }else {
                    useGameMoney =false;
                    fullyPaid =true;
                    if (!succeed){
                        showToast("已足够支付");
                        succeed =true;
                    }
                }
            }else{
                // A flag switched off here stays off in later passes until onBalanceLoaded or
                // calculate(boolean, boolean, boolean) sets it again.
                useGameMoney =false;
            }
            if (usePlatform&&platformMoney>0){
                if (payAmount>0){
                    platformDeducted = payAmount >= platformMoney ? platformMoney : payAmount;
                    payAmount -= platformDeducted;
                }else {
                    usePlatform =false;
                    if (!succeed){
                        showToast("已足够支付");
                        succeed =true;
                    }
                }
            }else{
                usePlatform =false;
            }
            if (useBalance&&balance>0) {
                if (payAmount>0){
                    balanceDeducted = payAmount >= balance ? balance : payAmount;
                    payAmount -= balanceDeducted;
                }else {
                    useBalance =false;
                    if (!succeed){
                        showToast("已足够支付");
                        succeed =true;
                    }
                }
            }else{
                useBalance =false;
            }
        }
    }

    /**
     * DeductionDialog callback: stores the three choices, redraws, and returns the same shared
     * calculator holding the new results.
     */
    @Override
    public PaymentCalculator calculate(boolean usePlatformCoin,boolean useBalance,boolean useGameMoney) {
        calculator.usePlatform =usePlatformCoin;
        calculator.useBalance =useBalance;
        calculator.useGameMoney =useGameMoney;
        refreshPrice();
        return calculator;
    }
}
