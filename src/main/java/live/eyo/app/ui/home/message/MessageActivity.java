package live.eyo.app.ui.home.message;

import android.os.Bundle;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.BaseActivity;
import live.game.DataCache;
import live.game.R;

/**
 * The message center opened from the Mine tab. The app has no message list to load, so it shows
 * the empty state; opening it reads the messages, so the unread count (msgCount, which Home's
 * Mine dot follows) goes to 0.
 */
@ContentView(R.layout.activity_message)
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("消息", 1);
        setupUi();
        showDialogWithText(R.mipmap.ic_state_empty, "暂无消息", false);
        DataCache.getInstance().put("msgCount", 0);
    }

    @Override
    public String getPageName() {
        return "消息页面";
    }
}
