/*
 * Shows the user's game-currency balance (pMoney from cached UserInfo) and offers a points
 * exchange, a VIP welfare page, a jump to the home screen and the transaction record list. The
 * exchange runs in steps: the click computes exchangeAmount and opens a ValueDialog, the dialog
 * calls onConfirm, and onConfirm sends a request that answers on "successExchange" or "errorOpt";
 * success broadcasts "updateBalance". The page redraws through its "updateData" handler, which
 * needs the CallbackDispatcher registration made in onCreate and dropped in onDestroy.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.game.AppConstants;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.R;
import live.game.UserApiClient;
import live.game.ValueDialog;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.welfare.VipCenterActivity;

/**
 * 游币页面
 */
@ContentView(R.layout.activity_platform_currency)
public class PlatformCurrencyActivity extends BaseActivity implements ValueDialog.ConfirmCallback {
    private UserInfo userInfo;
    /**
     * Set at click time and reused in the success toast, so the toast shows the locally computed
     * amount rather than a figure from the reply.
     */
    private int exchangeAmount;

    @ViewInject(R.id.currency_text)
    private TextView currencyText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CallbackDispatcher.getInstance().register(this);

        showMessageFull("", "", "游币明细", 65);

        // updateCurrency re-reads UserInfo from the cache each time, so after
        // "updateData" both the field and the text follow the new cached object.
        updateCurrency();
    }

    private void updateCurrency() {
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        //update view
        currencyText.setText("" + userInfo.pMoney);
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);

        switch (v.getId()) {
            case R.id.subtitle_text:
                //交易记录
                Intent intent = new Intent(this, TransactionRecordActivity.class);
                // Action 1 selects this page's record type; the change page sends 3 and the points
                // page 2.
                intent.putExtra("action", 1);
                startActivity(intent);
                break;
        }
    }

    @ViewClick(values = {R.id.vip_welfare, R.id.immediate_button, R.id.currency_exchange_button})
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.currency_exchange_button:
                //积分兑换游币
                exchangeAmount = userInfo.pointsValue / 150 * 100;
                // The amount is points / 150 * 100 in integer arithmetic, dividing first: 320
                // points gives 2 * 100 = 200, while 149 points gives 0 and the toast.
                if (exchangeAmount > 0) {
                    // Passing this as the ConfirmCallback routes the dialog's confirmation to
                    // onConfirm.
                    new ValueDialog(this, exchangeAmount, this).showDialog();
                } else {
                    showToast("积分高于150才能兑换哦");
                }
                break;

            case R.id.immediate_button:
                HomeActivity.TabPayload payload = new HomeActivity.TabPayload();
                payload.tabIndex = 0;
                payload.reservedFlag = 0;
                // The "setCurrentPager" callback carries tab index 0 and is fired before
                // HomeActivity is started.
                CallbackDispatcher.getInstance().invokeCallbacksWithArgs("setCurrentPager", true, payload);
                startActivity(new Intent(this, HomeActivity.class));
                break;

            case R.id.vip_welfare:
                //VIP福利
                Intent intent = new Intent(this, VipCenterActivity.class);
                intent.putExtra("title", "VIP福利");
                intent.putExtra("url", AppConstants.WELFARE_URL);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onConfirm() {
        //积分兑换游币
        showProgressDialog("正在兑换");
        // No amount is passed with the request.
        UserApiClient.getInstance(this).exchangeBalance(this, "successExchange", "errorOpt");
    }

    @CallbackMethod(id = "successExchange")
    private void onExchangeSuccess() {
        dismissProgressDialog();
        showToast("兑换成功，游币+" + exchangeAmount);
        //更新余额
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateBalance", true);
    }

    @CallbackMethod(id = "errorOpt")
    private void onExchangeError(int code, String message) {
        dismissProgressDialog();
        showToast(message);
    }

    @CallbackMethod(id = "updateData")
    private void onUpdateData(Object... args) {
        updateCurrency();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "游币页面";
    }
}
