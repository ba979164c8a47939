/*
 * Shows the details of one game gift. It starts from the gift and optional game info that the
 * caller left in DataCache under KEY_GIFT and KEY_GIFT_GAMEINFO, fills the views from them, then
 * asks ApiClient for fresh details. Results come back through CallbackDispatcher to the methods
 * whose @CallbackMethod ids match ("successDetail", "errorDetail", "receiveGift",
 * "updateLoginState"). Those methods replace gift and gameInfo and call bindGift again. bindGift
 * also registers this activity as a GameDownloadManager listener, so onStatusChanged restyles the
 * game row's action button whenever its download state changes. onDestroy undoes the registrations
 * and clears both cache keys.
 */
package live.eyo.app.ui.home.game.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;
import live.game.ActivityLauncher;
import live.game.ApiClient;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DateUtils;
import live.game.GameActionHelper;
import live.game.GameDownloadManager;
import live.game.GameListAdapter;
import live.game.GiftUtils;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.StatusListener;
import live.game.TransitionNameUtils;
import androidx.core.app.ActivityOptionsCompat;
import live.game.R;

@ContentView(R.layout.activity_gift_detail)
public class GiftDetailActivity extends BaseActivity implements StatusListener {
    /**
     * Group under which onDetailSuccess adds the loaded game to GameDownloadManager; onDestroy
     * removes the whole group.
     */
    public static final int DOWNLOAD_GROUP_ID = 5100;
    private static final String TAG = "GiftDetailActivity";
    /**
     * The caller must put a gift under KEY_GIFT before launching. onCreate and onNewIntent read
     * gift.giftId with no null check, so a missing entry fails there.
     */
    public static final String KEY_GIFT = "GIFT";
    public static final String KEY_GIFT_GAMEINFO = "GIFT_GAMEINFO";
    private GiftModel gift;
    private GameInfo gameInfo;
    @ViewInject(R.id.iv_game_icon)
    private ImageView gameIconView;
    @ViewInject(R.id.tv_gift_name)
    private TextView titleText;
    @ViewInject(R.id.tv_gift_remain)
    private TextView remainText;
    @ViewInject(R.id.action_receive)
    private TextView receiveButton;
    @ViewInject(R.id.rl_receive_code)
    private RelativeLayout codeLayout;
    @ViewInject(R.id.tv_gift_code)
    private TextView codeText;
    @ViewInject(R.id.tv_gift_detail)
    private TextView detailText;
    @ViewInject(R.id.tv_expire)
    private TextView expireText;
    @ViewInject(R.id.tv_usage)
    private TextView usageText;
    @ViewInject(R.id.condition_divider)
    private View conditionDivider;
    @ViewInject(R.id.condition_layout)
    private LinearLayout conditionLayout;
    @ViewInject(R.id.tv_condition)
    private TextView conditionText;
    /**
     * Kept apart from gift, so reloads keep using the id taken from the cache even after gift is
     * replaced by the server's copy.
     */
    private String giftId;
    /**
     * Rebuilt on each bindGift call over the game row; onStatusChanged writes to it, so it must
     * exist before any status event is handled.
     */
    private GameListAdapter.GameItemHolder gameHolder;
    private ImageRequest<Drawable> imageRequest;


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        gift = (GiftModel) DataCache.getInstance().get(KEY_GIFT);
        gameInfo = (GameInfo) DataCache.getInstance().get(KEY_GIFT_GAMEINFO);
        giftId = gift.giftId;

        // Binds the cached data at once. The loading state is shown only when there is no usable
        // gameInfo, because bindGift draws nothing without it.
        bindGift();
        if (gameInfo == null || TextUtils.isEmpty(gameInfo.gameId)) {
            setLoading(true);
        }
        loadGiftDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessageWithTitle("礼包详情", "", 1);
        imageRequest = ImageLoader.loadRounded(this);
        setupUi();
        gift = (GiftModel) DataCache.getInstance().get(KEY_GIFT);
        gameInfo = (GameInfo) DataCache.getInstance().get(KEY_GIFT_GAMEINFO);

        giftId = gift.giftId;
        // Unlike onNewIntent, the first start always shows the loading state until the request
        // answers.
        setLoading(true);
        loadGiftDetail();
    }

    /**
     * 请求礼包详情
     */
    private void loadGiftDetail() {
        // The callback ids route the reply to onDetailSuccess or onDetailError through
        // CallbackDispatcher.
        ApiClient.getInstance(this).loadGameGift(this, "", giftId, "successDetail", "errorDetail");
    }

    /**
     * Refreshes the game's download state and adds it to this page's group, then takes the first
     * entry of gameinfo.gifts as the gift. The reply must therefore carry at least one gift.
     */
    @CallbackMethod(id = "successDetail")
    private void onDetailSuccess(GameInfo gameinfo) {

        setLoading(false);
        GameDownloadManager manager = GameDownloadManager.getInstance(this);
        manager.refreshState(gameinfo);
        manager.addToGroup(DOWNLOAD_GROUP_ID, gameinfo);
        gameInfo = gameinfo;
        gift = gameinfo.gifts.get(0);
        bindGift();
    }

    @CallbackMethod(id = "errorDetail")
    private void onDetailError(Object... params) {
        setLoading(false);
        showProgress(params[1].toString());
    }

    @Override
    public void onNavClick() {
        setLoading(true);
        loadGiftDetail();
    }

    /**
     * Does nothing while gameInfo is null. An expired gift shows the empty-state dialog instead of
     * filling the views. Each call re-adds this activity as listener under TAG.
     */
    public void bindGift() {
        if (gameInfo != null) {
            if (!gift.isExpired) {
                gameHolder = new GameListAdapter.GameItemHolder(findViewById(R.id.ll_game));
                GameDownloadManager.getInstance(this).addListener(TAG, this);
                imageRequest.load(gameInfo.gameIcon).into(gameIconView);
                titleText.setText("《" + gameInfo.gameName + "》" + gift.giftName);
                // The count is wrapped in a font tag so Html.fromHtml colours only the number: a
                // giftRemain of 12 shows as "剩余12份" with 12 in red.
                final String remaining = "剩余<font color='#EA392C'>" + gift.giftRemain + "</font>份";
                remainText.setText(Html.fromHtml(remaining));
                detailText.setText(Html.fromHtml(gift.giftDetail));
                expireText.setText(DateUtils.formatShortDayTime(gift.expireData));
                usageText.setText(gift.giftUsage);
                codeText.setText("激活码：" + gift.giftCode);
                // The activation code row appears only once the gift has been received.
                codeLayout.setVisibility(gift.isReceive ? View.VISIBLE : View.GONE);
                conditionText.setText(gift.conditionLong);
                // The divider and the condition block are hidden together when conditionLong is
                // null or empty.
                conditionDivider.setVisibility(TextUtils.isEmpty(gift.conditionLong) ? View.GONE : View.VISIBLE);
                conditionLayout.setVisibility(TextUtils.isEmpty(gift.conditionLong) ? View.GONE : View.VISIBLE);
                GiftUtils.bindGiftButton(this, receiveButton, gift);
                // Styles the game button for the current state at once, without waiting for a
                // download event.
                onStatusChanged(gameInfo.gameId, gameInfo.state);
            } else { //此礼包已过期
                showDialogWithText(R.mipmap.ic_state_empty, "该礼包已过期", false);
            }
        }
    }

    @ViewClick(values = {R.id.action_receive, R.id.tv_copy, R.id.game_layout, R.id.action_button})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                GameActionHelper.handleActionClick(this, gameInfo, this.getPageName());
                break;
            case R.id.action_receive:
                GiftUtils.receiveGift(this, gameInfo, gift);
                break;
            case R.id.tv_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the bare code, without the "激活码：" prefix shown in codeText.
                ClipData clip = ClipData.newPlainText("礼包", gift.giftCode);
                clipboard.setPrimaryClip(clip);
                showToast("复制成功");
                break;
            case R.id.game_layout:
                // The game is handed to GameDetailActivity through DataCache under
                // "DetailGameInfo", not as an intent extra.
                DataCache.getInstance().put("DetailGameInfo", gameInfo);
                Intent intent = new Intent(this, GameDetailActivity.class);
                // 游戏图标作为共享元素过渡到游戏详情页
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, TransitionNameUtils.transitionName(gameIconView, "shareAnim")).toBundle();
                ActivityLauncher.launch(this, intent, bundle);
                break;
            default:
                break;
        }
    }

    @CallbackMethod(id = "receiveGift")
    private void onReceiveGift(Object... args) {
        // Redraws from the current gift after a receive so the code row and the button follow its
        // state.
        bindGift();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        // When the login changes, the details are requested again.
        loadGiftDetail();
    }

    @Override
    public void onStatusChanged(String gameid, int status) {
        if (gameid.equals(gameInfo.gameId)) {
            GameActionHelper.applyButtonText(this, gameInfo, gameHolder);
            gameHolder.actionButton.setBackgroundResource(android.R.color.transparent);
            gameHolder.actionButton.setTextColor(Color.parseColor("#FF404040"));

            if (TextUtils.isEmpty(gameInfo.downloadUrl)) {
                gameHolder.progressBar.setMax(0);
                gameHolder.progressBar.setProgress(0);
                gameHolder.actionButton.setEnabled(false);
                gameHolder.actionButton.setText("敬请期待");
            } else if (status != 201 && status != 198 && status != 193) {
                gameHolder.progressBar.setMax(100);
                gameHolder.progressBar.setProgress(100);
                gameHolder.actionButton.setTextColor(getResources().getColor(R.color.button_text_light));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Clears both hand-off entries so they are not left in the cache after this page closes.
        DataCache.getInstance().remove(KEY_GIFT);
        DataCache.getInstance().remove(KEY_GIFT_GAMEINFO);
        GameDownloadManager.getInstance(this).removeGroup(DOWNLOAD_GROUP_ID);
        GameDownloadManager.getInstance(this).removeListener(TAG);
    }

    @Override
    public String getPageName() {
        return "礼包详情页面";
    }
}
