/*
 * Text and value constants for the recharge and prop-purchase screens; each format string takes
 * one positional %1$s argument for String.format.
 */
package live.game;

import android.graphics.Color;

/**
 * 充值界面常量
 */
public class ShopMessages {
    public static final String MSG_ENTER_AMOUNT = "请输入充值金额";
    public static final String MSG_GENERATING_ORDER = "生成订单中...";

    /**
     * The HTML tags in this and the other tagged formats show literally in a TextView unless the
     * text is parsed as HTML.
     */
    public static final String FORMAT_AVAILABLE_TICKETS = "<font ><strong>%1$s</strong>张可用</font>";
    public static final String TITLE_BUY_PROPS = "购买道具";
    public static final String FORMAT_PRICE_PAREN = "(¥%1$s)";
    public static final String FORMAT_PRICE = "¥%1$s";
    public static final String FORMAT_DEDUCT_PRICE = "-¥%1$s";
    public static final String FORMAT_DEDUCT_PRICE_2 = "-¥%1$s";
    public static final String FORMAT_DEDUCT_PRICE_3 = "-¥%1$s";
    public static final String FORMAT_DEDUCT_PRICE_BOLD = "<strong>-¥%1$s</strong>";
    public static final String FORMAT_PRICE_RED_BOLD = "<strong><font color=#e62b00>¥%1$s</font></strong>";
    public static final String FORMAT_FONT_TEXT = "<font >%1$s</font>";
    /**
     * These two messages put an amount in yuan at %1$s; the caller supplies the number already
     * formatted as text.
     */
    public static final String MSG_PROP_COST = "道具需花费: <font color='#666666'>%1$s元<font>";
    public static final String MSG_CONFIRM_PURCHASE = "钱包所剩余额%1$s元,确定购买吗?";

    // 其他常量
    public static final int SHADE_COLOR = Color.parseColor("#B4000000");

    // 预设金额
    public static final String[] AMOUNT_OPTIONS = {"10", "30", "50", "100", "500", "0"};
}
