/*
 * Sectioned game list adapter that starts with one TYPE_MAIN section wrapping the given list.
 * bindChild fetches the GameInfo for a section and row, labels its IndexSection with the gameId,
 * records it in holderMap by adapter position, and fills a GameItemHolder with button state, text,
 * icon, tags, a server badge and a rank. Download state changes come in through onStatusChanged,
 * which redraws the recorded rows for that gameId unless a subclass chooses to rebuild its
 * sections. Action button taps go to GameActionHelper with the referer, and row taps open the
 * detail screen with the icon as the shared element.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hw.ycshareelement.transition.ShareElementInfo;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

/**
 * 游戏列表Adapter.
 */

public class GameListAdapter extends SectionedRecyclerAdapter
        implements View.OnClickListener, StatusListener {

    protected List<GameInfo> gameList;
    protected List<Section<GameInfo>> sections;
    protected LinearLayoutManager layoutManager2;
    protected Context context;

    protected HeaderHolder headerHolder;
    protected ImageRequest<Drawable> imageRequests;

    /**
     * Maps an adapter position, as a string, to the IndexSection last bound there; rebinding a
     * position overwrites its entry, and onStatusChanged scans it to find rows by gameId.
     */
    protected Map<String, IndexSection> holderMap;
    protected LayoutInflater inflater;

    protected static final int COLUMN_COUNT_SMALL = 2;
    protected static final int COLUMN_COUNT_LARGE = 3;

    /**
     * Header view types for sections; the initial section uses TYPE_MAIN.
     */
    public static final int TYPE_ALL = 8888892;
    public static final int TYPE_MAIN = 8888893;
    public static final int TYPE_SECOND = 8888894;
    public static final int TYPE_THIRD = 8888895;

    /**
     * Set through setShowRank; when true, bindChild uses bindStateWithFlags and also passes
     * cardHeight.
     */
    protected boolean compactMode;
    /**
     * Passed as the visibilityInList argument of bindState and bindStateWithFlags; cardHeight goes
     * as extraVisibilities in compact mode.
     */
    protected int cardWidth = 68;
    protected int cardHeight = 128;

    protected CustomRecycler recyclerView;

    private String referer;

    public GameListAdapter(Context context, CustomRecycler recyclerView, List<GameInfo> list) {
        // Builds the adapter without a header container, so headerHolder stays null.
        this(context, recyclerView, list, null);
    }

    public GameListAdapter(Context context, CustomRecycler recyclerView,
                           List<GameInfo> list, FrameLayout container) {
        super(recyclerView, container);
        this.context = context;
        this.recyclerView = recyclerView;
        gameList = list;

        // The cast below assumes the recycler already has a LinearLayoutManager; the item animator
        // is removed so payload updates redraw without an animation.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        recyclerView.setItemAnimator(null);
        layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();

        sections = new ArrayList<>();
        holderMap = new HashMap<>();
        if (container != null) {
            headerHolder = new HeaderHolder(container);
        }

        // A single rounded-image request is shared by every row for icon loading.
        imageRequests = ImageLoader.loadRounded(this.context);

        // The given list becomes the only section at start.
        sections.add(new Section<>(gameList, TYPE_MAIN));
    }

    /**
     * Switches compact mode and redraws every row, since the state binding differs per mode.
     */
    public void setShowRank(boolean value) {
        compactMode = value;
        notifyDataSetChanged();
    }

    public void setCardWidth(int width) {
        cardWidth = width;
        notifyDataSetChanged();
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    @Override
    public int getChildCount(int section) {
        return sections.get(section).size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new GameItemHolder(inflater.inflate(R.layout.item_game_list, null));
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getHeaderViewType(int section) {
        return sections.get(section).getHeaderType();
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        // A null item leaves the row unbound and unrecorded, so status changes never reach it.
        GameInfo item = sections.get(indexSection.section).getItem(indexSection.row);
        if (item == null) {
            return;
        }
        LogUtils.debug(item.toString());
        // The label is what onStatusChanged compares with a changed gameId.
        indexSection.label = item.gameId;

        // The adapter position becomes the string key, so each visible position keeps one entry.
        final int lastIndex = indexOf(indexSection);
        holderMap.put(lastIndex + "", indexSection);

        GameItemHolder gameHolder = (GameItemHolder) holder;
        if (compactMode) {
            gameHolder.bindStateWithFlags(context, item, cardWidth, cardHeight);
        } else {
            gameHolder.bindState(context, item, cardWidth);
        }
        gameHolder.bind(context, item, indexSection, imageRequests, this);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        LogUtils.debug("onViewRecycled");
        super.onViewRecycled(holder);
    }

    /**
     * 下载状态发生变化
     */
    @Override
    public void onStatusChanged(String gameId, int state) {
        LogUtils.debug("onChange state=" + state);
        // Here shouldRefreshOnState is always false, so the targeted path always runs. A subclass
        // that returns true rebuilds its sections on the four listed states, which move a game
        // from one list to another.
        if ((state != 200 && state != 202 && state != 203 && state != 198) || !shouldRefreshOnState()) {
            // Every recorded position is checked, so a game listed in two rows gets both redrawn.
            // The payload is the gameId followed by the position; for example, "g1" at position 5
            // gives "g15".
            for (String key : holderMap.keySet()) {
                IndexSection holder = holderMap.get(key);
                if (holder.label.equals(gameId)) { //这里gameId和label相等
                    // The position is worked out again from the IndexSection rather than taken
                    // from the map key.
                    final int lastIndex = indexOf(holder);
                    notifyItemChanged(lastIndex, gameId + lastIndex);
                }
            }
            return;
        }
        rebuildSections();
    }

    /**
     * Hook for subclasses; returning true lets the four listed states rebuild the sections in
     * onStatusChanged.
     */
    protected boolean shouldRefreshOnState() {
        return false;
    }

    /**
     * Collects every game with this id across all sections, in section order; the same game may
     * appear more than once.
     */
    protected List<GameInfo> findGamesById(String gameId) {
        List<GameInfo> list = new ArrayList<>();
        for (Section<GameInfo> section : sections) {
            for (GameInfo game : section.getItems()) {
                if (game.gameId.equals(gameId)) {
                    list.add(game);
                }
            }
        }

        return list;
    }

    /**
     * Counts the entries whose isSelect flag is set; an empty list gives 0.
     */
    protected int countSelected(List<GameInfo> gameInfos) {
        int count = 0;

        for (GameInfo gameInfo : gameInfos) {
            if (gameInfo.isSelect) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled in this class; other ids wired to this listener, such
        // as the checkbox in bind, are not.
        if (v.getId() == R.id.action_button) {
            GameInfo info = (GameInfo) v.getTag();
            GameActionHelper.handleActionClick(context, info, referer);
        }
    }

    public static class GameItemHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView statusText;
        public TextView nameText; //名称
        public TextView sizeText; //介绍
        public TextView discountText; //折扣
        public View divider;
        public TextView ratingText;
        public TextView actionButton; //操作按钮
        public ProgressBar progressBar;
        public TextView rankText; //排名
        public CheckBox checkBox; //选中按钮
        public TextView playedText;
        public LinearLayout tagContainer;

        private TextView newServerText; //新服开启

        public View bannerContainer;
        public ImageView bannerImage;
        public NiceVideoPlayer videoPlayer;

        /**
         * Background images for ranks 1 to 3; bind uses the row index to pick one.
         */
        private int[] rankColors = {
                R.mipmap.ic_rank_1,
                R.mipmap.ic_rank_2,
                R.mipmap.ic_rank_3
        };

        /**
         * Views are looked up by id, and some may be missing from a given layout, which is why
         * bind and bindBanner test playedText, videoPlayer and bannerImage for null.
         */
        public GameItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.game_image);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            nameText = (TextView) itemView.findViewById(R.id.game_name);
            sizeText = (TextView) itemView.findViewById(R.id.game_size_desc);
            discountText = (TextView) itemView.findViewById(R.id.game_discount);
            newServerText = (TextView) itemView.findViewById(R.id.service_text);
            divider = itemView.findViewById(R.id.group_divider);
            ratingText = (TextView) itemView.findViewById(R.id.text_rating);
            actionButton = (TextView) itemView.findViewById(R.id.action_button);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            rankText = (TextView) itemView.findViewById(R.id.rank_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.download_checkbox);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            playedText = (TextView) itemView.findViewById(R.id.played_text);
            bannerContainer = itemView.findViewById(R.id.banner_container);
            bannerImage = (ImageView) itemView.findViewById(R.id.game_banner);
            videoPlayer = (NiceVideoPlayer) itemView.findViewById(R.id.video_player);
        }

        public void bind(final Context context,
                         final GameInfo info,
                         IndexSection indexSection,
                         ImageRequest<Drawable> imageRequest,
                         View.OnClickListener clickListener) {

            // The tag carries the game to the shared click listener, which reads it back in
            // onClick.
            actionButton.setTag(info);
            actionButton.setOnClickListener(clickListener);
            // The checkbox is only tagged and wired when there is an IndexSection to tag it with.
            if (indexSection != null) {
                checkBox.setTag(indexSection);
                checkBox.setOnClickListener(clickListener);
                checkBox.setChecked(info.isSelect);
            }

            // With gameSize 0 only the short description shows; otherwise the formatted size comes
            // first, then " | ", then the description.
            sizeText.setText(
                    (info.gameSize == 0 ? "" : FileUtils.formatSize(info.gameSize) + " | ") +
                            info.gameDescShort);

            // A fixed resize query is appended to the icon URL before loading.
            imageRequest.load(info.gameIcon + "?imageView2/2/w/160/h/160")
                    .into(iconView);
            info.convertTagList();
            // Recycled rows are cleared first. Then one tag view is added per entry, 17dp high
            // with a 6dp right margin.
            tagContainer.removeAllViews();
            if (info.tagList != null && info.tagList.size() > 0) {
                for (int i = 0; i < info.tagList.size(); i++) {
                    TextView textView = (TextView) View.inflate(context, R.layout.item_game_tag, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DensityUtils.dp2px(context, 17f));
                    params.rightMargin = DensityUtils.dp2px(context, 6f);
                    textView.setLayoutParams(params);
                    textView.setText(info.tagList.get(i).tagName);
                    tagContainer.addView(textView);
                }
            }

            if (info.services.size() == 0) {
                newServerText.setVisibility(View.GONE);
            } else {
                // A server opening 0 days from today gets the "today" label, 1 day gets the
                // "tomorrow" label, and any other value hides the label.
                int days = DateUtils.daysFromToday(info.services.get(0).opentime);
                if (days == 0) {
                    newServerText.setVisibility(View.VISIBLE);
                    newServerText.setText("今日新服");
                } else if (days == 1) {
                    newServerText.setVisibility(View.VISIBLE);
                    newServerText.setText("明日新服");
                } else {
                    newServerText.setVisibility(View.GONE);
                }
            }

            if (indexSection != null) {
                // The rank is row + 1, and the text shrinks as digits are added: ranks 1 to 99 use
                // 17, 100 to 999 use 14, and 1000 and up use 10. For example, row 99 shows "100"
                // at size 14.
                rankText.setText((indexSection.row + 1) + "");
                if (indexSection.row + 1 >= 1000) {
                    rankText.setTextSize(10);
                } else if (indexSection.row + 1 >= 100) {
                    rankText.setTextSize(14);
                } else {
                    rankText.setTextSize(17);
                }
                // Rows 0 to 2 get white text on the matching rankColors image; later rows get
                // hint-colored text with no background.
                if (indexSection.row < rankColors.length) {
                    rankText.setTextColor(context.getResources().getColor(R.color.white));
                    rankText.setBackgroundResource(rankColors[indexSection.row]);
                } else {
                    rankText.setTextColor(context.getResources().getColor(R.color.text_hint));
                    rankText.setBackgroundDrawable(null);
                }
            }

            nameText.setText(info.gameName);
            discountText.setText(info.gameDiscount);
            discountText.setVisibility(TextUtils.isEmpty(info.gameDiscount) ? View.GONE : View.VISIBLE);
            // The played text is set only when there is a nonzero login time and the layout has
            // the view.
            if (info.lastLoginTime != 0 && playedText != null) {
                playedText.setText(DateUtils.formatRelative(info.lastLoginTime) + "玩过");
            }

            itemView.setTag(info);
            // Row taps pass the throttle, then read the game back from the tag.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickThrottle.allowClick()) {
                        return;
                    }
                    GameInfo info = (GameInfo) v.getTag();
                    openDetail(context, info);
                }
            });
        }

        public void bindBanner(final Context context,
                               final GameInfo info,
                               IndexSection indexSection,
                               ImageRequest<Drawable> imageRequest,
                               ImageRequest<Drawable> bannerRequest) {
            // Binding only happens when the layout has both banner views. The video path needs
            // isVideo and a non-empty video URL, and it casts the context to AppCompatActivity for
            // the player.
            if (videoPlayer != null && bannerImage != null) {
                boolean showVideo = info.isVideo && !TextUtils.isEmpty(info.gameBannerVideo);
                if (showVideo) {
                    videoPlayer.setVisibility(View.VISIBLE);
                    bannerImage.setVisibility(View.GONE);
                    VideoController controller = new VideoController(context);
                    imageRequest.load(info.gameCoverImg).into(controller.getCoverImage());
                    controller.setVideoSize("播放将消耗" + FileUtils.formatSize(info.videoSize) + "流量");
                    // A duration of 0 leaves the controller's length unset.
                    if (info.videoDuration != 0) {
                        controller.setLength(info.videoDuration);
                    }
                    videoPlayer.setController(controller);
                    videoPlayer.setActivity((AppCompatActivity) context);
                    videoPlayer.setUp(info.gameBannerVideo);
                } else {
                    videoPlayer.setVisibility(View.GONE);
                    bannerImage.setVisibility(View.VISIBLE);
                    bannerRequest.load(info.gameBanner).into(bannerImage);
                }
            }
        }

        public void openDetail(final Context context, GameInfo info) {
            // Rows with gameStatus 5 do nothing. Otherwise the game is handed over through
            // DataCache under "DetailGameInfo", and the context is cast to Activity to build the
            // icon shared-element options.
            if (info.gameStatus != 5) {
                DataCache.getInstance().put("DetailGameInfo", info);
                Intent intent = new Intent(context, GameDetailActivity.class);
                Bundle options = ShareElementHelper.buildOptions((Activity) context, new ShareElementInfoProvider() {
                    @Override
                    public ShareElementInfo[] getShareElementInfos() {
                        return new ShareElementInfo[]{
                                new ShareElementInfo(iconView)
                        };
                    }
                });
                ActivityLauncher.start(context, intent, options);
            }
        }

        /**
         * For states 198, 201 and 193 the flags are the fixed value 33. Any other state ORs in
         * 0x20: with visibilityInList 68 that gives 68 | 32 = 100.
         */
        public void bindState(Context context, GameInfo info, int visibilityInList) {
            GameActionHelper.updateButtons(context, info, this);
            if (info.state == 198
                    || info.state == 201
                    || info.state == 193) {

                GameActionHelper.setViewVisibilities(this, 33);
            } else {
                GameActionHelper.setViewVisibilities(this,
                        visibilityInList | 0x20);
            }
        }

        /**
         * The same states use extraVisibilities | 0x21, and others use visibilityInList | 0x20 |
         * extraVisibilities. For example, 68 and 128 give 161 for the listed states and 228 for
         * the rest.
         */
        public void bindStateWithFlags(Context context, GameInfo info, int visibilityInList, int extraVisibilities) {
            GameActionHelper.updateButtons(context, info, this);
            if (info.state == 198
                    || info.state == 201
                    || info.state == 193) {

                GameActionHelper.setViewVisibilities(this,
                        extraVisibilities | 0x21);
            } else {
                GameActionHelper.setViewVisibilities(this,
                        visibilityInList | 0x20 | extraVisibilities);
            }
        }

    }

    /**
     * Wraps the header container passed to the constructor; it exists only when that container was
     * given.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView timeText;
        public CheckBox checkBox;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.download_num);
            subtitleText = (TextView) itemView.findViewById(R.id.header_button);
            timeText = (TextView) itemView.findViewById(R.id.update_time);
            checkBox = (CheckBox) itemView.findViewById(R.id.header_checkbox);
        }
    }

    /**
     * Holds the header labels for the normal and selected states. getTitle returns
     * selectedSubtitle when selected and normalTitle otherwise, while getSubtitle returns
     * selectedTitle when selected and normalSubtitle otherwise.
     */
    public static class LabelState {
        public String title;

        public String normalTitle;
        public String selectedTitle;
        public String normalSubtitle;
        public String selectedSubtitle;

        public boolean selected;
        public boolean enabled;

        public int columns = 2;

        public String getTitle() {
            return selected ? selectedSubtitle : normalTitle;
        }

        public String getSubtitle() {
            return selected ? selectedTitle : normalSubtitle;
        }
    }

}
