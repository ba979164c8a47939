/*
 * Wraps the two gift requests, listing the gifts for a sub account and claiming one gift, and
 * sends each result back through CallbackBus to a target and callback named by the caller. Only
 * one instance exists, and it keeps the application context. Each request first records its URL
 * with ApiConfig, then builds a POST that uses the same URL as its tag, and enqueues it with a
 * model class. On success the handler forwards response.parsedData unchanged.
 */
package live.game;

import android.content.Context;

import live.eyo.app.ui.home.game.model.GiftCode;
import cn.zalvatra.gamesdk.home.model.GiftModel;

public class GiftManager {

    private Context context;

    private static GiftManager instance;

    /**
     * The only caller, getInstance, passes getApplicationContext(), so the singleton never keeps
     * an Activity alive.
     */
    private GiftManager(Context applicationContext) {
        this.context = applicationContext;

    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context argument and
     * return the same object.
     */
    public static synchronized GiftManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PayController.class) {
                if (instance == null) {
                    instance = new GiftManager(context.getApplicationContext());

                }
            }
        }
        return instance;
    }

    /**
     * 获取礼包信息
     */
    public void fetchGifts(final String callbackTarget, String sonId, final String successCallback, final String failCallback) {

        // The URL is recorded in ApiConfig before the request is built, and the same URL also
        // serves as the request tag.
        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/game/gifts");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/game/gifts").tag("https://api.gamesdk.example/sdk/game/gifts");
        requestBuilder.param("sonid", sonId);


        // GiftModel.class is handed to enqueue together with the callback. Both branches report to
        // callbackTarget.
        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // The failure callback gets the code and message, like receiveGift.
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {

                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, response.parsedData);
            }
        }, GiftModel.class);
    }

    /**
     * 领取礼包
     */
    public void receiveGift(final String giftCallback, String giftId, String sonId, final int position, final String gCall, final String fCall) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/game/giftreceive");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/game/giftreceive").tag("https://api.gamesdk.example/sdk/game/giftreceive");
        requestBuilder.param("giftId", giftId);
        requestBuilder.param("sonid", sonId);


        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(fCall, giftCallback, true, code, message);

            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // position is never sent to the server. It is only echoed back beside the parsed
                // GiftCode, so the receiver can match the reply to the item that started the
                // claim.
                CallbackBus.getInstance().invokeCallbackTo(gCall, giftCallback, true, response.parsedData, position);
            }
        }, GiftCode.class);

    }

}
