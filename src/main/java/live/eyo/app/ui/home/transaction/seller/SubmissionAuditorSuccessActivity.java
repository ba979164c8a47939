/*
 * Read-only confirmation screen for a sale submission. It shows the game, small account, server,
 * both prices and an optional buyer, all taken from intent extras. The submit button broadcasts
 * "upSaleData" through CallbackDispatcher and closes the screen. The activity registers with the
 * dispatcher in onCreate and unregisters in onDestroy.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import live.game.R;

/**
 * 提交审核
 *
 */
@ContentView(R.layout.activity_submission_success)
public class SubmissionAuditorSuccessActivity extends BaseActivity {

    @ViewInject(R.id.audit_price)
    private TextView priceView;

    @ViewInject(R.id.audit_account_name)
    private TextView smallAccountNameView;

    @ViewInject(R.id.audit_server)
    private TextView qufuView;

    @ViewInject(R.id.audit_self_price)
    private TextView selfPriceView;

    @ViewInject(R.id.rl_select_buyer)
    private RelativeLayout buyerLayout;

    @ViewInject(R.id.buyer_divider)
    private View buyerDivider;

    @ViewInject(R.id.audit_buyer_name)
    private TextView buyerNameView;

    @ViewInject(R.id.sale_game_icon)
    private ImageView gameIconView;

    @ViewInject(R.id.audit_game_name)
    private TextView gameNameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);

        showMessage("提交审核",0);

        // These wrap-content params centred in the parent replace the title text's existing layout
        // params, which centres the title in its bar.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        getUiHelper().titleText.setLayoutParams(layoutParams);

        showSubmission();
    }

    private void showSubmission() {
        Intent intent = getIntent();

        // The game icon and name come straight from the "gameIcon" and "gameName" extras; nothing
        // is fetched here.
        ImageLoader.loadPlain(this).load(intent.getStringExtra("gameIcon")).into(gameIconView);
        gameNameView.setText(intent.getStringExtra("gameName"));

        smallAccountNameView.setText(intent.getStringExtra("smallAccountName"));
        qufuView.setText(intent.getStringExtra("qufuContent"));
        // The int extra defaults to 0 and is widened to double for formatting, so a missing
        // "price" shows "¥" followed by the formatted zero.
        priceView.setText("¥"+ NumberFormatter.formatMoneyPrecise(intent.getIntExtra("price", 0) * 1.0));
        selfPriceView.setText("¥"+NumberFormatter.formatMoneyPrecise(intent.getIntExtra("selfPrice", 0) * 1.0));
        // The buyer row and its divider are made visible only when a "BuyerInfo" extra is present.
        UserInfo info = (UserInfo) intent.getSerializableExtra("BuyerInfo");
        if (info != null) {
            buyerLayout.setVisibility(View.VISIBLE);
            buyerDivider.setVisibility(View.VISIBLE);
            buyerNameView.setText(info.nickname + " (ID："+info.outUserId+")");
        }
    }

    @ViewClick(values = R.id.audit_submit)
    private void onSubmitClick(View view){
        if(view.getId() == R.id.audit_submit){

            // The screen closes straight after the broadcast; whatever handles "upSaleData" does
            // the actual submission work.
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("upSaleData",true);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "提交审核页面";
    }
}
