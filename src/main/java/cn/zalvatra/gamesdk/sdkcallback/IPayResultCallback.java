/*
 * Callback that receives a payment's result as a code and a message.
 */
package cn.zalvatra.gamesdk.sdkcallback;

public interface IPayResultCallback {
    void payResult(int code,String msg);
}
