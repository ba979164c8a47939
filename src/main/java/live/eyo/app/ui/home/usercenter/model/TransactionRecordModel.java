/*
 * Serializable record of one transaction: game and order ids, game, server and player names, item,
 * amount, several integer money fields, price, discount, type, pay method, time, description and
 * number. Every field is private and read or written through a getter and setter pair that does no
 * checks or conversion. String fields start empty, so a getter returns null only after a setter
 * has stored null.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.io.Serializable;

/**
 * 交易记录模型
 */

public class TransactionRecordModel implements Serializable {

    /**
     * 游戏Id
     */
    private String gameId = "";
    /**
     * 游戏订单Id
     */
    private String gameOrderId = "";
    /**
     * 游戏名称
     */
    private String gameName = "";
    /**
     * 游戏服名称
     */
    private String serverName = "";
    /**
     * 昵称
     */
    private String nickname = "";
    /**
     * 订单产品Id
     */
    private String itemId = "";
    /**
     * 游戏产品名称
     */
    private String itemName = "";
    /**
     * 充值数量
     */
    private int txAmount;
    /**
     * Six integer money fields, mMoney through pGameMoney, each with its own getter and setter
     * whose names keep the lowercase letter after get or set, as in getmMoney.
     */
    private int mMoney;
    private int vMoney;
    private int yMoney;
    private int pMoney;
    private int dMoney;
    private int pGameMoney;
    /**
     * 订单实际支付的金额
     */
    private int txPrice;
    /**
     * 订单优惠金额
     */
    private String txDiscount = "";

    /**
     * 交易类型
     */
    private String txTypes = "";

    /**
     * 支付方式
     */
    private String txPayType = "";

    /**
     * 交易时间
     */
    private long time;

    /**
     * 交易的介绍
     */
    private String txDesc = "";

    /**
     * 交易单号
     */
    private String txNumber = "";

    /**
     * Each accessor below is a one-line pass-through; none copies, trims or validates its value.
     */
    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getTxAmount() {
        return txAmount;
    }

    public void setTxAmount(int txAmount) {
        this.txAmount = txAmount;
    }

    public int getmMoney() {
        return mMoney;
    }

    public void setmMoney(int mMoney) {
        this.mMoney = mMoney;
    }

    public int getvMoney() {
        return vMoney;
    }

    public void setvMoney(int vMoney) {
        this.vMoney = vMoney;
    }

    public int getyMoney() {
        return yMoney;
    }

    public void setyMoney(int yMoney) {
        this.yMoney = yMoney;
    }

    public int getpMoney() {
        return pMoney;
    }

    public void setpMoney(int pMoney) {
        this.pMoney = pMoney;
    }

    public int getdMoney() {
        return dMoney;
    }

    public void setdMoney(int dMoney) {
        this.dMoney = dMoney;
    }

    public int getpGameMoney() {
        return pGameMoney;
    }

    public void setpGameMoney(int pGameMoney) {
        this.pGameMoney = pGameMoney;
    }

    public int getTxPrice() {
        return txPrice;
    }

    public void setTxPrice(int txPrice) {
        this.txPrice = txPrice;
    }

    /**
     * The discount is held as a String while txPrice is an int, so callers must parse it before
     * doing arithmetic with the price.
     */
    public String getTxDiscount() {
        return txDiscount;
    }

    /**
     * Stores the argument as given; passing null replaces the empty default.
     */
    public void setTxDiscount(String txDiscount) {
        this.txDiscount = txDiscount;
    }

    public String getTxTypes() {
        return txTypes;
    }

    public void setTxTypes(String txTypes) {
        this.txTypes = txTypes;
    }

    public String getTxPayType() {
        return txPayType;
    }

    public void setTxPayType(String txPayType) {
        this.txPayType = txPayType;
    }

    /**
     * time is a long; this class fixes no unit or format for it.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getTxNumber() {
        return txNumber;
    }

    public void setTxNumber(String txNumber) {
        this.txNumber = txNumber;
    }
}
