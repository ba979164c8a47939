/*
 * One prize record: the prize name and a long winningTime.
 */
package live.eyo.app.ui.home.usercenter.model;

public class PrizeItemModel {

    public String prizeName = "";
    public long winningTime;

}
