/*
 * Shows games as child rows of a sectioned recycler and reuses GameListAdapter.GameItemHolder for
 * the row layout and binding. getChildCount reports the whole games list for whatever section it
 * is asked about, and bindChild indexes games by section.row. Binding runs three holder calls in
 * order: base info with the icon request, then banner or video with the cover and banner requests,
 * then state. The adapter is itself the click listener, and onClick hands the tapped game to
 * GameActionHelper with a fixed source label.
 */
package live.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameListAdapter2 extends SectionedRecyclerAdapter implements View.OnClickListener {

    private Context context;

    private List<GameInfo> games;


    private ImageRequest<Drawable> videoCoverRequest;

    /**
     * 图标的特殊处理对象
     */
    private ImageRequest<Drawable> iconRequest;
    private ImageRequest<Drawable> bannerRequest;

    public GameListAdapter2(Context context, CustomRecycler recycler, List<GameInfo> games) {
        super(recycler);
        this.context = context;
        this.games = games;
        this.videoCoverRequest = ImageLoader.loadPlain(this.context);
        this.iconRequest = ImageLoader.loadRounded(this.context);
        this.bannerRequest = ImageLoader.loadRoundedWithRadius(this.context, 6);
    }

    @Override
    public int getChildCount(int section) {
        // A null list yields zero rows instead of throwing.
        return games == null ? 0 : games.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.include_game_item, parent, false);
        return new GameListAdapter.GameItemHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection section) {
        GameInfo model = games.get(section.row);
        bindGameItem((GameListAdapter.GameItemHolder) holder, section, model);
    }

    private void bindGameItem(GameListAdapter.GameItemHolder holder, IndexSection section, GameInfo model) {
        // Passing this as the click listener means any view wired with it must carry its GameInfo
        // as the tag, because onClick casts the tag.
        holder.bind(context, model, section, iconRequest, this);
        holder.bindBanner(context, model, section, videoCoverRequest, this.bannerRequest);
        holder.bindState(this.context, model, 68);
    }

    @Override
    public void onClick(View view) {
        GameInfo game = (GameInfo) view.getTag();
        GameActionHelper.handleActionClick(context, game, "专题详情");
    }
}
