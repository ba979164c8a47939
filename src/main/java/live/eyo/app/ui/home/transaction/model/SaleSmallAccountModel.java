package live.eyo.app.ui.home.transaction.model;

import java.io.Serializable;

/**
 * One of the user's sub accounts (小号) in a game, as offered for sale. status: "1" may be sold,
 * "2" 待审核, "3" 审核中, "4" 已上架, "5" 审核失败, "6" 交易中, "7" 暂不支持出售. money is what
 * was recharged on it, in fen.
 */
public class SaleSmallAccountModel implements Serializable {
    public String sonId = "";
    public String sonNickname = "";
    public int money;
    public String status = "";

    public String getSonId() {
        return sonId;
    }

    public String getSonNickname() {
        return sonNickname;
    }

    public int getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }
}
