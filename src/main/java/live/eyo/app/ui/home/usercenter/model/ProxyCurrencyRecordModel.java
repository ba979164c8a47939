/*
 * One balance record with a title, money amount and long time; title starts as null.
 */
package live.eyo.app.ui.home.usercenter.model;

public class ProxyCurrencyRecordModel {
    public String title;
    public int money;
    public long time;
}
