/*
 * Finds a buyer by user ID and returns that buyer to the caller as the activity result. Pressing
 * search or Enter sends the trimmed input to TransactionApi.searchUser, which answers through the
 * "success" or "error" callbacks. A success fills the result card and stores the buyer; error 501
 * shows a not-found message inline. Editing the text hides both the card and the error. On
 * confirm, the buyer is rejected if its uid equals the cached user's uid; otherwise it is returned
 * under "BuyerInfo" with RESULT_OK.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.KeyboardUtils;
import live.game.TransactionApi;
import live.game.R;

/**
 * 选择买家
 */
@ContentView(R.layout.activity_select_buyer)
public class SelectBuyerActivity extends BaseActivity {

    @ViewInject(R.id.buyer_search_input)
    private EditText searchInput;

    @ViewInject(R.id.buyer_result_layout)
    private LinearLayout resultLayout;

    @ViewInject(R.id.avatar)
    private ImageView avatarView;

    @ViewInject(R.id.buyer_nickname)
    private TextView nicknameView;

    @ViewInject(R.id.buyer_id)
    private TextView idView;

    @ViewInject(R.id.buyer_error)
    private TextView errorView;

    private ImageRequest<Drawable> iconRequest;

    /**
     * This is set only by onBuyerFound and is read by onConfirmClick.
     */
    private UserInfo buyerInfo;
    /**
     * This is the signed-in user taken from DataCache under "UserInfo". It is used only to stop
     * the user from choosing themselves.
     */
    private UserInfo selfInfo;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CallbackDispatcher.getInstance().register(this);
        showMessage("选择买家", 1);
        initSearchInput();
        selfInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // With no cached user, only the keyboard is skipped. The search listeners were attached
        // before this check, so search still works.
        if (selfInfo == null) {
            return;
        }
        KeyboardUtils.showKeyboard(this,searchInput);
    }

    private void initSearchInput() {

        iconRequest = ImageLoader.loadGif(this);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides the previous result and error, so the card never sits under text
                // that differs from the search that produced it.
                resultLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editorView, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on the IME search action, or on a
                // non-null Enter key-down event. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                KeyEvent.ACTION_DOWN == event.getAction()) {

                    // The input is trimmed, so whitespace alone counts as empty and gets the
                    // "请输入用户ID" toast instead of a request.
                    String keyword = searchInput.getEditableText().toString().trim();
                    searchBuyer(keyword);
                    return true;
                }
                return false;
            }
        });
    }

    private void searchBuyer(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            TransactionApi.getInstance(this).searchUser(this, keyword, "success", "error");
        } else {
            showToast("请输入用户ID");
        }
    }

    @ViewClick(values = R.id.rl_select_buyer)
    private void onConfirmClick(View view) {
        if (view.getId() == R.id.rl_select_buyer) {

            // The comparison uses the internal uid, while the screen shows outUserId. Without a
            // cached user the check is skipped and the buyer is returned.
            if(selfInfo != null && buyerInfo.uid.equals(selfInfo.uid)){
                resultLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("指定买家不能选自己哦！");
            }else{
                Intent intent = new Intent();
                // "BuyerInfo" is the same key that SubmissionAuditorSuccessActivity reads with
                // getSerializableExtra.
                intent.putExtra("BuyerInfo",buyerInfo);
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @CallbackMethod(id = "success")
    private void onBuyerFound(UserInfo buyerInfos) {
        buyerInfo = buyerInfos;
        resultLayout.setVisibility(View.VISIBLE);
        iconRequest.load(buyerInfos.usericon).into(avatarView);
        nicknameView.setText(buyerInfos.nickname);
        idView.setText("ID："+buyerInfos.outUserId);
    }

    @CallbackMethod(id = "error")
    private void onSearchError(int err, String msg) {
        // Code 501 means the user was not found and is shown under the input. Every other code
        // only gets a toast with the server's message.
        if (err == 501) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("用户不存在，请重新输入正确的ID");
        } else {
            showToast(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "选择买家页面";
    }

}
