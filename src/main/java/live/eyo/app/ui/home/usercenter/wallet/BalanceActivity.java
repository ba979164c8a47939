/*
 * Displays the wallet's small-change balance, the count of lucky-draw chances and the recharge
 * threshold that earns a chance, all read from DataCache, and links to recharge, the lottery wheel
 * and the transaction record list. The activity registers itself with CallbackDispatcher in
 * onCreate so its "updateData" handler can run, and unregisters in onDestroy. The click handler
 * reads the userInfo field that showBalance sets, so showBalance must run before any lottery click
 * is handled.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.NumberFormatter;
import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

/**
 * 零钱页面
 */
@ContentView(R.layout.activity_balance)
public class BalanceActivity extends BaseActivity {
    @ViewInject(R.id.balance_text)
    private TextView balanceText;
    @ViewInject(R.id.lottery_times_text)
    private TextView lotteryTimesText;
    @ViewInject(R.id.recharge_hint_text)
    private TextView rechargeHintText;
    @ViewInject(R.id.withdraw_button)
    private TextView withdrawButton;
    @ViewInject(R.id.recharge_button)
    private TextView rechargeButton;

    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CallbackDispatcher.getInstance().register(this);

        showMessageFull("", "", "零钱明细", 65);

        setupUi();

        // showBalance is also run from onUpdateData, so the page redraws every time the cached user
        // data changes.
        showBalance();
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);

        switch (v.getId()) {
            case R.id.subtitle_text:
                //交易记录
                Intent intent = new Intent(this, TransactionRecordActivity.class);
                // The "action" extra picks the record type: this page sends 3, the currency page 1
                // and the points page 2.
                intent.putExtra("action", 3);
                startActivity(intent);
                break;
        }
    }

    @CallbackMethod(id = "updateData")
    private void onUpdateData(Object... args) {
        showBalance();
    }

    /**
     * Reads two cached entries: "luckDrawBase" must hold an Integer, because the cast unboxes it,
     * and "UserInfo" must be present, because its fields are read directly.
     */
    private void showBalance() {
        //充值提示文
        int luckDrawBase = (int) DataCache.getInstance().get("luckDrawBase");
        rechargeHintText.setText("累充达到" + NumberFormatter.formatMoneyPrecise(luckDrawBase) + "元，可获得1次抽奖机会");
        //零钱
        userInfo = ((UserInfo) DataCache.getInstance().get("UserInfo"));
        // The field is reassigned on each redraw, so the lottery-click check below sees the object
        // from the latest redraw.
        String vMoney = NumberFormatter.formatMoneyWithComma(userInfo.vMoney);
        balanceText.setText(vMoney);
        //大转盘抽奖次数
        lotteryTimesText.setText("您有" + userInfo.luckDrawTimes + "次抽奖机会");
        // Example: 2 chances gives the highlight colour and 0 falls back to the theme's text
        // colour, matching whether the lottery click will open the wheel.
        int textColor = userInfo.luckDrawTimes > 0 ? Color.parseColor("#ff4c4c") : getResources().getColor(R.color.textColor);
        lotteryTimesText.setTextColor(textColor);
    }

    @ViewClick(values = {R.id.recharge_button, R.id.lottery_times_text, R.id.withdraw_button})
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.recharge_button:
                //充值
                startActivity(new Intent(this, RechargeActivity.class));
                break;

            case R.id.lottery_times_text:
                //大转盘抽奖
                if (userInfo.luckDrawTimes > 0) {
                    // The wheel opens only with at least one chance; otherwise a toast is shown
                    // and nothing is started.
                    startActivity(new Intent(this, LotteryActivity.class));
                } else {
                    showToast("您还没有抽奖次数哦");
                }
                break;

            case R.id.withdraw_button:
                //提现
                Toast.makeText(this, "提现功能即将开放，敬请期待", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "零钱页面";
    }
}
