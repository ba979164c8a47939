package live.game;

/**
 * Addresses of the H5 pages the app opens: the trade notice, the VIP welfare page and the rule and
 * notice popups shown before buying, selling and reviewing.
 */
public class AppConstants {

    /** 交易须知: the trade tab notice. */
    public static final String NOTICE_URL = "http://docs.example/doc/notice.html";
    /** VIP 福利: the VIP rights page (VipCenterActivity). */
    public static final String WELFARE_URL = "http://docs.example/doc/welfare.html";
    /** The notice shown before a goods item is bought. */
    public static final String BUY_POP_URL = "http://docs.example/doc/buy_notice.html";
    /** The rules shown before an account is put up for sale. */
    public static final String SALE_POP_URL = "http://docs.example/doc/sale_notice.html";
    /** The rules for game reviews. */
    public static final String COMMENT_RULE_URL = "http://docs.example/doc/comment_rule.html";

    private AppConstants() {
    }
}
