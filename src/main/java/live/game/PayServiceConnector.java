package live.game;

import android.content.Context;
import android.os.Messenger;

/**
 * 支付服务连接器接口
 * 管理与支付服务的连接
 */
public interface PayServiceConnector {

    /**
     * 获取 Messenger
     * @return Messenger
     */
    Messenger getMessenger();

    /**
     * 绑定支付服务
     * @param context 上下文
     */
    void bind(Context context);

    /**
     * 解绑支付服务
     * @param context 上下文
     */
    void unbind(Context context);
}
