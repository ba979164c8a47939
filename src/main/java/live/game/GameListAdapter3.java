/*
 * Shows a list of GameInfo entries as small game rows, each with an icon, a name, an optional
 * discount badge and an optional server-opening tag. When a row is tapped it opens the game detail
 * screen. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, and
 * bindHolder reads the entry at the given position from the list passed to the constructor. A tap
 * hands the tapped entry to the detail screen through DataCache, starts that screen with a
 * shared-element transition on the icon, and then reports a stats event carrying the game id.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameListAdapter3 extends RecyclerView.Adapter {
    private Context context;
    private List<GameInfo> games;

    /**
     * Built once in the constructor with rounded loading and reused for every row that gets bound.
     */
    private ImageRequest<Drawable> imageLoader;

    public GameListAdapter3(Context context, List<GameInfo> games) {
        this.context = context;
        this.games = games;
        this.imageLoader = ImageLoader.loadRounded(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns a GameViewHolder.
        bindHolder((GameViewHolder) holder, position);
    }

    public GameViewHolder createHolder(ViewGroup parent, final int viewType) {
        // Inflating with a null parent means the item root's XML layout attributes are not
        // applied.
        return new GameViewHolder(View.inflate(context, R.layout.item_game_small, null));
    }

    public void bindHolder(final GameViewHolder holder, int position) {
        final GameInfo info = games.get(position);
        holder.discountView.setText(info.gameDiscount);
        // TextUtils.isEmpty treats null as empty, so a null or empty discount hides the whole
        // badge container.
        holder.discountContainer.setVisibility(TextUtils.isEmpty(info.gameDiscount) ? View.GONE : View.VISIBLE);
        imageLoader.load(info.gameIcon + "?imageView2/2/w/160/h/160").into(holder.iconView);
        holder.nameView.setText(info.gameName);
        // services must be non-null. Only the first service's open time is checked: 0 days away
        // shows the today label, 1 day shows the tomorrow label, and any other result, including
        // past dates, hides the tag.
        if (info.services.size() == 0) {
            holder.openTag.setVisibility(View.GONE);
        } else {
            // Every branch sets the tag's visibility, so a recycled holder never keeps the tag
            // from the row it showed before.
            int daysFromToday = DateUtils.daysFromToday(info.services.get(0).opentime);
            if (daysFromToday == 0) {
                holder.openTag.setVisibility(View.VISIBLE);
                holder.openTag.setText("今日新服");
            } else if (daysFromToday == 1) {
                holder.openTag.setVisibility(View.VISIBLE);
                holder.openTag.setText("明日新服");
            } else {
                holder.openTag.setVisibility(View.GONE);
            }
        }

        // The bound entry is stored on the row view, and the click handler reads it back from the
        // view rather than from the captured variable.
        holder.itemView.setTag(info);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickThrottle.allowClick() returns false, the tap does nothing at all: no
                // navigation and no stats event.
                if (!ClickThrottle.allowClick()) {
                    return;
                }

                GameInfo data = (GameInfo) v.getTag();
                // The Intent carries no extras, so the tapped GameInfo reaches the detail screen
                // only through this cache key.
                DataCache.getInstance().put("DetailGameInfo", data);
                // context must be an Activity, otherwise this cast throws ClassCastException on
                // the first tap.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) context,
                        TransitionNameUtils.create(holder.iconView, "shareAnim"));
                ActivityLauncher.start(context,
                        new Intent(context, GameDetailActivity.class),
                        options.toBundle());

                Map<String, Object> stats = new HashMap<>();
                stats.put("gameId", data.gameId);
                StatsReporter.onEvent(context, "230", stats);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so bindHolder is never reached with it.
        return games == null ? 0 : games.size();
    }

    public class GameViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.icon)
        private ImageView iconView;
        @ViewInject(R.id.game_discount_container)
        private FrameLayout discountContainer;
        @ViewInject(R.id.game_discount)
        private TextView discountView;
        @ViewInject(R.id.name)
        private TextView nameView;
        @ViewInject(R.id.open)
        private TextView openTag;

        public GameViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }
}
