/*
 * Data for the lucky wheel: its image URL and a list of recent prize records.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class LotteryDishModel extends BaseModel {
    /* 幸运大转盘图 */
    public String plateImgUrl = "";

    public List<LotteryRecordModel> lotteryRecordList = Collections.emptyList();


    /**
     * A non-static inner class, so each instance needs an enclosing LotteryDishModel to be
     * created.
     */
    public class LotteryRecordModel {
        public String prizeName = "";
        public String userNickname = "";
        public String userIcon = "";
    }
}
