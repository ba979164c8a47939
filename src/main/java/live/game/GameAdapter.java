/*
 * Binds a list of GameInfo rows into item_game views and opens the game detail screen on a tap.
 * One rounded image request is built in the constructor and reused by every holder for icons. Each
 * bind fills the icon, name and discount badge, and picks an opening label from the first
 * service's open time. A tap puts the model in DataCache and starts the detail activity with a
 * shared-element transition from the icon.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameAdapter extends BaseListAdapter<GameInfo> {

    /**
     * Created once in the constructor and shared by every holder, so the rounded loader is not
     * rebuilt per row.
     */
    private ImageRequest<Drawable> imageLoader;

    public GameAdapter(Context context, List<GameInfo> list) {
        super(context, list);
        imageLoader = ImageLoader.loadRounded(context);
    }

    @NonNull
    @Override
    public BaseListAdapter<GameInfo>.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_game, parent, false);
        return new GameViewHolder(view);
    }

    public class GameViewHolder extends BaseListAdapter<GameInfo>.BaseItemHolder {

        @ViewInject(R.id.gameIcon)
        private ImageView iconView;
        @ViewInject(R.id.nameText)
        private TextView nameText;
        @ViewInject(R.id.disCountContainer)
        private FrameLayout discountContainer;
        @ViewInject(R.id.disCountText)
        private TextView discountText;
        @ViewInject(R.id.openingText)
        private TextView openingText;

        public GameViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindData(GameInfo gameInfo){
            super.bindData(gameInfo);

            // The fixed query suffix is appended to the raw gameIcon URL before loading.
            imageLoader.load(gameInfo.gameIcon + "?imageView2/2/w/160/h/160").into(iconView);
            nameText.setText(gameInfo.gameName);
            discountText.setText(gameInfo.gameDiscount);
            // TextUtils.isEmpty treats null and "" alike, so a game with no discount hides the
            // whole badge rather than showing an empty box.
            discountContainer.setVisibility(TextUtils.isEmpty(gameInfo.gameDiscount) ? View.GONE : View.VISIBLE);

            // Every branch sets the label's visibility, because a recycled holder would otherwise
            // keep the previous game's label. Only services.get(0) is read: daysFromToday 0 gives
            // the same-day text, 1 gives the next-day text, and any other result, such as 2 or -1,
            // hides the label.
            if(gameInfo.services.size() == 0) openingText.setVisibility(View.GONE);
            else{
                int day = DateUtils.daysFromToday(gameInfo.services.get(0).opentime);
                if(day == 0) {
                    openingText.setVisibility(View.VISIBLE);
                    openingText.setText("今日新服");
                }
                else if(day == 1) {
                    openingText.setVisibility(View.VISIBLE);
                    openingText.setText("明日新服");
                }
                else{
                    openingText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onItemClick(GameInfo model) {
            // The detail screen gets its model through DataCache under the key DetailGameInfo; the
            // intent carries no extras.
            DataCache.getInstance().put("DetailGameInfo", model);
            Intent intent = new Intent(context, GameDetailActivity.class);
            // context must be an Activity or this cast throws; the icon view, named shareAnim, is
            // the shared element of the transition.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, TransitionNameUtils.create(iconView, "shareAnim"));
            ActivityLauncher.startActivityWithOptions(context, intent, options.toBundle());
        }
    }
}
