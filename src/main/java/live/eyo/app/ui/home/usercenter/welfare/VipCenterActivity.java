/*
 * Web page for VIP rights whose script calls Java through JsBridge. This activity is the handler
 * for the default path, and each request id maps to a CallbackMethod here. Fetch and claim
 * requests go to UserApiClient, whose success or error events answer the page through the Response
 * passed along. A purchase request caches a GoodsItem and opens BuyGoodsActivity, and the Response
 * is kept until that screen broadcasts buyResult. A purchase result or a successful claim sets
 * isPay, so leaving with back then sends updateBalance.
 */
package live.eyo.app.ui.home.usercenter.welfare;

import android.content.Intent;
import android.os.Bundle;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.game.R;
import live.eyo.app.ui.home.h5.BaseWebViewActivity;
import live.eyo.app.webviewroute.Request;
import live.eyo.app.webviewroute.Response;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.UserApiClient;
import live.game.JsBridge;

@ContentView(R.layout.activity_vip_center)
public class VipCenterActivity extends BaseWebViewActivity {

    /**
     * Response of the pending buyGoods call, answered by onBuyResult; a newer buyGoods call
     * replaces it.
     */
    private Response response;
    /**
     * Set after any purchase result or successful claim, and checked on back press.
     */
    private boolean isPay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onDestroy removes both registrations.
        CallbackDispatcher.getInstance().register(this);
        JsBridge.getInstance().putHandler(JsBridge.DEFAULT_PATH, this);

        loadPage();
    }

    /**********************************************  H5 调用 ***************************************************************/
    // 获取vip权益列表
    @CallbackMethod(id = "getVipWarfare")
    private void requestVipWarfare(Request request, Response response) {

        // The Response object is passed through the API client and comes back in the success or
        // error event, so each reply goes to the call that asked for it.
        UserApiClient.getInstance(this).fetchVipRights(this, response, "getVipWarfareSuccess", "getVipWarfareError");
    }

    @CallbackMethod(id = "getVipWarfareSuccess")
    private void onVipWarfareSuccess(Response response, String json) {

        setLoading(false);
        // code 0 marks success, and the JSON string is returned unchanged as data.
        response.putResult("code", 0);
        response.putResult("msg", "获取成功");
        response.putResult("data", json);
        response.returnResponse();
    }

    @CallbackMethod(id = "getVipWarfareError")
    private void onVipWarfareError(Response response, int code, String msg) {

        setLoading(false);
        showToast(msg);
        response.putResult("code", code);
        response.putResult("msg", msg);
        response.returnResponse();
    }

    // 请求购买vip
    @CallbackMethod(id = "buyGoods")
    private void buyGoods(Request request, Response response) {

        BuyGoodsActivity.GoodsItem goodsItem = new BuyGoodsActivity.GoodsItem();
        goodsItem.title = request.getParam("title");
        goodsItem.name = request.getParam("name");
        goodsItem.iconUrl = request.getParam("iconUrl");
        // A non-numeric type, originalPrice or price makes Integer.parseInt throw
        // NumberFormatException before anything is cached or started.
        goodsItem.type = Integer.parseInt(request.getParam("type"));
        goodsItem.originalPrice = Integer.parseInt(request.getParam("originalPrice"));
        goodsItem.price = Integer.parseInt(request.getParam("price"));
        goodsItem.vipGoodsId = request.getParam("vipGoodsId");
        goodsItem.discount = request.getParam("discount");

        // The item goes into DataCache under the key BuyGoodsActivity reads in onCreate, so it
        // must be put there before that activity starts.
        DataCache.getInstance().put(BuyGoodsActivity.buyItemKey, goodsItem);
        startActivity(new Intent(this, BuyGoodsActivity.class));

        // The Response is kept rather than answered, because the result arrives later as the
        // buyResult event.
        this.response = response;
    }

    @CallbackMethod(id = "buyResult")
    public void onBuyResult(int code, String msg) {

        response.putResult("code", code);
        response.putResult("msg", msg);
        response.returnResponse();

        // isPay is also set when code is nonzero, since BuyGoodsActivity sends buyResult on
        // payment failure too.
        isPay = true;
    }

    // 请求领取vip权益
    @CallbackMethod(id = "receiveVipWarfare")
    private void receiveVipWarfare(Request request, Response response) {

        // vipLevel must be numeric, or parseInt throws before the progress dialog is shown.
        int vipLevel = Integer.parseInt(request.getParam("vipLevel"));
        showProgressDialog("正在领取");
        UserApiClient.getInstance(this).receiveVipRights(this, response, vipLevel, "receiveSuccess", "receiveError");
    }

    @CallbackMethod(id = "receiveSuccess")
    private void onReceiveSuccess(Response response, String data) {

        dismissProgressDialog();
        response.putResult("code", 0);
        response.putResult("msg", "领取成功");
        response.putResult("data", data);
        response.returnResponse();

        isPay = true;
    }

    @CallbackMethod(id = "receiveError")
    private void onReceiveError(Response response, int errorCode, String msg) {

        dismissProgressDialog();
        showToast(msg);
        response.putResult("code", errorCode);
        response.putResult("msg", msg);
        response.returnResponse();
    }

    /**********************************************  Java 调用 ***************************************************************/
    @Override
    public void onBackPressed() {

        // updateBalance is broadcast only when this page has seen a purchase result or a claim.
        if (isPay) {

            CallbackDispatcher.getInstance().invokeCallbacksWithArgs("updateBalance", true);
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
        JsBridge.getInstance().removeHandler(JsBridge.DEFAULT_PATH);
    }

    @Override
    public String getPageName() {
        return "VIP福利页面";
    }
}
