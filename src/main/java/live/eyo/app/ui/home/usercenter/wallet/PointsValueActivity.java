/*
 * Shows the user's points from cached UserInfo and offers an exchange of points into game
 * currency, plus links to the task center and the transaction record list. The exchange flow
 * matches the currency page: the click computes exchangeAmount and opens a ValueDialog, onConfirm
 * sends the request, and "successExchange" or "errorOpt" answers it, with success broadcasting
 * "updateBalance". The "updateData" handler rereads the cache and redraws, which needs the
 * dispatcher registration held between onCreate and onDestroy.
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

import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.R;
import live.game.UserApiClient;
import live.game.ValueDialog;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;

/**
 * 积分页面
 */
@ContentView(R.layout.activity_points_value)
public class PointsValueActivity extends BaseActivity implements ValueDialog.ConfirmCallback {
    private UserInfo userInfo;
    private int exchangeAmount;

    @ViewInject(R.id.points_text)
    private TextView pointsText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CallbackDispatcher.getInstance().register(this);

        showMessageFull("", "", "积分明细", 65);

        updatePoints();
    }

    /**
     * Reassigns userInfo from the cache on each call, so the exchange click reads the object from
     * the latest redraw.
     */
    private void updatePoints() {
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        //update view
        pointsText.setText("" + userInfo.pointsValue);
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);

        switch (v.getId()) {
            case R.id.subtitle_text:
                //交易记录
                Intent intent = new Intent(this, TransactionRecordActivity.class);
                // Action 2 selects the points record type; the change page sends 3 and the
                // currency page 1.
                intent.putExtra("action", 2);
                startActivity(intent);
                break;
        }
    }

    @ViewClick(values = {R.id.currency_exchange_button, R.id.task_center_button})
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.task_center_button:
                //任务中心
                startActivity(new Intent(this, TaskCenterActivity.class));
                break;
            case R.id.currency_exchange_button:
                //积分兑换游币
                exchangeAmount = userInfo.pointsValue / 150 * 100;
                // exchangeAmount is points / 150 * 100 in integer arithmetic: 450 points gives
                // 300, and any value under 150 gives 0 and the toast instead of the dialog.
                if (exchangeAmount > 0) {
                    new ValueDialog(this, exchangeAmount, this).showDialog();
                } else {
                    showToast("积分高于150才能兑换哦");
                }
                break;
        }
    }

    @Override
    public void onConfirm() {
        //积分兑换游币
        showProgressDialog("正在兑换");
        UserApiClient.getInstance(this).exchangeBalance(this, "successExchange", "errorOpt");
    }

    @CallbackMethod(id = "successExchange")
    private void onExchangeSuccess() {
        dismissProgressDialog();
        // The figure shown is the amount computed at click time, not a value from the reply.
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
        updatePoints();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的积分页面";
    }
}
