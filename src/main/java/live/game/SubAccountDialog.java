/*
 * Lists the user's sub-accounts from UserManager and lets the user enter the game with one or
 * rename it. In login mode it first logs in through UserManager; the list is reloaded on
 * loginSuccess, on resume and on notifySubAccountData. Picking an available, non-default
 * sub-account stores its id under currentSubId, logs out and closes all dialogs in login mode,
 * notifies the listener and closes.
 */
package live.game;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 小号选择弹窗列表
 */
public class SubAccountDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    public interface SubAccountSelectListener{
        void onSubAccountSelected(UserInfo.SubAccount subAccount);
    }

    /**
     * Label for the confirm dialog; %1$s receives the nickname and the result goes through
     * Html.fromHtml.
     */
    private static String labeFormat ="操作小号<font color='#20c2cc'> %1$s</font>" ;
    private SubAccountAdapter adapter;
    private ListView listView;
    private SubAccountSelectListener listener;
    private static final String argKey = "data1";
    // 小号数据
    private List<UserInfo.SubAccount> subAccounts;

    // 是否是登录模式
    private boolean loginMode =false;

    /**
     * loginMode travels in the arguments Bundle and is read back in onCreateView.
     */
    public static SubAccountDialog newInstance(boolean loginMode) {
        SubAccountDialog fragment = new SubAccountDialog();
        Bundle args = new Bundle();
        args.putBoolean(argKey, loginMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setBackListener(SubAccountSelectListener l){
        listener =l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginMode = getArguments().getBoolean(argKey);
        int layoutResId =ResourceUtils.getLayoutId(activity,"eyo_dialog_sub_account");
        // Created empty here and filled by reloadSubAccounts; the adapter keeps this same list
        // instance.
        subAccounts =new ArrayList<>();
        View contentView = inflater.inflate(layoutResId, null);
        //初始化布局公用部件
        setupView(contentView);
        setTitleText("选择小号进入游戏");
        setupViews(inflater);
        return contentView;
    }

    public void setupViews(LayoutInflater inflater){
        listView = (ListView)findView(ResourceUtils.getIdResId(activity,"eyo_listview"));

        View llLayout =findViewByName("eyo_rl_listlayout");
        // Orientation value 1 fixes the list area at 320dp.
        if (orientation==1){
            llLayout.getLayoutParams().height= DensityUtils.dpToPx(activity,320);
        }
        adapter = new SubAccountAdapter(activity,inflater,subAccounts);
        adapter.setDialogMode(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        View addView =findViewByName("eyo_bt_add");
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // At most 10 sub-accounts; the add button opens CreateSubAccountDialog only below
              // that count.
              if (subAccounts.size()>=10){
                  showToast("已超过小号最大限制");
              }else {
                  CreateSubAccountDialog createSubAccountDialog = new CreateSubAccountDialog();
                  createSubAccountDialog.show(getFragmentManager(), "CreateSubAccount");
              }
            }
        });

        View aboutView = findView(ResourceUtils.getIdResId(activity, "about"));
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialog2 rulesDialog = WebViewDialog2.newInstance("https://api.platform.example/guide/sub-account-guide.html","小号规则");
                rulesDialog.show(getFragmentManager(), "WebViewDialog");
            }
        });

        // Login mode logs in again first, and the loginSuccess handler reloads the list
        // afterwards.
        if (loginMode){
            showLoadingDialog("加载数据中...");
            UserInfo userInfo =getUserInfo();
            UserManager.getInstance(activity).loginWithCallbackNull(getPageTag(),userInfo.loginModel,"loginSuccess","loginError");
        }
    }

    /**
     * Handles loginSuccess: hides the loading dialog and reloads the list.
     */
    @CallbackMethad(id = "loginSuccess")
    private  void onCloseAll(Object... args){
        hideLoadingDialog();
        reloadSubAccounts();
    }

    @CallbackMethad(id = "loginError")
    private  void onLoginError(Object... args){
        hideLoadingDialog();
        Toast.makeText(activity, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * A sub-account was created or renamed (CreateSubAccountDialog): the list shows it.
     */
    @CallbackMethad(id = "notifySubAccountData")
    private void onSubAccountData(Object... args){
        reloadSubAccounts();
    }

    @Override
    public void onResume(){
        super.onResume();
        reloadSubAccounts();
    }

    /**
     * Refills the list in place rather than replacing it, because the adapter holds this same
     * list; a null result from UserManager leaves it empty.
     */
    private void reloadSubAccounts(){
        if (subAccounts==null){
            subAccounts =new ArrayList<>();
        }else {
            subAccounts.clear();
        }
        List<UserInfo.SubAccount> list =UserManager.getInstance(activity).getSubAccounts();
        if (list!=null){
            for (UserInfo.SubAccount subAccount :list){
                subAccounts.add(subAccount);
            }
        }
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        final UserInfo.SubAccount subAccount =subAccounts.get(position);
        // A sub-account that is not available cannot be chosen and only gets a toast.
        if (!subAccount.isAvailable()){
            showToast("当前小号正在出售，如需登录请取消出售");
            return;
        }
        String name =subAccount.nickname ;
        Spanned spanned =Html.fromHtml(String.format(labeFormat,name));

        DialogUtils2.createConfirmDialog(activity, spanned, "修改昵称", "登录游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // BUTTON_OK logs in; the other button opens CreateSubAccountDialog in edit mode
                // for this sub-account. The current default sub-account is refused with a toast.
                if (which==DialogUtils2.BUTTON_OK){
                    if (subAccount.isDefault){
                        showToast("小号已是登录状态");
                    }else{
                        // 选择成功
                        PublicCacheManager.getInstanceIfCreated().put("currentSubId", subAccount.id);
                        // Login mode ends the current session through SdkManager and closes every
                        // dialog before the listener is told.
                        if (loginMode==true){
                            SdkManager.getInstance().onLogout();
                            DialogManager.getInstance().dismissAll();
                        }
                        if (listener!=null){
                            listener.onSubAccountSelected(subAccount);
                        }
                        dismiss();
                    }
                }else {
                    // 修改昵称
                    CreateSubAccountDialog createSubAccountDialog = CreateSubAccountDialog.newInstance(false,subAccount);
                    createSubAccountDialog.show(getFragmentManager(), "CreateSubAccount");
                }

            }
        }).show();

    }

    @Override
    public boolean handleBackPress(){
        // Cancelling reports -2 to SdkManager only outside login mode.
        if (!loginMode){
            SdkManager.getInstance().onLoginError(-2,"取消登录");
        }
        return super.handleBackPress();
    }

    @Override
    public String getPageTag() {
        return "SubAccountDialog";
    }
}
