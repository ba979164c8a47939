/*
 * Shows a single-column list for choosing a game, one row per GameInfo with its icon, name and
 * on-sale count. Tapping a row publishes the chosen game through CallbackDispatcher under
 * "selectedGame" and "TransactionBuyFragment". It then leaves the screen with onBackPressed, so
 * the context passed in must be a BaseActivity.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameListAdapter4 extends SectionedRecyclerAdapter {

    private Context context;
    private List<GameInfo> games;
    private ImageRequest<Drawable> imageLoader;
    private LayoutInflater inflater;

    public GameListAdapter4(Context context, CustomRecycler recycler, List<GameInfo> games) {
        super(recycler);
        this.context = context;
        this.games = games;
        imageLoader = ImageLoader.loadRounded(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getChildCount(int section) {
        if (games == null) return 0;
        // One row per game; the section index is not used.
        return games.size();
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection se) {
        GameHolder gameHolder = (GameHolder) holder;
        GameInfo info = games.get(se.row);
        gameHolder.bind(info);
        // The click reads this tag, so a recycled view reports the game it currently shows.
        gameHolder.itemView.setTag(info);
        gameHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameInfo info = (GameInfo) view.getTag();
                // The selection is dispatched before the next line goes back, and that line's cast
                // needs the context to be a BaseActivity.
                CallbackDispatcher.getInstance().invokeCallbacks("selectedGame", "TransactionBuyFragment", true, info);
                ((BaseActivity) context).onBackPressed();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new GameHolder(inflater.inflate(R.layout.adapter_buyer_selectgame, null));
    }

    public class GameHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.game_icon) private ImageView icon;
        @ViewInject(R.id.game_name) private TextView name;
        @ViewInject(R.id.game_count) private TextView count;

        /**
         * Construct a new RecyclerView ViewHolder, based on the given itemView.
         *
         * @param itemView The inflated View of a single list item from the adapter.
         */
        public GameHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(GameInfo info) {
            imageLoader.load(info.gameIcon).into(icon);
            name.setText(info.gameName);
            // Shows the on-sale count followed by a fixed suffix; for example 12 becomes
            // "12个账号在售".
            count.setText(info.onsaleNum + "个账号在售");
        }
    }
}
