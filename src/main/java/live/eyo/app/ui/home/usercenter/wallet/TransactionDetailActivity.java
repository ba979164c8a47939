/*
 * Fills a read-only bill detail screen from the TransactionRecordModel passed in the "model"
 * intent extra. showRecord runs once from onCreate and writes the fields only when the record
 * exists and its transaction type is "2"; otherwise the injected views keep their layout content.
 * Each payment-source row (cash, voucher, item, balance, benefit, discount) is made visible only
 * when its amount is positive. Amounts are shown as absolute values after a "¥" or "-¥" prefix.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.TransactionRecordModel;
import live.game.NumberFormatter;
import live.game.DateUtils;

@ContentView(R.layout.activity_bill_details)
public class TransactionDetailActivity extends BaseActivity {

    @ViewInject(R.id.tv_game_name_value) private TextView gameNameText;
    @ViewInject(R.id.tv_server_name_value) private TextView serverNameText;
    @ViewInject(R.id.tv_character_name_value) private TextView nicknameText;
    @ViewInject(R.id.tv_item_name_value) private TextView itemNameText;
    @ViewInject(R.id.tv_amount) private TextView amountText;
    @ViewInject(R.id.tv_time) private TextView timeText;
    @ViewInject(R.id.tv_deal_num) private TextView txNumberText;
    @ViewInject(R.id.tv_game_order_number) private TextView gameOrderIdText;
    @ViewInject(R.id.tv_amount_should) private TextView priceText;
    @ViewInject(R.id.tv_cash_value) private TextView moneyText;
    @ViewInject(R.id.tv_voucher_value) private TextView vMoneyText;
    @ViewInject(R.id.tv_item_pay_value) private TextView itemMoneyText;
    @ViewInject(R.id.tv_benefit_value) private TextView yMoneyText;
    @ViewInject(R.id.tv_balance_pay_value) private TextView gameMoneyText;
    @ViewInject(R.id.tv_discount_value) private TextView discountText;
    @ViewInject(R.id.tv_discount_amount_value) private TextView discountMoneyText;
    @ViewInject(R.id.tv_paying_way) private TextView payTypeText;
    /**
     * Row containers that showRecord switches to visible when their amount is positive.
     */
    @ViewInject(R.id.ll_cash_pay) private LinearLayout moneyLayout;
    @ViewInject(R.id.ll_voucher_pay) private LinearLayout vMoneyLayout;
    @ViewInject(R.id.ll_item_pay) private LinearLayout itemMoneyLayout;
    @ViewInject(R.id.ll_balance_pay) private LinearLayout gameMoneyLayout;
    @ViewInject(R.id.ll_benefit_pay) private LinearLayout yMoneyLayout;
    @ViewInject(R.id.ll_discount) private LinearLayout discountLayout;
    private TransactionRecordModel transactionRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra yields null when no "model" extra was sent; showRecord checks for
        // null before using the record.
        transactionRecord = (TransactionRecordModel) getIntent().getSerializableExtra("model");
        showMessageWithTitle("交易详情","",1);
        showRecord();
    }

    private void showRecord(){
        // A missing record or any type other than "2" leaves the screen as the layout defines it.
        if(transactionRecord != null && transactionRecord.getTxTypes().equals("2")){
            gameNameText.setText(transactionRecord.getGameName());
            serverNameText.setText(transactionRecord.getServerName());
            nicknameText.setText(transactionRecord.getNickname());
            itemNameText.setText(transactionRecord.getItemName());
            // Math.abs lets a signed amount appear as a positive figure after the currency sign.
            amountText.setText("¥" + NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getTxAmount())));
            timeText.setText(DateUtils.formatDateTimeSeconds(transactionRecord.getTime()));
            txNumberText.setText(transactionRecord.getTxNumber());
            gameOrderIdText.setText(transactionRecord.getGameOrderId());
            priceText.setText("¥" + NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getTxPrice())));
            // Only positive amounts open a row; zero or negative values leave the row untouched.
            // The payment channel text is set only inside this cash branch, and only for pay types
            // "1" and "2".
            if(transactionRecord.getmMoney() > 0){
                moneyLayout.setVisibility(View.VISIBLE);
                moneyText.setText("-¥"+NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getmMoney())));
                if(transactionRecord.getTxPayType().equals("1")){
                    payTypeText.setText("微信支付");
                }else if(transactionRecord.getTxPayType().equals("2")){
                    payTypeText.setText("支付宝支付");
                }
            }
            if(transactionRecord.getvMoney() > 0){
                vMoneyLayout.setVisibility(View.VISIBLE);
                vMoneyText.setText("-¥" + NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getvMoney())));
            }
            if(transactionRecord.getpMoney() > 0){
                itemMoneyLayout.setVisibility(View.VISIBLE);
                // The same absolute value appears twice, once formatted as money and once raw
                // before "个". For example, 3 gives the formatted amount followed by "(3个)".
                itemMoneyText.setText("-¥" + NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getpMoney())) + "(" + Math.abs(transactionRecord.getpMoney()) + "个)");
            }
            if(transactionRecord.getyMoney() > 0){
                yMoneyLayout.setVisibility(View.VISIBLE);
                yMoneyText.setText("-¥"+ NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getyMoney())));
            }
            if(transactionRecord.getpGameMoney() > 0){
                gameMoneyLayout.setVisibility(View.VISIBLE);
                gameMoneyText.setText("-¥"+ NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getpGameMoney())));
            }
            if(transactionRecord.getdMoney() > 0){
                discountLayout.setVisibility(View.VISIBLE);
                // The discount value is shown as received, with no formatting.
                discountText.setText("折扣："+transactionRecord.getTxDiscount());
                discountMoneyText.setText("-¥"+ NumberFormatter.formatMoneyWithComma(Math.abs(transactionRecord.getdMoney())));
            }
        }
    }

    @Override
    public String getPageName() {
        return "交易记录详情页面";
    }
}
