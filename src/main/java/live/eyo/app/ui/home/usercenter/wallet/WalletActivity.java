/*
 * Shows the wallet balances and routes to the detail screens. onCreate and onNewIntent both act on
 * the "jump" extra, which can open a detail activity straight away, and then request wallet data.
 * Pull-to-refresh, the nav retry and an incoming "updateBalance" callback request the data too. On
 * success the balances are read from the cached UserInfo, not from the callback, and an
 * "updateData" callback goes out to other registered listeners. The title bar's subtitle opens the
 * bill list with no action extra, which that list treats as the game bill.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.UserApiClient;
import live.game.NumberFormatter;

@ContentView(R.layout.activity_my_wallet)
public class WalletActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.tv_p_money) private TextView pMoneyText;
    @ViewInject(R.id.tv_v_money) private TextView vMoneyText;
    @ViewInject(R.id.tv_points_value) private TextView pointsValueText;
    @ViewInject(R.id.my_wallet_swipe_refresh_layout) private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These codes are read from the "jump" extra in handleJump. They are not the "action" codes of
     * TransactionRecordActivity.
     */
    public static final int JUMP_BALANCE = 1;//1：跳转对应【零钱明细】
    public static final int JUMP_PLATFORM_CURRENCY = 2;//2：跳转对应【游币明细】
    public static final int JUMP_POINTS_VALUE = 3;//3：跳转对应【积分明细】

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessageFull("钱包", "", "游戏账单", 65);
        setupUi();
        // The activity is its own refresh listener, so a pull calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(WalletActivity.this);
        swipeRefreshLayout.setColorSchemeResources(R.color.redColor);//刷新小圈样式
        handleJump();
        setLoading(true);
        fetchWallet();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, handleJump would keep reading the old "jump" extra when the activity
        // is reused.
        setIntent(intent);
        handleJump();
        setLoading(true);
        fetchWallet();
    }

    private void handleJump(){
        // Defaults to -1 when no extra is set; that matches none of the codes, so nothing opens.
        int jump = getIntent().getIntExtra("jump",-1);
        if(jump == JUMP_BALANCE){
            startActivity(new Intent(this,BalanceActivity.class));
        }else if(jump == JUMP_PLATFORM_CURRENCY){
            startActivity(new Intent(this, PlatformCurrencyActivity.class));
        }else if(jump == JUMP_POINTS_VALUE){
            startActivity(new Intent(this, PointsValueActivity.class));
        }
    }

    /*获取钱包信息*/
    private void fetchWallet() {
        UserApiClient.getInstance(this).fetchWallet(this,"success","error");
    }

    /*钱包信息获取成功*/
    @CallbackMethod(id = "success")
    private void onWalletLoaded(){
        setLoading(false);
        swipeRefreshLayout.setRefreshing(false);
        showBalances();
        //通知刷新数据
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateData",true);
    }

    /*钱包信息获取成功，显示钱包中的各种余额*/
    private void showBalances(){
        UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
        // The platform-currency and points values are shown as raw numbers; only the voucher
        // amount goes through the money formatter.
        pMoneyText.setText(user.pMoney + "");//平台币
        pointsValueText.setText(user.pointsValue + "");//积分值
        vMoneyText.setText("¥"+NumberFormatter.formatMoneyWithComma(user.vMoney));//卡券
    }

    /*钱包信息获取失败时*/
    @CallbackMethod(id = "error")
    private void onLoadError(int code, String message){
        setLoading(false);
        swipeRefreshLayout.setRefreshing(false);
        // showProgress receives the error message.
        showProgress(message);
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /*点击事件*/
    @ViewClick(values = {
            R.id.ll_balance,//零钱
            R.id.ll_p_money,//平台币
            R.id.ll_points_value,//积分值
            R.id.ll_proxy_currency,//代币
    })
    private void onMenuClick(View view){
        // Each of the four rows opens its detail activity with no extras.
        int id = view.getId();
        switch (id){
            case R.id.ll_balance:
                startActivity(new Intent(this,BalanceActivity.class));
                break;
            case R.id.ll_p_money:
                startActivity(new Intent(this,PlatformCurrencyActivity.class));
                break;
            case R.id.ll_points_value:
                startActivity(new Intent(this,PointsValueActivity.class));
                break;
            case R.id.ll_proxy_currency:
                startActivity(new Intent(this, ProxyCurrencyActivity.class));
                break;
        }
    }

    /*刷新回调*/
    @Override
    public void onRefresh() {
        fetchWallet();
    }

    @Override
    public void onNavClick() {
        // Runs the base handling first, then shows loading and fetches again.
        super.onNavClick();
        setLoading(true);
        fetchWallet();
    }

    /*更新余额信息*/
    @CallbackMethod(id = "updateBalance")
    private void onBalanceUpdated(Object... params){
        // The arguments are ignored; any sender of "updateBalance" simply causes a fresh fetch.
        fetchWallet();
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        switch (view.getId()){
            case R.id.subtitle_text:
                // No "action" extra is set, so TransactionRecordActivity reads 0 and shows the
                // game bill.
                startActivity(new Intent(this,TransactionRecordActivity.class));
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
        return "我的钱包页面";
    }
}
