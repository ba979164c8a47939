/*
 * Drives the buyer home list by extending GoodsAdapter2 with a header on every section and, in
 * empty mode, an empty-state footer. The section-0 header is bound through HeaderHolder. It shows
 * either a login panel, or order counts with up to two featured games. It also shows a sort label,
 * a grid icon and a game filter, all read from the adapter's own fields. Setters store sortType,
 * gridMode, emptyMode and selectedGame on the adapter, and the header reflects them on its next
 * bind. Header taps either start activities on the host context or report back through
 * HeaderListener for game selection and scrolling.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.transaction.buyer.BuyerOrderPagerActivity;
import live.eyo.app.ui.home.transaction.buyer.CollectAndHistoryActivity;
import live.eyo.app.ui.home.transaction.buyer.SelectGameActivity;
import live.eyo.app.ui.home.transaction.buyer.TransDynamicActivity;
import live.eyo.app.ui.home.transaction.buyer.TransMyPlayedActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.TransBuyHeaderModel;
import live.eyo.app.ui.home.usercenter.LoginActivity;

public class BuyerHeaderAdapter extends GoodsAdapter2 {

    /**
     * View types returned by getHeaderViewType and getFooterViewType and matched in the create
     * methods to pick this class's holders over the parent's.
     */
    public static final int TYPE_HEADER = 1054;
    public static final int TYPE_EMPTY = 1055;

    /**
     * 0, 1 and 2 select the three sort labels in HeaderHolder.bind; any other value leaves the
     * label as it was.
     */
    private int sortType;

    /**
     * Used to start activities and read resources, and cast to BaseActivity in bindHeader for the
     * login check.
     */
    private Context hostContext;
    private LayoutInflater layoutInflater;
    /**
     * Supplies the order counts and featured games; it is pushed only into the section-0 header.
     */
    private TransBuyHeaderModel headerModel;
    private boolean gridMode;

    /**
     * When true, every section's footer becomes the empty-state footer.
     */
    private boolean emptyMode;

    /**
     * Current game filter, where null means all games; read by HeaderHolder.refreshGameFilter.
     */
    private GameInfo selectedGame;

    private HeaderListener listener;

    /**
     * Last inflated header root, kept so the grid switch can report its bottom edge as a scroll
     * distance; each new header inflate replaces it.
     */
    private View headerView;

    public BuyerHeaderAdapter(Context context, CustomRecycler recycler, List<GoodsInfo> list, TransBuyHeaderModel headerModel, int sellerMode) {
        super(context, recycler, list, sellerMode);
        this.hostContext = context;
        this.headerModel = headerModel;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(HeaderListener listener) {
        this.listener = listener;
    }

    /**
     * HeaderHolder.bind reads sortType, so the new label appears once the header is bound again.
     */
    public void setSortType(int type) {
        this.sortType = type;
        refreshHeader();
    }

    /**
     * Only adapter position 0 is notified, and bindHeader pushes the model only into the section-0
     * header; the non-null payload marks this as a partial change.
     */
    public void setHeaderModel(TransBuyHeaderModel headerModel) {
        this.headerModel = headerModel;
        notifyItemChanged(0, "");
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        refreshHeader();
    }

    /**
     * Also sets the inherited hideActions flag, which is true while a game is selected. Nothing is
     * redrawn here, so the filter label changes on the next header bind or refreshGameFilter call.
     */
    public void setSelectedGame(GameInfo info) {
        selectedGame = info;
        hideActions = (selectedGame != null);
    }

    public void setEmptyMode(boolean emptyMode) {
        this.emptyMode = emptyMode;
        refreshHeader();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            headerView = layoutInflater.inflate(R.layout.header_buyermode_goods, null);
            return new HeaderHolder(headerView);
        }
        return super.createHeaderViewHolder(parent, viewType);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection se) {
        super.bindHeader(holder, se);
        // Headers of later sections get only the parent's binding.
        if (se.section == 0 && holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            // hostContext must be a BaseActivity. isLoggedIn decides whether the login panel or the
            // stats and games panels are shown.
            headerHolder.bind(headerModel, ((BaseActivity)hostContext).isLoggedIn());
        }
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            return new EmptyHolder(layoutInflater.inflate(R.layout.empty_buyerhome_nodata , null));
        }
        return super.createFooterViewHolder(parent, viewType);
    }

    @Override
    public void bindFooter(RecyclerView.ViewHolder holder, IndexSection se) {
        if (holder instanceof EmptyHolder) {
            EmptyHolder emptyHolder = (EmptyHolder) holder;
            emptyHolder.showMessage(R.mipmap.ic_null_gamecenter, "暂无账号出售", false);
            // Shifts the empty content up by 50 dp, converted to pixels for the screen density.
            emptyHolder.setOffsetY(DensityUtils.dpToPx(hostContext, -50.0F));
        }
    }

    @Override
    public int getFooterViewType(int section) {
        // Empty mode overrides the parent's footer type for every section.
        if (emptyMode) return TYPE_EMPTY;
        return super.getFooterViewType(section);
    }

    @Override
    public int getHeaderViewType(int section) {
        // Every section gets the same header type; bindHeader fills HeaderHolder content only for
        // section 0.
        return TYPE_HEADER;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        /**
         * Filled from these ids by ViewInjector.inject in the constructor, so these fields are
         * null until it runs.
         */
        @ViewInject(R.id.game_filter_panel) private FrameLayout loginPanel;
        @ViewInject(R.id.order_mine_panel) private LinearLayout statsPanel;
        @ViewInject(R.id.trans_mine_unpaid) private TextView unpaidCountView;
        @ViewInject(R.id.trans_mine_payed) private TextView payedCountView;
        @ViewInject(R.id.trans_mine_all) private TextView allCountView;
        @ViewInject(R.id.two_games_container) private LinearLayout goodsPanel;
        @ViewInject(R.id.first_game_item) private RelativeLayout firstGameItem;
        @ViewInject(R.id.first_game_icon) private ImageView firstGameIcon;
        @ViewInject(R.id.first_game_name) private TextView firstGameName;
        @ViewInject(R.id.first_game_count) private TextView firstGameCount;
        @ViewInject(R.id.second_game_item) private RelativeLayout secondGameItem;
        @ViewInject(R.id.second_game_icon) private ImageView secondGameIcon;
        @ViewInject(R.id.second_game_name) private TextView secondGameName;
        @ViewInject(R.id.second_game_count) private TextView secondGameCount;
        @ViewInject(R.id.sort_label) private TextView sortLabel;
        @ViewInject(R.id.grid_normal_switcher) private ImageView gridToggleIcon;
        @ViewInject(R.id.game_filter_label) private TextView gameFilterLabel;
        @ViewInject(R.id.game_filter_cancel) private ImageView gameFilterArrow;
        @ViewInject(R.id.two_games_divider) private View divider;

        public HeaderHolder(View itemView) {
            super(itemView);
            // Must run before bind or any click handling, since every @ViewInject field is null
            // until then.
            ViewInjector.inject(this, itemView);
        }

        /**
         * uiReadyState is the login state. When logged in, the stats panel shows, plus the
         * featured games panel if itemList has at least one game; when logged out, only the login
         * panel shows.
         */
        public void bind(TransBuyHeaderModel model, boolean uiReadyState) {
            if (uiReadyState) {
                loginPanel.setVisibility(View.GONE);
                statsPanel.setVisibility(View.VISIBLE);
                if (model.itemList != null && model.itemList.size() > 0) {
                    goodsPanel.setVisibility(View.VISIBLE);
                    bindGameItems(model.itemList);
                } else {
                    goodsPanel.setVisibility(View.GONE);
                }
            } else {
                loginPanel.setVisibility(View.VISIBLE);
                statsPanel.setVisibility(View.GONE);
                goodsPanel.setVisibility(View.GONE);
            }

            // Negative counts show as 0; for example notPayOrderNum -1 gives "0" and 3 gives "3".
            unpaidCountView.setText(model.notPayOrderNum < 0 ? "0" : (model.notPayOrderNum + ""));
            payedCountView.setText(model.payedOrderNum < 0 ? "0" : (model.payedOrderNum + ""));
            allCountView.setText(model.allOrderNum < 0 ? "0" : (model.allOrderNum + ""));

            if (sortType == 0) {
                sortLabel.setText("最新发布");
            } else if (sortType == 1) {
                sortLabel.setText("价格最低");
            } else if (sortType == 2) {
                sortLabel.setText("价格最高");
            }

            // The icon follows the adapter's gridMode field, not any state kept in the holder.
            gridToggleIcon.setImageResource(gridMode ? R.mipmap.ic_switcher_grid : R.mipmap.ic_switcher_normal);

            refreshGameFilter();

        }

        /**
         * Public so the filter line can be refreshed on its own. With no selected game it shows
         * the all-games label in the main text colour and hides the cancel icon; otherwise it
         * shows the game's name in main_recprd_red with the cancel icon visible.
         */
        public void refreshGameFilter(){
            if (selectedGame == null) {
                gameFilterArrow.setVisibility(View.GONE);
                gameFilterLabel.setText("全部游戏");
                gameFilterLabel.setTextColor(hostContext.getResources().getColor(R.color.colorMainText));
            } else {
                gameFilterArrow.setVisibility(View.VISIBLE);
                gameFilterLabel.setText(selectedGame.gameName);
                gameFilterLabel.setTextColor(hostContext.getResources().getColor(R.color.main_recprd_red));
            }
        }

        /**
         * The caller ensures the list has at least one game, and only the first two are used. Each
         * item view's tag holds its GameInfo, which onItemClick hands to the listener.
         */
        private void bindGameItems(List<GameInfo> goodsList) {
            GameInfo info = goodsList.get(0);
            gameIconLoader.load(info.gameIcon).into(firstGameIcon);
            firstGameName.setText(info.gameName);
            firstGameCount.setText(info.onsaleNum + "个账号在售");
            firstGameItem.setTag(info);
            if (goodsList.size() > 1) {
                divider.setVisibility(View.VISIBLE);
                secondGameItem.setVisibility(View.VISIBLE);
                GameInfo secondInfo = goodsList.get(1);
                gameIconLoader.load(secondInfo.gameIcon).into(secondGameIcon);
                secondGameName.setText(secondInfo.gameName);
                secondGameCount.setText(secondInfo.onsaleNum + "个账号在售");
                secondGameItem.setTag(secondInfo);
            } else {
                // INVISIBLE rather than GONE keeps the second slot's space in the layout.
                divider.setVisibility(View.INVISIBLE);
                secondGameItem.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The ViewClick annotation routes taps on each listed id to this method, and every listed
         * id has a case below.
         */
        @ViewClick(values = {R.id.btn_goto_login,
                    R.id.header_trans_order_unpaid,
                    R.id.header_trans_order_payed,
                    R.id.header_trans_order_all,
                    R.id.trans_mine_trans,
                    R.id.trans_mine_sold,
                    R.id.trans_my_played,
                    R.id.first_game_item,
                    R.id.second_game_item,
                    R.id.btn_grid_switcher,
                    R.id.select_game_area,
                    R.id.game_filter_cancel,
                    R.id.trans_dynamic})
        public void onItemClick(View view) {
            Intent intent = null;
            switch (view.getId()) {
                case R.id.btn_goto_login:
                    intent = new Intent(hostContext, LoginActivity.class);
                    hostContext.startActivity(intent);
                    break;
                case R.id.header_trans_order_all:
                    // The page extra picks the order tab: 0 for all, 1 for unpaid, 2 for paid.
                    intent = new Intent(hostContext, BuyerOrderPagerActivity.class);
                    intent.putExtra("page", 0);
                    hostContext.startActivity(intent);
                    break;
                case R.id.header_trans_order_unpaid:
                    intent = new Intent(hostContext, BuyerOrderPagerActivity.class);
                    intent.putExtra("page", 1);
                    hostContext.startActivity(intent);
                    break;
                case R.id.header_trans_order_payed:
                    intent = new Intent(hostContext, BuyerOrderPagerActivity.class);
                    intent.putExtra("page", 2);
                    hostContext.startActivity(intent);
                    break;
                case R.id.trans_mine_trans:
                    // The type extra is 1 here and 0 for trans_mine_sold.
                    intent = new Intent(hostContext, CollectAndHistoryActivity.class);
                    intent.putExtra("type", 1);
                    hostContext.startActivity(intent);
                    break;
                case R.id.trans_mine_sold:
                    intent = new Intent(hostContext, CollectAndHistoryActivity.class);
                    intent.putExtra("type", 0);
                    hostContext.startActivity(intent);
                    break;
                case R.id.btn_grid_switcher:
                    // This handler only ever sets grid mode to true. The scroll distance is the
                    // header's bottom edge in pixels, and headerView must already be inflated.
                    setGridMode(true);
                    if (listener != null) listener.onScrollRequested(headerView.getBottom());
                    break;
                case R.id.first_game_item:
                // Both items carry their GameInfo as a tag set in bindGameItems; without a
                // listener the tap is dropped.
                case R.id.second_game_item:
                    if (listener != null) listener.onGameSelected((GameInfo) view.getTag());
                    break;
                case R.id.game_filter_cancel:
                    // Passes null, the same value refreshGameFilter treats as all games.
                    if (listener != null) listener.onGameSelected(null);
                    break;
                case R.id.select_game_area:
                    hostContext.startActivity(new Intent(hostContext, SelectGameActivity.class));
                    break;
                case R.id.trans_my_played:
                    intent = new Intent(hostContext, TransMyPlayedActivity.class);
                    hostContext.startActivity(intent);
                    break;
                case R.id.trans_dynamic:
                    intent = new Intent(hostContext, TransDynamicActivity.class);
                    hostContext.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Empty-state footer that shows an icon, a text and an optional hint, and can be shifted
     * vertically.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {

        private RelativeLayout emptyRoot;
        private View placeholderView;
        private View contentView;
        private ImageView emptyIcon;
        private TextView emptyText;
        private TextView emptyHint;

        public EmptyHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Children are looked up inside empty_root; if the layout has no empty_root, the method
         * returns before looking them up and they stay null.
         */
        public void bindViews(View view) {
            emptyRoot = (RelativeLayout) view.findViewById(R.id.empty_root);
            if (emptyRoot == null) return;
            placeholderView = emptyRoot.findViewById(R.id.place_holder);
            contentView = emptyRoot.findViewById(R.id.content_holder);
            emptyIcon = (ImageView) emptyRoot.findViewById(R.id.empty_icon);
            emptyText = (TextView) emptyRoot.findViewById(R.id.empty_text);
            emptyHint = (TextView) emptyRoot.findViewById(R.id.empty_hint);
        }

        public void showMessage(int iconId, String text, boolean showHint) {
            emptyIcon.setImageResource(iconId);
            emptyText.setText(text);
            emptyHint.setVisibility(showHint ? View.VISIBLE : View.GONE);
            setContentVisible(true);
        }

        public void setContentVisible(boolean visible) {
            emptyRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The placeholder is hidden in both states; only the root and the content follow the
            // visible flag.
            placeholderView.setVisibility(View.GONE);
            contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setOffsetY(int offsetY) {
            // Translation moves the drawn content by pixels without changing its layout size.
            contentView.setTranslationY(offsetY);
        }
    }

    /**
     * The host implements this to react to game taps, where null means no game, and to scroll by a
     * pixel distance, which is the header's bottom edge.
     */
    public interface HeaderListener {
        public void onGameSelected(GameInfo info);
        public void onScrollRequested(int distance);
    }
}
