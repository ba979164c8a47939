package live.game;

/**
 * 支付消息码定义
 */
public class PayMessageCodes {

    /**
     * 支付模型消息码
     */
    public static final int MSG_PAY_MODEL = 66666;

    /**
     * 结果码消息码
     */
    public static final int MSG_RECODE = 66667;

    /**
     * EMH 键名
     */
    public static final String EXTRA_EMH_KEY = "EMH";

}
