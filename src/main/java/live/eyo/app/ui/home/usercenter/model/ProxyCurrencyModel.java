/*
 * One game's balance: game id, icon, name and an integer money amount.
 */
package live.eyo.app.ui.home.usercenter.model;

public class ProxyCurrencyModel {
    public String gameId = "";
    public String gameIcon = "";
    public String gameName = "";
    public int money;
}
