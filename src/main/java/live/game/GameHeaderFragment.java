/*
 * Shows a game's detail header as a single row in a vertical recycler. setGameInfo stores the game
 * and either attaches the one-row adapter or asks the attached one to rebind. On each bind the
 * holder receives the game and then fills its sections one after another. When the row is
 * recycled, the holder's callback registrations are released.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import live.eyo.app.ui.home.game.model.GameInfo;

public class GameHeaderFragment extends BaseListFragment {

    private GameInfo gameInfo;

    public static GameHeaderFragment newInstance(int index, String title) {
        GameHeaderFragment fragment = new GameHeaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_recycle, null);
        setupStatusView(view);
        initRecycler(view);
        return view;
    }

    private void initRecycler(View view) {
        // The recycler is looked up here from the inflated view rather than by injection.
        recycler = view.findViewById(R.id.recycler);
        // Declares that the recycler's size may change with its adapter's content.
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, recycler));
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        refreshAdapter();
    }

    private void refreshAdapter() {
        // Returns until both a game and the recycler exist; a call to setGameInfo before
        // onCreateView only stores the game.
        if (gameInfo == null || recycler == null) return;
        // The first call attaches the adapter; later calls rebind the single row so it shows the
        // newly stored game.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new GameHeaderAdapter());
        } else {
            recycler.getAdapter().notifyDataSetChanged();
        }
    }

    class GameHeaderAdapter extends RecyclerView.Adapter {

        private GameHeaderAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseGameDetailHolder(LayoutInflater.from(getActivity()).inflate(R.layout.game_detail_head_content, parent, false), getActivity());

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderParent, int position) {
            BaseGameDetailHolder viewHolder = (BaseGameDetailHolder) holderParent;
            // gameInfo is read at bind time, so a rebind after setGameInfo rebuilds the whole
            // header from the new game.
            viewHolder.bind(gameInfo);
            viewHolder.bindServices();
            viewHolder.bindInformation();
            viewHolder.bindVideos();
            viewHolder.bindGoods();
            viewHolder.bindPlayList();
            viewHolder.bindRelated();
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // The type check guards the cast before the holder's callback registrations are
            // released.
            if (holder instanceof BaseGameDetailHolder) {
                ((BaseGameDetailHolder) holder).unregisterCallbacks();
            }
        }

        @Override
        public int getItemCount() {
            // Exactly one row: the header.
            return 1;
        }
    }
}
