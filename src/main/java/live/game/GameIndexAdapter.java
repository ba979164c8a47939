/*
 * Lists games two per row for picking one. Each child row shows the games at indexes 2r and 2r+1
 * of the list, and hides the second slot when that entry is missing or unnamed. The adapter itself
 * is the click listener for both slots. A tap reads the slot's GameIndexInfo tag, copies it into a
 * new GameInfo and hands it to the optional GameSelectListener.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.transaction.model.GameIndexInfo;

public class GameIndexAdapter extends SectionedRecyclerAdapter implements View.OnClickListener{

    protected GameSelectListener listener;

    protected Context context;
    protected List<GameIndexInfo> games;
    protected LayoutInflater inflater;
    protected ImageRequest<Drawable> imageLoader;

    public GameIndexAdapter(Context context, CustomRecycler recycler, List<GameIndexInfo> games) {
        super(recycler);
        this.context = context;
        this.games = games;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.loadRounded(context);
    }

    @Override
    public int getChildCount(int section) {
        if (games == null) return 0;
        // Each row holds two games, so the count rounds up: 5 games give 5/2 + 1 = 3 rows, and 4
        // games give 2.
        return games.size() % 2 == 0 ? games.size()/2 : games.size()/2 + 1;
    }

    public void setListener(GameSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection se) {
        GameIndexHolder indexHolder = (GameIndexHolder) holder;
        int count = games.size();
        // Row r starts at index 2r. For example, with 5 games row 2 shows index 4, and index 5 is
        // past count - 1 = 4, so the second slot hides.
        GameIndexInfo info = games.get(se.row * 2);
        indexHolder.firstName.setText(info.gameName);
        // The same fixed query suffix is added to both icon URLs.
        imageLoader.load(info.gameIcon + "?imageView2/2/w/160/h/160").into(indexHolder.firstIcon);
        indexHolder.firstContainer.setTag(info);
        // INVISIBLE keeps the slot's space, and an entry with an empty name is treated as absent.
        if (se.row * 2 + 1 > count - 1 || TextUtils.isEmpty(games.get(se.row * 2 + 1).gameName)) {
            indexHolder.secondContainer.setVisibility(View.INVISIBLE);
        } else {
            indexHolder.secondContainer.setVisibility(View.VISIBLE);
            GameIndexInfo secondInfo = games.get(se.row * 2 + 1);
            indexHolder.secondName.setText(secondInfo.gameName);
            imageLoader.load(secondInfo.gameIcon + "?imageView2/2/w/160/h/160").into(indexHolder.secondIcon);
            indexHolder.secondContainer.setTag(secondInfo);
        }
        // Listeners are set on every bind; the tags set above tell onClick which game a recycled
        // view now shows.
        indexHolder.firstContainer.setOnClickListener(this);
        indexHolder.secondContainer.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new GameIndexHolder(inflater.inflate(R.layout.adapter_game_index, null));
    }

    @Override
    public void onClick(View view) {
        GameIndexInfo info = (GameIndexInfo) view.getTag();
        // Only the id, name and icon are copied into the GameInfo that is passed on.
        GameInfo selectedGame = new GameInfo();
        selectedGame.gameId = info.gameId;
        selectedGame.gameName = info.gameName;
        selectedGame.gameIcon = info.gameIcon;
        if (listener != null) listener.onGameSelected(selectedGame);
    }

    public class GameIndexHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.first_container) private LinearLayout firstContainer;
        @ViewInject(R.id.first_game_icon) private ImageView firstIcon;
        @ViewInject(R.id.first_game_name) private TextView firstName;
        @ViewInject(R.id.second_container) private LinearLayout secondContainer;
        @ViewInject(R.id.second_game_icon) private ImageView secondIcon;
        @ViewInject(R.id.second_game_name) private TextView secondName;
        @ViewInject(R.id.third_container) private LinearLayout thirdContainer;

        /**
         * Construct a new RecyclerView ViewHolder, based on the given itemView.
         *
         * @param itemView The inflated View of a single list item from the adapter.
         */
        public GameIndexHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }

    public interface GameSelectListener {
        void onGameSelected(GameInfo info);
    }
}
