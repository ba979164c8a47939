package live.eyo.app.ui.home.message;

import android.os.Bundle;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.BaseActivity;
import live.game.R;

/**
 * The message center opened from the Mine tab. The app has no message list to load, so it shows
 * the empty state.
 */
@ContentView(R.layout.activity_message)
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("消息", 1);
        setupUi();
        showDialogWithText(R.mipmap.ic_state_empty, "暂无消息", false);
    }

    @Override
    public String getPageName() {
        return "消息页面";
    }
}
