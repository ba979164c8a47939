/*
 * Shows a list of top commenters and lets a logged-in user worship one of them. Data comes through
 * CommentRepository, and CallbackDispatcher routes the results by id to the annotated methods, so
 * the activity registers in onCreate and unregisters in onDestroy. Every reload path (create,
 * pull-to-refresh, nav click, login change) goes through loadTalents(true), and each response
 * replaces the whole list. A worship click stores the chosen model; on success that same object is
 * updated in place and broadcast as "refreshWorship".
 */
package live.eyo.app.ui.home.find.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.game.CallbackDispatcher;
import live.game.CommentRepository;
import live.game.CommentTalentAdapter;
import live.game.DialogUtils;
import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.find.model.CommentTalentModel;
import live.eyo.app.ui.home.find.model.CommentTalentParse;
import live.eyo.app.ui.home.usercenter.LoginActivity;

/**
 * 点评达人
 */
@ContentView(R.layout.activity_comment_talent)
public class CommentTalentActivity extends RefreshLimitActivity implements CommentTalentAdapter.TalentClickListener {

    private List<CommentTalentModel> talentList;
    private CommentTalentAdapter talentAdapter;
    private Dialog loginDialog;
    private CommentTalentModel selectedModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("点评达人", 1);
        initViews(savedInstanceState);
        setupUi();
        initAdapter();
        setLoading(true);
        loadTalents(true);
    }

    /**
     * With set true, resets pageIndex to 1 and turns load-more back on. In either case any
     * load-more spinner is stopped before the request for 20 items is sent.
     */
    private void loadTalents(boolean set){
        if(set) {
            pageIndex=1;
            recyclerView.setCanLoadMore(true);
        }
        recyclerView.setLoadingMore(false);
        // 只请求第一页
        CommentRepository.getInstance(this).loadCommentTalents(this,20,1,"successTalent","error");
    }

    private void initAdapter() {
        talentList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        talentAdapter = new CommentTalentAdapter(this, recyclerView, talentList);
        talentAdapter.setOnTalentClickListener(this);
        recyclerView.setAdapter(talentAdapter);

    }

    @CallbackMethod(id = "successTalent")
    private void onTalentsLoaded(CommentTalentParse parse) {
        // Replaces the list rather than appending to it; a null or empty itemList leaves an empty
        // list. Load-more is turned off after every response, so only this one batch is shown.
        setLoading(false);
        talentList.clear();
        if(parse.itemList != null && parse.itemList.size() > 0){
            talentList.addAll(parse.itemList);
        }
        recyclerView.setLoadingMore(false);
        recyclerView.setCanLoadMore(false);
        talentAdapter.refreshData();
    }

    @CallbackMethod(id = "error")
    private void onTalentsError(Object... args) {
        // args[1] must hold the error message; onLoadFailed also receives the current list.
        super.onLoadFailed(talentList, args[1].toString());
    }

    @Override
    public void onTalentClick(CommentTalentModel model) {
        // When isLoggedIn() is false, the login dialog is shown instead. Talents already marked as
        // worshipped ignore the click.
        if(isLoggedIn()){
            if(!model.worship){
                showProgressDialog("正在膜拜");
                // Saved so that onWorshipSuccess knows which talent to update.
                selectedModel=model;
                CommentRepository.getInstance(this).worshipComment(this,model.userId,"successWorship","errorOpt");
            }
        }else{
            showLoginDialog();
        }
    }

    @CallbackMethod(id = "successWorship")
    private void onWorshipSuccess(){
        dismissProgressDialog();
        selectedModel.worship=true;
        selectedModel.worshipCount++;
        talentAdapter.refreshData();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("refreshWorship",true,selectedModel);
    }

    @CallbackMethod(id = "errorOpt")
    private void onWorshipError(int code,String message){
        dismissProgressDialog();
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    private void showLoginDialog() {
        // Built on the first call and reused afterwards; button index 0 opens LoginActivity, and
        // other indexes do nothing here.
        if (loginDialog == null) {
            loginDialog = DialogUtils.createDefaultDialog(this, "需要登录才能操作哦", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            startActivity(new Intent(CommentTalentActivity.this, LoginActivity.class));
                            break;
                    }
                }
            });
        }
        loginDialog.show();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... args) {
        // A change in login state reloads the list from the first page.
        loadTalents(true);
    }

    @Override
    public void stopRefreshing() {
        // Pull-to-refresh restarts from the first page.
        loadTalents(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recyclerView) {
        // Fires only while load-more is enabled; loadTalents(false) keeps pageIndex as it is
        // incremented here.
        pageIndex++;
        loadTalents(false);
    }

    @Override
    public void onNavClick() {
        super.onNavClick();
        setLoading(true);
        loadTalents(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "点评达人页面";
    }
}
