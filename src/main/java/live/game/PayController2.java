/*
 * Places payment orders with a backend through signed POST requests and then drives each payment
 * through a balance, Alipay or wx flow, reporting the outcome to the caller through CallbackBus.
 * The singleton registers itself on the bus under TAG, and each step is chained by sending ids
 * such as "startAlipay", "startWxpay" or "whileQuery" to its own @CallbackMethad handlers.
 * placeOrder and buyBalancePlatform first call resetState, then store the caller's success id,
 * error id and target in fields that every later handler reads, so only one order is routed at a
 * time. Final success is decided by polling the pay-status endpoint with the stored tradeNo, while
 * the wx app path binds a pay service that reports back through sendResultCode.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.WebviewActivity;
import cn.zalvatra.gamesdk.callback.CallbackMethad;
import live.eyo.app.ui.home.pay.model.AliPayModel;
import cn.zalvatra.gamesdk.home.model.CouponModel;
import cn.zalvatra.gamesdk.home.model.CouponParser;
import cn.zalvatra.gamesdk.home.model.GameInfo;
import cn.zalvatra.gamesdk.home.model.ParseStatu;
import cn.zalvatra.gamesdk.home.model.UserBalance;
import cn.zalvatra.gamesdk.home.model.UserInfo;
import live.eyo.app.ui.home.pay.model.WxPayModel;

import com.alipay.sdk.app.PayTask;

import live.game.HttpRequest.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements PayMessageSender so that a bound pay service can hand back its messenger and result
 * codes through onBound and sendResultCode.
 */
public class PayController2 implements PayMessageSender {
    /**
     * Result codes that sendResultCode maps to messages; it also handles -4 as a literal, which
     * has no constant here.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILED = -1;
    public static final int CODE_CANCELLED = -2;
    public static final int CODE_NOT_INSTALLED = -3;

    /**
     * The only code that onWxh5Result treats as a return from the web page that should start
     * polling; any other code is reported through wxpayError.
     */
    public static final int CODE_H5_RETURN = -5;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PayController2 instance;

    /**
     * Set from the order response when payType is 1. onBound sends it to the bound service and
     * onStartWxh5pay puts it into the cache, so it must survive until those handlers run;
     * resetState clears it.
     */
    private WxPayModel wxPayModel;

    /**
     * Trade number taken from the order response; each status poll in onWhileQuery posts it, so it
     * is null between resetState and a successful order response.
     */
    private String tradeNo;

    /**
     * Input to placeOrder. Most fields are posted unchanged; subAccount is read only when type is
     * 2 and must be non-null then, while activity is used only by the Alipay path.
     */
    public static class OrderParams {
        public int type;
        public UserInfo.SubAccount subAccount;
        /**
         * 虚拟商品id
         */
        public String itemCode = "";
        /**
         * 商品名称
         */
        public String itemName = "";

        /**
         * 商户透穿参数
         */
        public String extrasParams = "";

        /**
         * These string ids default to "", and signParams skips empty values, so an unset id is
         * posted but left out of the signature.
         */
        public String gameOrderId = "";

        public String couponId = "";

        public String id = "";

        /**
         * 支付方式0:余额,1:微信,2:支付宝
         */
        public int payType;

        /**
         * Posted with the order; the empty default is also left out of the signature.
         */
        public String payPwd = "";

        /**
         * 本次实际支付金额
         */
        public int amountPay;

        /**
         * The money fields are ints, so a zero is still signed: signParams only drops null and the
         * String "", so mMoney=0 appears as "mMoney=0" in the signed text.
         */
        public int txAmount;

        public int mMoney;

        public int pMoney;

        public int yMoney;

        public int vMoney;

        public int pGameMoney;
        /**
         * Passed through the bus to onStartAlipay, where the Alipay PayTask is built on it.
         */
        public Activity activity;


        /**
         * placeOrder copies callback into callbackTarget and the two ids into successCallback and
         * errorCallback, which receive the final result.
         */
        public String callback;
        public String successCallbackId;
        public String errorCallbackId;
    }


    /**
     * Holds the application context once getInstance has run; it is used for install checks,
     * service binding and starting activities.
     */
    private Context context;

    /**
     * Created in onBound from the bound service's messenger and cleared by resetState.
     */
    private PayResultSender service;

    /**
     * Name under which this object is registered on CallbackBus; every internal step is sent to
     * this target.
     */
    public static final String TAG = "PayController";

    /**
     * Routing for the current order only. Because the controller is a singleton, starting a new
     * order replaces these values, and any result still arriving afterwards goes to the new
     * caller.
     */
    private String successCallback;
    private String errorCallback;
    private String callbackTarget;

    private PayController2(Context context) {
        this.context = context;
        CallbackBus.getInstance().register(TAG, this);
    }

    /**
     * The first call builds the instance from the caller's application context; each later call
     * swaps in the latest caller's application context instead of keeping the first.
     */
    public static synchronized PayController2 getInstance(Context context) {
        if (instance == null) {
            synchronized (PayController2.class) {
                if (instance == null) {
                    instance = new PayController2(context.getApplicationContext());
                }
            }
        } else {
            instance.setContext(context.getApplicationContext());
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Fetches the user's balance. serverId and serverName are posted only when non-empty, txPrice
     * always. On success the UserBalance is merged into the cached UserInfo and saved back before
     * the success id is called, so code run by that callback already sees the new balance.
     */
    public void queryBalance(String callback, String serverId, String serverName, int txPrice, final String successCallbackId, final String errorCallbackId) {
        String url = "https://api.paysdk.example/sdk/user/balance";
        ApiConfig.getInstance().setUrl(url);
        final String finalCallback = callback;
        RequestBuilder builder = new RequestBuilder().
                post().
                url(url).tag(url);
        if (!TextUtils.isEmpty(serverId)) {
            builder.addParam("serverId", "" + serverId);
        }
        if (!TextUtils.isEmpty(serverName)) {
            builder.addParam("serverName", "" + serverName);
        }
        builder.addParam("txPrice", txPrice)
                .build().
                execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        CallbackBus.getInstance().invokeCallbackTo(errorCallbackId, finalCallback, true, errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(int resultCode, ApiResponse apiResponse) {
                        UserBalance userBalance = (UserBalance) apiResponse.parsedData;
                        UserInfo userInfo = UserManager.getInstance(context).getUserInfo();

                        userInfo.setMoney(userBalance);
                        UserManager.getInstance(context).setUserInfo(userInfo);
                        CallbackBus.getInstance().invokeCallbackTo(successCallbackId, finalCallback, true, userBalance);
                    }
                }, UserBalance.class);
    }

    // 按键名顺序拼接非空参数（不含 paysign 和 appKey），末尾追加 appKey 后生成签名
    public static String signParams(SortedMap<String, Object> params, String appKey) {
        // Walks the map in key order. For example {type=1, itemName="", amountPay=600, appKey=k}
        // gives "amountPay=600&type=1&appKey=k", which is hashed and upper-cased; the empty
        // itemName and the appKey entry itself are skipped inside the loop.
        StringBuffer sb = new StringBuffer();
        Set es = params.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String k = (String) entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v) && !"paysign".equals(k) && !"appKey".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        sb.append("appKey=" + appKey);
        return HashUtils.hash(sb.toString()).toUpperCase();
    }

    /**
     * Sends the order and then starts the payment flow chosen by payType: 0 is balance, 1 is wx
     * and 2 is Alipay.
     */
    public void placeOrder(final OrderParams orderParams) {
        // Clears the previous order's routing, model and trade number, and unbinds any pay service
        // still bound from an earlier wx payment.
        resetState();
        if (payHelper != null) {
            payHelper.unbind(context);
        }
        // The routing must be stored before the install check below, because the wxpayError
        // handler forwards the -4 error to these fields.
        successCallback = orderParams.successCallbackId;
        errorCallback = orderParams.errorCallbackId;
        callbackTarget = orderParams.callback;

        String url = "https://api.paysdk.example/sdk/user3rd/placeorder";
        ApiConfig.getInstance().setUrl(url);
        if (orderParams.payType == 1) {
            if (!NetworkUtils.isWeChatInstalled(context)) {
                CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, -4, "没有安装微信");
                return;
            }
        }

        RequestBuilder builder = new RequestBuilder().
                post().
                url(url).tag(url);
        builder.addParam("type", orderParams.type);

        // For type 2 the role fields are added; the "" + concatenation turns a null field into the
        // text "null".
        if (orderParams.type == 2) {
            builder.addParam("zoneName", "" + orderParams.subAccount.zoneName);
            builder.addParam("zoneId", "" + orderParams.subAccount.zoneId);
            builder.addParam("roleId", "" + orderParams.subAccount.roleId);
            builder.addParam("roleName", "" + orderParams.subAccount.roleName);
            builder.addParam("roleLevel", "" + orderParams.subAccount.roleLevel);
        }

        builder.addParam("itemName", orderParams.itemName);

        builder.addParam("itemCode", orderParams.itemCode);


        builder.addParam("gameOrderId", orderParams.gameOrderId);


        builder.addParam("couponId", orderParams.couponId);


        builder.addParam("yMoney", orderParams.yMoney);
        builder.addParam("pGameMoney", orderParams.pGameMoney);
        builder.addParam("id", orderParams.id);
        builder.addParam("payType", orderParams.payType);
        builder.addParam("txAmount", orderParams.txAmount);
        builder.addParam("mMoney", orderParams.mMoney);
        builder.addParam("vMoney", orderParams.vMoney);
        builder.addParam("pMoney", orderParams.pMoney);
        builder.addParam("amountPay", orderParams.amountPay);
        builder.addParam("payPwd", orderParams.payPwd);

        // The cache must already hold "token" and "gameInfo", because model.appKey is read without
        // a null check.
        String token = (String) PublicCacheManager.getInstanceIfCreated().get("token");
        GameInfo model = (GameInfo) PublicCacheManager.getInstanceIfCreated().get("gameInfo");
        builder.addParam("token", token);
        builder.addParam("appKey", model.appKey);
        // The signature covers a sorted copy of every parameter added so far, including token.
        // paysign is added only afterwards, so it is not part of its own input.
        builder.addParam("paysign", signParams(new TreeMap<String, Object>(builder.getParams()), model.appKey));

        // Added after signing, so extrasParams is sent but not covered by paysign.
        if (!TextUtils.isEmpty(orderParams.extrasParams)) {
            builder.addParam("extrasParams", orderParams.extrasParams);
        }

        builder.build().
                execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        CallbackBus.getInstance().invokeCallbackTo("getOrderNoError", TAG, true, errorMsg);
                    }

                    @Override
                    public void onSuccess(int resultCode, ApiResponse apiResponse) {
                        // Hides the query dialog once the order is accepted; the handlers show it
                        // again when polling starts.
                        showQueryDialog(false);
                        if (orderParams.payType == 2) {
                            AliPayModel model = (AliPayModel) apiResponse.parsedData;
                            tradeNo = model.tradeNo;
                            // The Alipay step is dispatched through the bus with the activity and
                            // the parsed model, and queryPayStatus then runs straight after the
                            // dispatch.
                            CallbackBus.getInstance().invokeCallbackTo("startAlipay", TAG, false, orderParams.activity, model);

                            queryPayStatus();
                        } else if (orderParams.payType == 1) {
                            wxPayModel = (WxPayModel) apiResponse.parsedData;
                            // tradeType "wx" goes to the bound cashier service and "wxh5" to the
                            // web view; any other value starts no payment but still reaches
                            // queryPayStatus.
                            if (wxPayModel.tradeType.equals("wx")) {
                                tradeNo = wxPayModel.tradeNo;
                                CallbackBus.getInstance().invokeCallbackTarget("startWxpay", TAG, true);
                            } else if (wxPayModel.tradeType.equals("wxh5")) {
                                tradeNo = wxPayModel.tradeNo;
                                CallbackBus.getInstance().invokeCallbackTarget("startWxh5pay", TAG, true);
                            }

                            queryPayStatus();
                        } else if (orderParams.payType == 0) {
                            // A balance payment needs no third-party step, so success is reported
                            // straight from the order response with no status polling.
                            CallbackBus.getInstance().invokeCallbackTarget(successCallback, callbackTarget, true);
                        }
                    }
                }, orderParams.payType == 1 ? WxPayModel.class : AliPayModel.class);
    }

    /**
     * Buys a platform goods item with the same flow as placeOrder, but it signs only type,
     * payType, vipGoodsId, token and appKey, and it has no extrasParams.
     */
    public void buyBalancePlatform(final Activity activity, String vipGoodsId,
                                   final int type, final int payType,
                                   String callback, final String successCallback, final String errorCallback) {
        resetState();
        if (payHelper != null) {
            payHelper.unbind(context);
        }
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.callbackTarget = callback;

        String url = "https://api.paysdk.example/sdk/user3rd/buyBalancePlatform";
        ApiConfig.getInstance().setUrl(url);

        if (payType == 1) {
            if (!NetworkUtils.isWeChatInstalled(context)) {
                CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, -4, "没有安装微信");
                return;
            }
        }

        RequestBuilder builder = new RequestBuilder().
                post().
                url(url).tag(url).
                addParam("type", type).
                addParam("payType", payType).
                addParam("vipGoodsId", vipGoodsId);


        String token = (String) PublicCacheManager.getInstanceIfCreated().get("token");
        GameInfo model = (GameInfo) PublicCacheManager.getInstanceIfCreated().get("gameInfo");
        builder.addParam("token", token);
        builder.addParam("appKey", model.appKey);
        builder.addParam("paysign", signParams(new TreeMap<String, Object>(builder.getParams()), model.appKey));

        builder.build().
                execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        CallbackBus.getInstance().invokeCallbackTo("getOrderNoError", TAG, true, errorMsg);
                    }

                    @Override
                    public void onSuccess(int resultCode, ApiResponse apiResponse) {
                        showQueryDialog(false);
                        if (payType == 2) {
                            AliPayModel model = (AliPayModel) apiResponse.parsedData;
                            tradeNo = model.tradeNo;
                            CallbackBus.getInstance().invokeCallbackTo("startAlipay", TAG, false, activity, model);

                            queryPayStatus();
                        } else if (payType == 1) {
                            wxPayModel = (WxPayModel) apiResponse.parsedData;
                            if (wxPayModel.tradeType.equals("wx")) {
                                tradeNo = wxPayModel.tradeNo;
                                CallbackBus.getInstance().invokeCallbackTarget("startWxpay", TAG, true);

                            } else if (wxPayModel.tradeType.equals("wxh5")) {
                                tradeNo = wxPayModel.tradeNo;
                                CallbackBus.getInstance().invokeCallbackTarget("startWxh5pay", TAG, true);

                            }

                            queryPayStatus();
                        } else if (payType == 0) {
                            CallbackBus.getInstance().invokeCallbackTarget(successCallback, callbackTarget, true);
                        }
                    }
                }, payType == 1 ? WxPayModel.class : AliPayModel.class);
    }

    /**
     * 查询可用代金券列表
     *
     * @param pageSize       每页个数
     * @param pageNumber     第几页
     * @param couponUsedType 优惠券使用方式
     */
    public void queryCoupons(String callback, final int couponUsedType, final int orderMoney, int pageSize, int pageNumber, final String successCallbackId, final String errorCallbackId) {
        String url = "https://api.paysdk.example/sdk/user3rd/couponlist";
        final String finalCallback = callback;
        new RequestBuilder().
                addParam("pageSize", pageSize).
                addParam("couponUsedType", couponUsedType).
                addParam("pageNumber", pageNumber).
                post().
                url(url).
                tag(url).build().
                execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        CallbackBus.getInstance().invokeCallbackTo(errorCallbackId, finalCallback, true, errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(int resultCode, ApiResponse apiResponse) {
                        CouponParser couponParser = (CouponParser) apiResponse.parsedData;
                        List<CouponModel> couponList = new ArrayList<CouponModel>();
                        if (couponParser.couponList != null && couponParser.couponList.size() > 0) {

                            // 筛选出满足要求的券
                            if (orderMoney == 0) {
                                couponList = couponParser.couponList;
                            } else {
                                for (CouponModel couponModel : couponParser.couponList) {
                                    if (couponModel.limitMoney <= orderMoney || couponModel.limitMoney == 0) {
                                        couponList.add(couponModel);
                                    }
                                }
                            }
                        }

                        // Each kept coupon shows its reduceMoney as couponPrice; a null or empty
                        // list from the server becomes an empty list before it is returned.
                        for(CouponModel couponModel : couponList){
                            couponModel.couponPrice = couponModel.reduceMoney;
                        }

                        couponParser.couponList = couponList;

                        CallbackBus.getInstance().invokeCallbackTo(successCallbackId, finalCallback, true, couponParser);
                    }
                }, CouponParser.class);
    }

    /**
     * Reports an order-request failure to the current caller with code 9009 and the server
     * message.
     */
    @CallbackMethad(id = "getOrderNoError")
    private void onGetOrderNoError(Object... args) {
        CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, 9009, args[0]);
    }

    /**
     * Runs the Alipay payment. payV2 waits for the Alipay result and returns it as a map;
     * resultStatus 9000 goes to alipaySuccess and starts polling, and any other status goes to
     * alipayError with the memo text.
     */
    @CallbackMethad(id = "startAlipay")
    private void onStartAlipay(Object... args) {
        Activity activity = (Activity) args[0];
        AliPayModel model = (AliPayModel) args[1];
        PayTask alipay = new PayTask(activity);
        // An order response without a body cannot be paid, so it is reported as code 9009 before
        // payV2 is ever called.
        if (TextUtils.isEmpty(model.responseBody)) {
            CallbackBus.getInstance().invokeCallbackTo("alipayError", TAG, true, 9009, "下单失败");
            return;
        }
        Map<String, String> payInfo = alipay.payV2(model.responseBody, true);

        int resultStatus = Integer.parseInt(payInfo.get("resultStatus"));
        if (resultStatus == 9000) {
            CallbackBus.getInstance().invokeCallbackTo("alipaySuccess", TAG, true, resultStatus, "支付成功");
        } else {
            CallbackBus.getInstance().invokeCallbackTo("alipayError", TAG, true, resultStatus, payInfo.get("memo"));
        }
    }

    /**
     * Created on the first wx payment with this controller as the receiver, then reused; it is
     * unbound at the start of each order, in sendResultCode, and in onBound when there is no trade
     * number.
     */
    private PayServiceConnector payHelper;

    /**
     * If the cashier app is installed, binds to it and the flow continues in onBound; otherwise it
     * starts copying the bundled apk and reports -4 to the caller.
     */
    @CallbackMethad(id = "startWxpay")
    private void onStartWxpay(Object... args) {
        if (NetworkUtils.isPayAppInstalled(context)) {
            if (payHelper == null) {
                payHelper = PayServiceMarshaller.createServiceConnector(this);
            }
            payHelper.bind(context);
        } else {
            CallbackBus.getInstance().invokeCallbackTarget("copyApk", TAG, true);
            CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, -4, "没有安装收银台");
        }
    }

    /**
     * Puts the wx model into the cache under "payUrl" and opens WebviewActivity.
     * FLAG_ACTIVITY_NEW_TASK is required because context is the application context, not an
     * Activity.
     */
    @CallbackMethad(id = "startWxh5pay")
    private void onStartWxh5pay(Object... args) {
        PublicCacheManager.getInstanceIfCreated().put("payUrl", wxPayModel);
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Goes on to the install step only when copyApk returns true.
     */
    @CallbackMethad(id = "copyApk")
    private void onCopyApk(Object... args) {
        if (NetworkUtils.copyApk(context)) {
            CallbackBus.getInstance().invokeCallbackTarget("startInstall", TAG, true);
        }
    }

    /**
     * Installs the file eyopay.apk from the external cache directory.
     */
    @CallbackMethad(id = "startInstall")
    private void onStartInstall(Object... args) {
        File file = new File(context.getExternalCacheDir(), "eyopay.apk");
        NetworkUtils.installApk(context, file.getAbsolutePath());
    }

    /**
     * A client-side success only starts polling; the caller hears success once the server reports
     * status 2.
     */
    @CallbackMethad(id = "alipaySuccess")
    private void onAlipaySuccess(Object... args) {
        showQueryDialog(true);
        CallbackBus.getInstance().invokeCallbackTarget("whileQuery", TAG, false);
    }

    /**
     * Forwards the handler's arguments unchanged as the error payload.
     */
    @CallbackMethad(id = "alipayError")
    private void onAlipayError(Object... args) {
        CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, args);
    }

    /**
     * args[0] must be an Integer, because it is unboxed to an int. The toast at the end is shown
     * whenever wxPayModel has been cleared by the time the result arrives.
     */
    @CallbackMethad(id = "wxh5Result")
    private void onWxh5Result(Object... args) {
        LogUtils.error("PayController  支付反回" + args[0]);
        int resultCode = (int) args[0];
        if (resultCode == CODE_H5_RETURN) {
            showQueryDialog(true);
            // 这里跳回来了 可查询消息
            CallbackBus.getInstance().invokeCallbackTarget("whileQuery", TAG, false);
        } else {
            CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, resultCode, "支付失败");
        }

        if (wxPayModel == null) {
            Toast.makeText(context, "已被回收？？？？", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * As with Alipay, the caller hears success only after polling confirms it.
     */
    @CallbackMethad(id = "wxpaySuccess")
    private void onWxpaySuccess(Object... args) {
        showQueryDialog(true);
        // 这里跳回来了 直接是 支付成功 还是要去查寻订单状态
        CallbackBus.getInstance().invokeCallbackTarget("whileQuery", TAG, false);
    }

    @CallbackMethad(id = "wxpayError")
    private void onWxpayError(Object... args) {
        CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, args);
    }

    /**
     * Caps the polls per run: 20 requests about one second apart; the 21st count ends the run with
     * error -1.
     */
    private int queryCount = 0;
    private final int maxQueryCount = 20;

    private void queryPayStatus() {
        String url = "https://api.paysdk.example/sdk/user/paystatus";
        ApiConfig.getInstance().setUrl(url);
        new RequestBuilder().
                post().
                url(url).tag(url).
                addParam("tradeNo", tradeNo).build().
                execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {

                    }

                    @Override
                    public void onSuccess(int resultCode, ApiResponse apiResponse) {

                    }
                });
    }

    /**
     * Volatile because the response callbacks write these flags while the loop in onWhileQuery
     * reads them.
     */
    volatile boolean queryDone = false;
    volatile boolean querying = false;

    // 每秒查询一次支付状态，直到得到结果或超过最大次数
    @CallbackMethad(id = "whileQuery")
    private void onWhileQuery(Object... args) {
        // Each polling run starts from zero and from a clear state.
        queryDone = false;
        querying = false;
        queryCount = 0;
        while (!queryDone) {
            // While a request is outstanding the loop neither counts nor sleeps, so one slow
            // response does not use up the 20 attempts.
            if (querying)
                continue;
            // The count rises once per request sent. After 20 requests with no final status, the
            // next pass makes it 21 and ends the run with -1.
            queryCount++;
            if (queryCount > maxQueryCount) {
                CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, -1, "交易失败");
                return;
            }
            querying = true;
            String url = "https://api.paysdk.example/sdk/user/paystatus";
            ApiConfig.getInstance().setUrl(url);
            new RequestBuilder().
                    post().
                    url(url).tag(url).
                    addParam("tradeNo", tradeNo).build().
                    execute(new ResponseCallback() {
                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            // A failed request only clears querying, so the next pass sends a new
                            // request.
                            querying = false;
                        }

                        @Override
                        public void onSuccess(int resultCode, ApiResponse apiResponse) {
                            ParseStatu parseStatu = (ParseStatu) apiResponse.parsedData;
                            // Status 2 is success, 1 means pending and polling goes on, and any
                            // other status, 3 included, ends polling as a failure with the status
                            // as its code.
                            if (parseStatu.status == 2) {
                                queryDone = true;
                                CallbackBus.getInstance().invokeCallbackTarget(successCallback, callbackTarget, true);
                            } else if (parseStatu.status == 1) {
                            } else {
                                if (parseStatu.status == 3) {
                                    queryDone = true;
                                    CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, parseStatu.status, "交易失败");
                                } else {
                                    queryDone = true;
                                    CallbackBus.getInstance().invokeCallbackTo(errorCallback, callbackTarget, true, parseStatu.status, "交易失败");
                                }
                            }
                            querying = false;
                        }
                    }, ParseStatu.class);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Set by setDialog; while it is null, showQueryDialog does nothing.
     */
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    private void showQueryDialog(boolean show) {
        if (dialog != null) {
            if (show) {
                // The dialog must contain a view whose resource name is "tipTextView", looked up
                // by name through ResourceUtils.
                TextView tipTextView = (TextView) dialog.findViewById(
                        ResourceUtils.getIdResId(context, "tipTextView"));
                tipTextView.setText("查询支付结果");
                dialog.show();
            } else {
                dialog.hide();
            }
        }
    }


    @Override
    public void setMessenger(Messenger messenger) {

    }

    /**
     * Called by the bound service with its result. It unbinds, maps the code to a message and
     * routes it: 0 goes to wxpaySuccess and starts polling, while -2 goes to wxpayError, so the
     * caller's errorCallback gets (-2, the cancel message).
     */
    @Override
    public void sendResultCode(int resultCode) {

        payHelper.unbind(context);
        String msg = "";
        switch (resultCode) {
            case CODE_FAILED:
                msg = "支付失败";
                break;
            case CODE_CANCELLED:
                msg = "取消支付";
                break;
            case CODE_NOT_INSTALLED:
                msg = "未安装微信或未打开";
                break;
            case CODE_SUCCESS:
                msg = "支付成功";
                break;
            case -4:
                msg = "请打开微信";
                break;
            default:
                msg = "未知错误";

        }

        if (resultCode == CODE_SUCCESS)
            CallbackBus.getInstance().invokeCallbackTo("wxpaySuccess", TAG, true, resultCode, msg);
        else
            CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, resultCode, msg);
    }

    /**
     * Hands the bound service a return messenger before the pay model, so it holds this
     * controller's messenger by the time the order arrives. A model with no trade number is not
     * sent; the service is unbound and the order is reported as -1.
     */
    @Override
    public void onBound(Messenger messenger) {
        service = PayMessageFactory.createResultSender(messenger);
        service.sendMessenger(payHelper.getMessenger());

        if (TextUtils.isEmpty(wxPayModel.tradeNo)) {
            payHelper.unbind(context);
            CallbackBus.getInstance().invokeCallbackTo("wxpayError", TAG, true, -1, "下单失败");
            return;
        }
        service.sendPayModel(wxPayModel);
    }

    /**
     * Clears only per-order state; payHelper, the dialog and the polling flags are kept across
     * orders.
     */
    private void resetState() {
        service = null;
        successCallback = null;
        errorCallback = null;
        callbackTarget = null;
        wxPayModel = null;
        tradeNo = null;
    }
}
