package live.game;

/**
 * 支付状态监听接口
 * 用于监听支付过程中的状态变化
 */
public interface PayStateListener {

    /**
     * 支付开始时调用
     */
    void onStarted();

    /**
     * 支付结束时调用
     */
    void onFinished();
}
