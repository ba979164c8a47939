/*
 * Runs in-app payments: it places an order on the server through Retrofit, then starts the WeChat
 * app, a WeChat H5 page or the Alipay SDK, and finally polls the server until the order is
 * settled. The stages are chained through CallbackDispatcher, where each stage invokes an id that
 * a @CallbackMethod on this same singleton handles, because the constructor registers the
 * instance. successEvent, failEvent, eventTarget, tradeNo and wxPayModel are shared state set by
 * the pay methods and read by later stages, so a new pay call overwrites them for any payment
 * still in progress. The final outcome reaches the caller as successEvent or failEvent invoked on
 * eventTarget.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.drararia.custom_library.callback.CallbackMethod;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import live.eyo.app.ui.home.pay.WXH5PayActivity;
import live.eyo.app.ui.home.pay.model.AliPayModel;
import live.eyo.app.ui.home.pay.model.WxPayModel;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class PayController extends BaseApiClient {

    /**
     * Result codes that postWxPayResult maps to messages; CODE_H5_PAID is the one code from
     * wxh5Result that starts polling instead of reporting failure.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILED = -1;
    public static final int CODE_CANCEL = -2;
    public static final int CODE_NOT_INSTALLED = -3;
    public static final int CODE_H5_PAID = -5;

    /**
     * Limit on status requests in whileQuery. With a 2 second sleep after each request, giving up
     * takes at least about 40 seconds.
     */
    private static final int MAX_QUERY_COUNT = 20;

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PayController instance;


    private PayApi payApi;

    /**
     * Delivery targets for the final outcome. Every pay method replaces all three before placing
     * its order.
     */
    private String successEvent;
    private String failEvent;
    private Object eventTarget;

    private Context context;

    /**
     * Inputs for one payment. payType 1 selects WeChat and any other value selects Alipay. pay
     * sends type and txAmount, payGameOrder sends orderId and txAmount, and payVip sends orderId
     * as vipGoodsId together with type.
     */
    public static class PayParams {

        public Object target;
        public String description;
        public int type;
        public int payType;
        public int txAmount;
        public String title;
        public String orderId;
        public Activity activity;
        public String label;
        public String successEvent;
        public String failEvent;

    }

    private PayController(Context context) {
        super(context);
        this.context = context;
        payApi = RetrofitClient.getInstance().create(PayApi.class);
        CallbackDispatcher.getInstance().register(this);
    }

    /**
     * Only the context from the first call is stored. Later calls return the same object whatever
     * context they pass.
     */
    public static synchronized PayController getInstance(Context context) {
        if (instance == null) {
            synchronized (PayController.class) {
                if (instance == null) {
                    instance = new PayController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Example: with payType 1 and WeChat installed, placeOrder is posted, and a reply with
     * tradeType "wx" leads to startWxPay while "wxh5" leads to startWxH5Pay. Without WeChat
     * installed, wxPayError carries CODE_NOT_INSTALLED to onWxPayError, which reports failEvent,
     * and no order is placed.
     */
    public void pay(final PayParams params) {
        successEvent = params.successEvent;
        failEvent = params.failEvent;
        eventTarget = params.target;
        if (params.payType == 1) {
            if (!NetworkUtils.isWeChatInstalled(context)) {
                CallbackDispatcher.getInstance().invokeCallbacks("wxPayError", instance, true, CODE_NOT_INSTALLED, "没有安装微信");
                return;
            }

            execute(payApi.placeOrder(params.type, params.payType, params.txAmount), new BaseCallback<WxPayModel>() {
                @Override
                public void onSuccess(WxPayModel model) {
                    wxPayModel = model;
                    // The WeChat API client is created and registered here each time an order
                    // reply arrives, and startWxPay relies on it being set.
                    wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    // tradeNo is stored only for these two trade types. Any other value starts
                    // nothing and leaves tradeNo from an earlier payment.
                    if (wxPayModel.tradeType.equals("wx")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxPay", instance, true);
                    } else if (wxPayModel.tradeType.equals("wxh5")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxH5Pay", instance, true);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // The order never existed, so any query dialog is hidden and getOrderNoError
                    // forwards code and message to failEvent.
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        } else {
            // The activity travels with the model because PayTask is built from an Activity in
            // startAliPay.
            execute(payApi.placeAliOrder(params.type, params.payType, params.txAmount), new BaseCallback<AliPayModel>() {
                @Override
                public void onSuccess(AliPayModel model) {
                    tradeNo = model.tradeNo;
                    CallbackDispatcher.getInstance().invokeCallbacks("startAliPay", instance, false, params.activity, model);
                }

                @Override
                public void onError(int code, String message) {
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        }
    }


    /**
     * Same flow as pay, but the order is placed against an existing orderId on the game endpoints.
     */
    public void payGameOrder(final PayParams params) {
        successEvent = params.successEvent;
        failEvent = params.failEvent;
        eventTarget = params.target;
        if (params.payType == 1) {
            if (!NetworkUtils.isWeChatInstalled(context)) {
                CallbackDispatcher.getInstance().invokeCallbacks("wxPayError", instance, true, CODE_NOT_INSTALLED, "没有安装微信");
                return;
            }

            execute(payApi.placeGameOrder(params.orderId, params.payType, params.txAmount), new BaseCallback<WxPayModel>() {
                @Override
                public void onSuccess(WxPayModel model) {
                    wxPayModel = model;
                    wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    if (wxPayModel.tradeType.equals("wx")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxPay", instance, true);
                    } else if (wxPayModel.tradeType.equals("wxh5")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxH5Pay", instance, true);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        } else {
            execute(payApi.placeGameAliOrder(params.orderId, params.payType, params.txAmount), new BaseCallback<AliPayModel>() {
                @Override
                public void onSuccess(AliPayModel model) {
                    tradeNo = model.tradeNo;
                    CallbackDispatcher.getInstance().invokeCallbacks("startAliPay", instance, false, params.activity, model);
                }

                @Override
                public void onError(int code, String message) {
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        }
    }


    /**
     * Same flow as pay for a VIP purchase. orderId is posted as the goods id and type in place of
     * txAmount.
     */
    public void payVip(final PayParams params) {
        successEvent = params.successEvent;
        failEvent = params.failEvent;
        eventTarget = params.target;
        if (params.payType == 1) {
            if (!NetworkUtils.isWeChatInstalled(context)) {
                CallbackDispatcher.getInstance().invokeCallbacks("wxPayError", instance, true, CODE_NOT_INSTALLED, "没有安装微信");
                return;
            }

            execute(payApi.buyVipWx(params.orderId, params.payType, params.type), new BaseCallback<WxPayModel>() {
                @Override
                public void onSuccess(WxPayModel model) {
                    wxPayModel = model;
                    wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    if (wxPayModel.tradeType.equals("wx")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxPay", instance, true);
                    } else if (wxPayModel.tradeType.equals("wxh5")) {
                        tradeNo = wxPayModel.tradeNo;
                        CallbackDispatcher.getInstance().invokeCallbacks("startWxH5Pay", instance, true);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        } else {
            execute(payApi.buyVipAli(params.orderId, params.payType, params.type), new BaseCallback<AliPayModel>() {
                @Override
                public void onSuccess(AliPayModel model) {
                    tradeNo = model.tradeNo;
                    CallbackDispatcher.getInstance().invokeCallbacks("startAliPay", instance, false, params.activity, model);
                }

                @Override
                public void onError(int code, String message) {
                    showQueryDialog(false);
                    CallbackDispatcher.getInstance().invokeCallbacks("getOrderNoError", instance, true, code, message);
                }
            });
        }
    }

    /**
     * Forwards order-placement failures to the caller's failEvent unchanged.
     */
    @CallbackMethod(id = "getOrderNoError")
    private void onOrderError(int code, String message) {
        CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, code, message);
    }

    @CallbackMethod(id = "startAliPay")
    private void startAliPay(Object... args) {
        Activity activity = (Activity) args[0];
        AliPayModel model = (AliPayModel) args[1];

        PayTask pay = new PayTask(activity);
        if (!TextUtils.isEmpty(model.responseBody)) {
            Map<String, String> result = pay.payV2(model.responseBody, true);
            String resultStatus = result.get("resultStatus");
            int resultCode = Integer.parseInt(resultStatus);
            if (resultCode == 9000) {
                CallbackDispatcher.getInstance().invokeCallbacks("aliPaySuccess", instance, true, resultCode, "支付成功");
            } else {
                CallbackDispatcher.getInstance().invokeCallbacks("aliPayError", instance, true, resultCode, result.get("memo"));
            }
        } else {
            CallbackDispatcher.getInstance().invokeCallbacks("aliPayError", instance, true, 9009, "下单失败");
        }
    }

    /**
     * Both fields are set only by the WeChat order callbacks, so startWxPay and startWxH5Pay read
     * them after a WeChat order reply.
     */
    private IWXAPI wxApi;
    private WxPayModel wxPayModel;
    @CallbackMethod(id = "startWxPay")
    private void startWxPay(Object... args) {
        if (wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= 570425345) {
            PayReq req = new PayReq();
            req.appId = wxPayModel.appId;
            req.partnerId = wxPayModel.partnerid;
            req.prepayId = wxPayModel.prepayid;
            req.nonceStr = wxPayModel.nonceStr;
            req.timeStamp = wxPayModel.timeStamp;
            req.packageValue = wxPayModel.packageStr;
            req.sign = wxPayModel.sign;
            wxApi.sendReq(req);
        }
    }

    @CallbackMethod(id = "startWxH5Pay")
    private void startWxH5Pay(Object... args) {
        // The whole model is stored under "payUrl" in DataCache so WXH5PayActivity can read it.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from the non-Activity context held here.
        DataCache.getInstance().put("payUrl", wxPayModel);
        Intent intent = new Intent(context, WXH5PayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @CallbackMethod(id = "aliPaySuccess")
    private void onAliPaySuccess(Object... args) {
        showQueryDialog(true);
        CallbackDispatcher.getInstance().invokeCallbacks("whileQuery", instance, false);
    }

    @CallbackMethod(id = "aliPayError")
    private void onAliPayError(Object... args) {
        // Passes the args array through as-is, so failEvent receives either (resultCode, memo) or
        // (9009, message) from startAliPay.
        CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, args);
    }

    @CallbackMethod(id = "wxPaySuccess")
    private void onWxPaySuccess(Object... args) {
        // Same as Alipay success: server polling decides the outcome.
        showQueryDialog(true);
        CallbackDispatcher.getInstance().invokeCallbacks("whileQuery", instance, false);
    }

    @CallbackMethod(id = "wxPayError")
    private void onWxPayError(int code, String message) {
        CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, code, message);
    }

    @CallbackMethod(id = "wxh5Result")
    private void onWxH5Result(Object... args) {
        LogUtils.debug("PayController  支付反回" + args[0]);
        int code = (int) args[0];
        if (code == CODE_H5_PAID) {
            showQueryDialog(true);
            CallbackDispatcher.getInstance().invokeCallbacks("whileQuery", instance, false);
        } else {
            CallbackDispatcher.getInstance().invokeCallbacks("wxPayError", instance, true, code, "支付失败");
        }
        if (wxPayModel==null){
            Toast.makeText(context, "已被回收", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * queryFinished is set by a status reply to end the loop, and querying keeps one status
     * request in flight at a time. Both are volatile so writes made in the callbacks are visible
     * to the loop.
     */
    private volatile boolean queryFinished;
    private volatile boolean querying;
    private String tradeNo;

    // Polls the order status every two seconds until it is settled or the attempt limit is reached.
    @CallbackMethod(id = "whileQuery")
    private void whileQuery(Object... args) {
        // The counter is local, and both flags are reset so the finished state of a previous poll
        // does not stop this one.
        int queryCount = 0;
        queryFinished = false;
        querying = false;
        while (!queryFinished) {
            // Only one status request is in flight at a time. The flag is cleared when its reply
            // or failure arrives.
            if (querying)
                continue;
            // Requests 1 through 20 are sent. On the 21st pass the count exceeds MAX_QUERY_COUNT,
            // failEvent gets CODE_FAILED, and the loop ends.
            queryCount++;
            if (queryCount > MAX_QUERY_COUNT) {
                CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, CODE_FAILED, "交易失败");
                break;
            }
            querying = true;
            // Only a completed reply or an error clears querying, which allows the next request to
            // be counted and sent.
            execute(payApi.queryPayStatus(tradeNo), new BaseCallback<BaseModel>() {

                @Override
                public void onSuccess(BaseModel model) {
                    try {
                        // Status 2 reports successEvent with tradeNo, and status 1 keeps polling.
                        // Status 3 and any other value report failEvent with the status. A reply
                        // without "status" gives 0 from optInt, so it ends in the failure branch.
                        JSONObject json = new JSONObject(model.data);
                        int status = json.optInt("status");
                        if (status == 2) {
                            queryFinished = true;
                            CallbackDispatcher.getInstance().invokeCallbacks(successEvent, eventTarget, true, new Object[] {tradeNo});
                        } else if (status == 1) {
                            // do nothing
                        } else if (status == 3) {
                            queryFinished = true;
                            CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, new Object[] {status, "交易失败"});
                        } else {
                            queryFinished = true;
                            CallbackDispatcher.getInstance().invokeCallbacks(failEvent, eventTarget, true, new Object[] {status, "交易失败"});
                        }
                        querying = false;

                    } catch (JSONException e) {
                        // Unparseable data does not end polling; the attempt counts toward the
                        // limit.
                        e.printStackTrace();
                        querying = false;
                    }


                }

                @Override
                public void onError(int code, String message) {
                    // A failed request does not end polling; it just uses up one of the attempts.
                    querying = false;
                }
            });
            try {
                // Spaces status requests about 2 seconds apart.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A one-shot check that uses its own target and events and none of the stored payment state.
     * Any successful reply fires successEvent without arguments, whatever the body holds. An error
     * passes (code, message) to failEvent.
     */
    public void queryTxnStatus(final Object target, String tradeNo, final String successEvent, final String failEvent) {
        execute(payApi.checkTxnStatus(tradeNo), new BaseCallback<BaseModel>() {


            @Override
            public void onSuccess(BaseModel model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successEvent, target, true);

            }

            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(failEvent, target, true, new Object[] {code, message});
            }
        });
    }


    /**
     * Optional loading dialog; showQueryDialog does nothing while it is null.
     */
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * true retitles the dialog and shows it for polling; false hides it, as the order-failure
     * paths do.
     */
    private void showQueryDialog(boolean execute) {
        if (dialog!=null){
            if (execute) {
                ((TextView) dialog.findViewById(R.id.longto_loading_dialog_title)).setText("正在查询支付结果");
                dialog.show();
            }else{
                dialog.hide();
            }
        }
    }

    /**
     * Maps a WeChat result code to a message and routes it through the dispatcher. Example: -2
     * becomes the cancel message, goes to wxPayError, and onWxPayError sends (-2, message) to
     * failEvent. 0 goes to wxPaySuccess, which starts polling. -4 has no named constant but still
     * gets its own message.
     */
    public void postWxPayResult(int resultCode) {
        String message;
        switch (resultCode) {
            case CODE_NOT_INSTALLED:
                message = "未安装微信";
                break;
            case CODE_CANCEL:
                message = "取消支付";
                break;
            case CODE_FAILED:
                message = "支付失败";
                break;
            case CODE_SUCCESS:
                message = "支付成功";
                break;
            case -4:
                message = "请打开微信";
                break;
            default:
                message = "未知错误";
                break;
        }
        if (resultCode == CODE_SUCCESS) {
            CallbackDispatcher.getInstance().invokeCallbacks("wxPaySuccess", instance, true, resultCode, message);
        } else {
            CallbackDispatcher.getInstance().invokeCallbacks("wxPayError", instance, true, resultCode, message);
        }
    }
    /**
     * Form-encoded POST endpoints. placeOrder and placeAliOrder share one path and differ only in
     * the reply model they are parsed into. The same holds for the two payForOrder calls and the
     * two buyBalancePlatform calls.
     */
    public interface PayApi {

        @FormUrlEncoded
        @POST("/app/user/placeorder")
        Call<WxPayModel> placeOrder(@Field("type") int type, @Field("payType") int payType,
                                       @Field("txAmount") int amount);

        @FormUrlEncoded
        @POST("/app/user/paystatus")
        Call<BaseModel> queryPayStatus(@Field("tradeNo") String tradeNo);

        @FormUrlEncoded
        @POST("/app/gameFour/payForOrder")
        Call<WxPayModel> placeGameOrder(@Field("orderId") String orderId, @Field("payType") int payType,
                                           @Field("txAmount") int amount);

        @FormUrlEncoded
        @POST("/app/user/placeorder")
        Call<AliPayModel> placeAliOrder(@Field("type") int type, @Field("payType") int payType,
                                           @Field("txAmount") int amount);

        @FormUrlEncoded
        @POST("/app/gameFour/checkTxnStatus")
        Call<BaseModel> checkTxnStatus(@Field("tradeNo") String tradeNo);

        @FormUrlEncoded
        @POST("/app/gameFour/payForOrder")
        Call<AliPayModel> placeGameAliOrder(@Field("orderId") String orderId, @Field("payType") int payType,
                                               @Field("txAmount") int amount);

        @FormUrlEncoded
        @POST("/app/welfareEyo/buyBalancePlatform")
        Call<WxPayModel> buyVipWx(@Field("vipGoodsId") String goodsId, @Field("payType") int payType,
                                     @Field("type") int type);

        @FormUrlEncoded
        @POST("/app/welfareEyo/buyBalancePlatform")
        Call<AliPayModel> buyVipAli(@Field("vipGoodsId") String goodsId, @Field("payType") int payType,
                                       @Field("type") int type);
    }

}
