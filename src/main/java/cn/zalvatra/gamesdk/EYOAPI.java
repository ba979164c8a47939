package cn.zalvatra.gamesdk;

import android.app.Activity;

import cn.zalvatra.gamesdk.sdkcallback.ILoginCallback;
import cn.zalvatra.gamesdk.sdkcallback.IPayResultCallback;
import live.game.SdkManager;

/**
 * The game SDK's public entry points, as a game (here the H5 game host) calls them: init, login,
 * pay, role data and logout. Each hands on to SdkManager.
 */
public class EYOAPI {

    private EYOAPI() {
    }

    /**
     * Must come first: stores the game's key and channel and reports the device.
     */
    public static void init(Activity activity, String appKey, String channelId) {
        SdkManager.getInstance().init(activity, appKey, channelId);
    }

    public static void login(Activity activity, ILoginCallback callback) {
        SdkManager.getInstance().login(activity, callback);
    }

    /**
     * Starts a payment of price (in fen) for an item of the game's order; the result comes to the
     * callback.
     */
    public static void pay(Activity activity, String gameOrderId, int price, String itemCode, String itemName,
                           String extrasParams, IPayResultCallback callback) {
        SdkManager.getInstance().startPay(activity, gameOrderId, price, itemCode, itemName, extrasParams, callback);
    }

    /**
     * Records the player's role on the current sub-account and uploads it; the zone is the
     * game's server.
     */
    public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel,
                                   String vipLevel, String zoneId, String zoneName) {
        SdkManager.getInstance().updateRoleData(activity, zoneId, zoneName, roleId, roleName, roleLevel, vipLevel);
    }

    public static void logout() {
        SdkManager.getInstance().logout();
    }
}
