/*
 * Lets the seller choose which small account of a game to sell and returns it to the caller as the
 * activity result. The game id and a preselected id come from the launching intent. The account
 * list, game icon and game name come from TransactionApi.searchTrumpet through the "successList"
 * and "errorList" callbacks. Tapping the game row opens SaleSelectGameActivity; its
 * "saleSelectedGame" broadcast reaches onGameChanged, which swaps gameId and reloads. Choosing an
 * account calls onSelect, which puts the account's name and id into the result intent and
 * finishes.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.transaction.model.SaleSmallAccountModel;
import live.eyo.app.ui.home.transaction.model.SaleSmallAccountParse;
import live.game.CallbackDispatcher;
import live.game.DensityUtils;
import live.game.DividerDecoration;
import live.game.ActivityLauncher;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.SaleSmallAccountAdapter;
import live.game.TransactionApi;
import live.game.R;

/**
 * 选取要出售的小号账号
 */
@ContentView(R.layout.activity_sale_small_account_list)
public class SaleSmallAccountListActivity extends RefreshLimitActivity implements SaleSmallAccountAdapter.SmallAccountSelectListener{

    @ViewInject(R.id.sale_game_icon)
    private ImageView gameIconView;

    @ViewInject(R.id.sale_game_name)
    private TextView gameNameView;

    @ViewInject(R.id.account_notice)
    private TextView noticeView;

    private Intent resultIntent;

    private List<SaleSmallAccountModel> accountList;

    private SaleSmallAccountAdapter accountAdapter;

    private ImageRequest<Drawable> iconRequest;

    private boolean isFirstPage = true;

    private String gameId;
    /**
     * This id is passed unchanged to the adapter when it is built.
     */
    private String selectId;

    /**
     * This text is shown fixed in noticeView and is not loaded from the server.
     */
    private String noticeContent = "注意事项：\n1、如果您的小号在本游戏的多个服务器中玩过，出售这个小号时，该小号其他区服的角色将一并售出；\n2、提交出售后，该小号将被冻结，无法登陆游戏。";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);

        showMessageWithTitle("选择要卖出的小号","",1);

        // The launching intent carries the result. onSelect adds the chosen account to
        // whatever resultIntent holds at that moment, and onSelectGameClick reassigns it.
        resultIntent = getIntent();
        initViews(savedInstanceState);
        // The "SelectId" and "gameId" extras are read once here. gameId can later be replaced by
        // onGameChanged.
        selectId  = getIntent().getStringExtra("SelectId");
        gameId =getIntent().getStringExtra("gameId");
        initView();
        setLoading(true);
        requestAccounts();
    }

    private void requestAccounts() {
        // Each request sends the current gameId, so after a game change the same call returns that
        // game's accounts.
        TransactionApi.getInstance(this).searchTrumpet(this, gameId, "successList", "errorList");
    }

    private void initView() {
        noticeView.setText(noticeContent);
        iconRequest = ImageLoader.loadPlain(this);
        accountList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        // The 15dp value is converted to pixels for the current screen density before it goes to
        // the divider.
        DividerDecoration decoration = new DividerDecoration(this,
                0,
                1,
                DensityUtils.dipToPx(this, 15f),
                ActivityLauncher.getColor(this, R.color.divider_color));
        recyclerView.addItemDecoration(decoration);
        accountAdapter = new SaleSmallAccountAdapter(this, accountList, recyclerView,selectId);
        accountAdapter.setSelectListener(this);
        recyclerView.setAdapter(accountAdapter);
    }



    @CallbackMethod(id = "successList")
    private void onAccountsLoaded(SaleSmallAccountParse model) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // One response holds the full account list, so load-more is turned off.
        recyclerView.setEnableLoad(false);

        // The old rows are dropped and the adapter is notified before new ones are added, so the
        // view never shows rows that have been removed.
        if (isFirstPage) {
            accountList.clear();
            accountAdapter.notifyDataSetChanged();
        }
        // The game icon and name are refreshed from every response, so the header follows a game
        // change.
        iconRequest.load(model.getGameIcon()).into(gameIconView);
        gameNameView.setText(model.getGameName());
        if (model.getItemList()!= null && model.getItemList().size() > 0) {
            accountList.addAll(model.getItemList());

            // A synthetic row holding only the nickname "选择小号" is placed at index 0 after the real
            // accounts are added. For example, three accounts give four rows with this one first.
            SaleSmallAccountModel modelTemp = new SaleSmallAccountModel();
            modelTemp.sonNickname = "选择小号" ;

            accountList.add(0, modelTemp) ;

            accountAdapter.notifyDataSetChanged();
        } else {
            // The empty state shows only when nothing is listed at all.
            if (accountList.size() == 0){
                showDialogWithText(R.mipmap.ic_state_empty,"暂无可卖出的小号",false);
            }

        }
    }

    @CallbackMethod(id = "errorList")
    private void onAccountsError(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // If the page number is above 1 it is stepped back, and it never drops below 1.
        if (pageIndex > 1) pageIndex--;
        if (isFirstPage) {
            showProgress(args[1].toString());
        }
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    /**  选择游戏 **/
    @CallbackMethod(id = "saleSelectedGame")
    private void onGameChanged(GameInfo model){
        // This runs when SaleSelectGameActivity broadcasts a pick. isFirstPage is still true, so
        // the reload replaces the current accounts instead of appending.
        gameId = model.gameId;
        setLoading(true);
        requestAccounts();
    }

    @ViewClick(values = R.id.game_select_layout)
    private void onSelectGameClick(View view){
        if(view.getId() == R.id.game_select_layout){
            // The activity is started without asking for a result, because the chosen game comes
            // back through the "saleSelectedGame" callback instead.
            resultIntent = new Intent(SaleSmallAccountListActivity.this,SaleSelectGameActivity.class);
            startActivity(resultIntent);
        }
    }

    @Override
    public void onNavClick() {
        setLoading(true);
        requestAccounts();
    }

    @Override
    public void stopRefreshing() {
        // A pull-to-refresh always refetches the whole list for the current gameId as a
        // replacement.
        isFirstPage = true;
        requestAccounts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "选择要卖出的小号界面";
    }

    @Override
    public void onSelect(SaleSmallAccountModel info) {
        // The account's nickname and id go back under "smallAccountName" and "smallAccountId".
        resultIntent.putExtra("smallAccountName",info.getSonNickname());
        resultIntent.putExtra("smallAccountId",info.getSonId());
        setResult(RESULT_OK,resultIntent);
        finish();
    }
}
