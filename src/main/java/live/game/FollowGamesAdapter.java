/*
 * Adapts the game list adapter into a followed-games list with its own row layout. For each row,
 * bindChild runs the inherited binding and then sets four entry icons, the follow button and the
 * divider from a GameInfo held in the inherited sections. Each clickable view carries that
 * GameInfo as its tag. A follow tap is passed on to an optional OnGameClickListener, and an entry
 * tap opens the game detail screen on a chosen pager after storing the GameInfo in DataCache.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class FollowGamesAdapter extends GameListAdapter {
    /**
     * Gets follow-button taps. It stays null until setListener is called, and while it is null
     * those taps do nothing.
     */
    private OnGameClickListener listener;

    public FollowGamesAdapter(Context context, CustomRecycler recyclerView, List<GameInfo> gamesList) {
        // The fourth argument of the base constructor is passed as null.
        super(context, recyclerView, gamesList, null);
    }

    public void setListener(OnGameClickListener listener) {
        this.listener = listener;
    }
    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(LayoutInflater.from(context).inflate(R.layout.item_game_5, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {

        // The row's GameInfo comes from the inherited sections. Its gameId becomes the
        // IndexSection label, and the IndexSection is stored in the inherited holderMap under
        // indexOf(indexSection) as a string key.
        GameInfo gameInfo = sections.get(indexSection.section).getItem(indexSection.row);
        indexSection.label = gameInfo.gameId;
        holderMap.put(indexOf(indexSection) + "", indexSection);
        GameViewHolder gameViewHolder = (GameViewHolder) holder;
        // Visibility setup receives cardWidth with 0x20 ORed in. The shared bind then runs with
        // this adapter as the click listener, and the lines below override the follow-specific
        // views.
        GameActionHelper.setViewVisibilities(gameViewHolder, cardWidth | 0x20);
        gameViewHolder.bind(context, gameInfo, indexSection, imageRequests, this);

        // Each entry icon switches to its none variant when its count is zero or negative.
        gameViewHolder.serviceIcon.setImageResource(gameInfo.serviceAmount > 0 ? R.mipmap.icon_service : R.mipmap.icon_service_none);
        gameViewHolder.giftIcon.setImageResource(gameInfo.giftAmount > 0 ? R.mipmap.icon_gift : R.mipmap.icon_gift_none);
        gameViewHolder.transactionIcon.setImageResource(gameInfo.transactionAmount > 0 ? R.mipmap.icon_transation : R.mipmap.icon_transaction_none);
        gameViewHolder.informationIcon.setImageResource(gameInfo.informationAmount > 0 ? R.mipmap.icon_information : R.mipmap.icon_info_none);

        // The text and background both depend on followState, so a caller that changes followState
        // must rebind the row to update the button.
        gameViewHolder.followButton.setText(gameInfo.followState ? "已关注" : "关注");
        gameViewHolder.followButton.setBackgroundResource(gameInfo.followState?R.drawable.rect_gradient_grey5 : R.drawable.rect_gradient_accent_25);

        // The same GameInfo is tagged on the follow button and the four entry layouts, so onClick
        // and onEntryClick can read it back from whichever view was tapped.
        gameViewHolder.followButton.setTag(gameInfo);
        gameViewHolder.followButton.setOnClickListener(this);
        gameViewHolder.serviceLayout.setTag(gameInfo);
        gameViewHolder.giftLayout.setTag(gameInfo);
        gameViewHolder.transactionLayout.setTag(gameInfo);
        gameViewHolder.informationLayout.setTag(gameInfo);

        // Only the last row of each section hides the divider; with 5 children, row 4 hides it and
        // rows 0 to 3 show it.
        if (indexSection.row == getChildCount(indexSection.section) - 1) {
            gameViewHolder.bottomDivider.setVisibility(View.GONE);
        } else {
            gameViewHolder.bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only follow_button is handled. This method does not change followState or the button; it
        // only forwards the tagged GameInfo.
        switch (v.getId()) {
            case R.id.follow_button:
                GameInfo gameInfo = (GameInfo) v.getTag();
                if (listener != null) {
                    listener.onGameClick(gameInfo);
                }
                break;
        }
    }

    public interface OnGameClickListener{
        void onGameClick(GameInfo gameInfo);
    }
    /**
     * Non-static so it can use the adapter's context when it starts the detail activity.
     */
    public class GameViewHolder extends GameItemHolder {


        @ViewInject(R.id.button_service_layout)
        private LinearLayout serviceLayout;
        @ViewInject(R.id.button_gift_layout)
        private LinearLayout giftLayout;
        @ViewInject(R.id.button_transaction_layout)
        private LinearLayout transactionLayout;
        @ViewInject(R.id.button_information_layout)
        private LinearLayout informationLayout;

        @ViewInject(R.id.service_icon)
        private ImageView serviceIcon;
        @ViewInject(R.id.gift_icon)
        private ImageView giftIcon;
        @ViewInject(R.id.transaction_icon)
        private ImageView transactionIcon;
        @ViewInject(R.id.information_icon)
        private ImageView informationIcon;


        @ViewInject(R.id.follow_button)
        private TextView followButton;

        @ViewInject(R.id.divider_2)
        private View bottomDivider;

        public GameViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }


        @ViewClick(values = {R.id.button_transaction_layout,
                R.id.button_service_layout,
                R.id.button_gift_layout,
                R.id.button_information_layout})
        private void onEntryClick(View v) {
            Intent intent = new Intent(context, GameDetailActivity.class);

            // The service entry asks for pager 3, and the transaction, gift and information
            // entries all ask for pager 0.
            switch (v.getId()) {
                case R.id.button_transaction_layout:
                    intent.putExtra("defaultPager", 0);
                    break;
                case R.id.button_service_layout:
                    intent.putExtra("defaultPager", 3);
                    break;
                case R.id.button_gift_layout:
                    intent.putExtra("defaultPager", 0);
                    break;
                case R.id.button_information_layout:
                    intent.putExtra("defaultPager", 0);
                    break;
            }

            // The intent is built on every tap but is launched only when ClickThrottle allows it.
            // Before launch, the GameInfo goes into DataCache under DetailGameInfo, and the scene
            // transition pairs iconView with shareAnim. The context must be an Activity, or the
            // cast throws ClassCastException.
            if (ClickThrottle.allowClick()) {
                GameInfo gameInfo = (GameInfo) v.getTag();
                DataCache.getInstance().put("DetailGameInfo", gameInfo);
                ActivityLauncher.startActivity(context, intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, TransitionNameUtils.pair(iconView, "shareAnim")).toBundle());
            }

        }
    }

}
