/*
 * Turns home-screen data into an ordered list of sections and binds each to a row type for a
 * sectioned RecyclerView. rebuildHomeSections fills `sections` from the lists passed to the
 * constructor: banner, quick entry, notices, recommend blocks chosen by style, and recommended
 * games. The getStartIndex value of each section then drives child counts, view types and binding.
 * bindGameItem stores each bound game row in itemsByKey so onStatusChanged can refresh that row
 * later. Notice views are cached across binds, and setNeedRefresh forces the cache to be rebuilt
 * on the next bind.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.jude.rollviewpager.RollPagerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.game.GameRankPagerActivity;
import live.eyo.app.ui.home.game.GameTagListActivity;
import live.eyo.app.ui.home.game.NewGameActivity;
import live.eyo.app.ui.home.game.TopicListActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.BannerModel;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.HomeNoticeModel;
import live.eyo.app.ui.home.game.model.HomeRecommendModel;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.game.model.TopicModel;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

/**
 * 首页RecyclerView的适配器
 */
public class HomeAdapter extends SectionedRecyclerAdapter implements View.OnClickListener, StatusListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Each of these lists is read again on every rebuildHomeSections, so callers change them in
     * place and then rebuild.
     */
    private List<BannerModel> banners;
    private List<HomeNoticeModel> notices;
    private List<HomeRecommendModel> recommends;
    private List<GameInfo> games;
    /**
     * Holds the flipper from the last bound NoticeHolder, so code outside the adapter can reach
     * it; it stays null until a notice row is bound.
     */
    public ViewFlipper noticeFlipper;

    /**
     * Ordered section list; a section's index here is the section number the base class passes
     * back in getChildCount, getHeaderViewType and IndexSection.section.
     */
    private List<SectionData> sections = new ArrayList<>();

    private ImageRequest<Drawable> centerImageOptions, imageOptions, roundedImageOptions;
    /**
     * Maps an adapter position, as a string, to the game row last bound there; rebinding at the
     * same position replaces the entry.
     */
    private Map<String, IndexSection> itemsByKey = new HashMap<>();

    /**
     * Set through setNeedRefresh and cleared by the next NoticeHolder.bind, which then drops its
     * cached notice views.
     */
    private boolean needRefresh;
    private List<View> noticeViews = new ArrayList<>();   //公告视图缓存

    //走马灯（有1个）、快速入口（有1个）、公告（有1个）、推荐（有3类）、推荐位（可没有）、游戏信息。
    public static final int TYPE_BANNER = 8888892;
    public static final int TYPE_ENTRY = 8888893;
    public static final int TYPE_NOTICE = 8888894;
    public static final int TYPE_NEW_GAME = 8888895;
    public static final int TYPE_TOPIC = 8888896;
    public static final int TYPE_GAME_ROW = 8888897;
    public static final int TYPE_RECOMMEND = 8888898;
    public static final int TYPE_GROUP = 8888900;
    public static final int TYPE_SECTION = 8888902;
    public static final String KEY_TITLE = "title";

    public HomeAdapter(Context context, CustomRecycler recyclerView,
                       List<BannerModel> banners, List<HomeNoticeModel> notices,
                       List<HomeRecommendModel> recommends, List<GameInfo> games) {
        super(recyclerView);
        this.context = context;
        // The lists are kept by reference. Changes to them show up after rebuildHomeSections.
        this.banners = banners;
        this.notices = notices;
        this.recommends = recommends;
        this.games = games;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        centerImageOptions = ImageLoader.loadPlain(this.context);
        imageOptions = ImageLoader.loadRounded(this.context);
        roundedImageOptions = ImageLoader.loadRoundedWithRadius(this.context, 6);

        rebuildHomeSections();
    }

    /**
     * Must run after any of the data lists change. It clears itemsByKey too, because positions
     * recorded there no longer match once sections move.
     */
    public void rebuildHomeSections() {
        sections.clear();
        itemsByKey.clear();
        /**
         * 走马灯（有1个）、快速入口（有1个）、公告（有1个）、推荐（有3类）、推荐位（可没有）、游戏（1类）。
         */
        //轮播图
        if (banners != null && banners.size() > 0) {
            sections.add(new SectionData<>(banners, TYPE_GROUP, TYPE_BANNER));
        }
        //快速入口
        List<String> items = new ArrayList<>();
        // The entry section holds one placeholder item and is added whether or not other data
        // exists, so the quick-entry row is always shown.
        items.add("fastIc");
        sections.add(new SectionData<>(items, TYPE_GROUP, TYPE_ENTRY));

        //公告
        if (notices != null && notices.size() > 0) {
            sections.add(new SectionData<>(notices, TYPE_GROUP, TYPE_NOTICE));
        }

        //推荐位、最新游戏、推荐活动
        buildRecommendSections();

        // Called only after `sections` is complete, so the base class sees the final order:
        // banner, entry, notice, recommend blocks, then games.
        rebuildSections();
    }

    // 推荐位、最新游戏、推荐活动、游戏
    private void buildRecommendSections() {
        // recommends is iterated without a null check, unlike banners and notices, so it must be
        // non-null. A style other than 1, 2 or 3 adds no section.
        for (HomeRecommendModel recommend : recommends) {
            switch (recommend.style) {
                case 1:
                    //最新游戏
                    SectionData newGameSection = new SectionData<>(recommend.itemList, TYPE_SECTION, TYPE_NEW_GAME);
                    // The label is stored both as an extra under KEY_TITLE and as the title;
                    // bindHeader reads only getTitle.
                    newGameSection.putExtra(KEY_TITLE, recommend.label);
                    newGameSection.setTitle(recommend.label);
                    sections.add(newGameSection);
                    break;
                case 2:
                    //推荐活动
                    SectionData topicSection = new SectionData<>(recommend.topicList, TYPE_SECTION, TYPE_TOPIC);
                    topicSection.putExtra(KEY_TITLE, recommend.label);
                    topicSection.setTitle(recommend.label);
                    sections.add(topicSection);
                    break;
                case 3:
                    //推荐位
                    SectionData gameRowSection = new SectionData<>(recommend.itemList, TYPE_SECTION, TYPE_GAME_ROW);
                    gameRowSection.putExtra(KEY_TITLE, recommend.label);
                    gameRowSection.setTitle(recommend.label);
                    sections.add(gameRowSection);
                    break;
            }
        }
        //推荐游戏
        SectionData gameSection = new SectionData<>(games, TYPE_SECTION, TYPE_RECOMMEND);
        gameSection.putExtra(KEY_TITLE, "推荐游戏");
        gameSection.setTitle("推荐游戏");
        sections.add(gameSection);
    }

    @Override
    public int getChildCount(int section) {
        // Sections shown as one composite view (pager, flipper or horizontal list) report a single
        // row whatever their size. New-game and recommend sections get one row per item: a
        // recommend section with 5 games yields 5 rows, while a banner section with 4 banners
        // yields 1.
        int type = sections.get(section).getStartIndex();
        if (type == TYPE_BANNER
                || type == TYPE_ENTRY
                || type == TYPE_NOTICE
                || type == TYPE_TOPIC
                || type == TYPE_GAME_ROW) {
            return 1;
        } else {
            return sections.get(section).getItems().size();
        }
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
    public int getChildViewType(int itemType) {
        // The argument is used as a section index, and the section's getStartIndex is returned as
        // the child view type.
        return sections.get(itemType).getStartIndex();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.home_item_section_bar, parent, false));
        }
        // Header types other than TYPE_SECTION, such as TYPE_GROUP, are left to the base class.
        return super.createHeaderViewHolder(parent, viewType);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection section) {
        if (holder instanceof SectionHolder) {
            SectionHolder sectionHolder = (SectionHolder) holder;
            SectionData data = sections.get(section.section);
            ViewGroup.LayoutParams params = sectionHolder.itemView.getLayoutParams();
            // A section with a null or empty item list keeps its header in the layout but at
            // height 0, so the title bar takes no space.
            if (data.getItems() != null && data.getItems().size() != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = 0;
            }
            int sectionType = sections.get(section.section).getStartIndex();
            // Only new-game and topic sections offer "more", and onClick opens the matching list
            // for those two types only; the new-game bar also hides its divider.
            boolean showMore = (sectionType == TYPE_NEW_GAME || sectionType == TYPE_TOPIC);
            boolean hideDivider = (sectionType == TYPE_NEW_GAME);
            sectionHolder.bind(data.getTitle(), showMore, hideDivider);
            // The SectionData is put on the view's tag so onClick can tell which section's "more"
            // was tapped.
            sectionHolder.moreText.setTag(data);
            sectionHolder.moreText.setOnClickListener(this);
        }
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // A view type not listed here leaves the holder null.
        switch (viewType) {
            case TYPE_BANNER:
                holder = new BannerHolder(inflater.inflate(R.layout.home_item_home_banner, parent, false));
                break;
            case TYPE_ENTRY:
                holder = new EntranceHolder(inflater.inflate(R.layout.home_item_home_entrance, parent, false));
                break;
            case TYPE_NOTICE:
                holder = new NoticeHolder(inflater.inflate(R.layout.home_item_home_notice, parent, false));
                break;
            case TYPE_NEW_GAME:
                holder = new GameListAdapter.GameItemHolder(inflater.inflate(R.layout.game_list_item_recent_game, null));
                break;
            case TYPE_TOPIC:
                holder = new TopicRowHolder(inflater.inflate(R.layout.home_item_recycler_view, parent, false));
                break;
            case TYPE_GAME_ROW:
                holder = new GameRowHolder(inflater.inflate(R.layout.home_item_recycler_view, parent, false));
                break;
            case TYPE_RECOMMEND:
                holder = new GameListAdapter.GameItemHolder(inflater.inflate(R.layout.game_list_item_home_game, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection section) {
        if (holder instanceof BannerHolder) {
            BannerHolder bannerHolder = (BannerHolder) holder;
            // A new pager adapter over the full banners list is built on every bind.
            BannerPagerAdapter bannerAdapter = new BannerPagerAdapter(context, bannerHolder.bannerView, banners);
            bannerHolder.bannerView.setAdapter(bannerAdapter);
        } else if (holder instanceof NoticeHolder) {
            NoticeHolder noticeHolder = (NoticeHolder) holder;
            noticeHolder.bind(sections.get(section.section).getItems());
        } else if (holder instanceof GameListAdapter.GameItemHolder) {
            SectionData data = sections.get(section.section);
            int type = data.getStartIndex();
            // New-game and recommend sections both bind through GameItemHolder, so their items
            // must be GameInfo instances.
            GameInfo info = (GameInfo) data.getItem(section.row);
            bindGameItem((GameListAdapter.GameItemHolder) holder, section, info, type);
        } else if (holder instanceof TopicRowHolder) {
            SectionData data = sections.get(section.section);
            ((TopicRowHolder) holder).setTopics(data.getItems());
        } else if (holder instanceof GameRowHolder) {
            SectionData data = sections.get(section.section);
            ((GameRowHolder) holder).setGames(data.getItems());
        }
    }

    /**
     * Records the row under its current adapter position and labels it with the game id before
     * binding, so a later status callback for that id can find and refresh this row. Only
     * recommend rows also get the banner image, drawn with the plain and 6-radius rounded options.
     */
    private void bindGameItem(GameListAdapter.GameItemHolder holder, IndexSection section, GameInfo info, int type) {
        section.label = info.gameId;
        itemsByKey.put(indexOf(section) + "", section);
        holder.bind(context, info, section, imageOptions, this);

        if (type == TYPE_RECOMMEND) {
            holder.bindBanner(context, info, section, centerImageOptions, roundedImageOptions);
        }

        holder.bindState(context, info, 68);
    }

    /**
     * 状态回调
     *
     * @param gameId 游戏id
     * @param state  状态
     */
    @Override
    public void onStatusChanged(String gameId, int state) {
        // Every recorded row whose label contains gameId is refreshed at its current position. The
        // payload is gameId joined with the position, e.g. id "12" at position 7 gives "127".
        for (String key : itemsByKey.keySet()) {
            IndexSection project = itemsByKey.get(key);
            if (project.label.contains(gameId)) {
                int position = indexOf(project);
                notifySectionChanged(position, gameId + position);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_text:
                // The tag was set in bindHeader, so it is always the section owning the tapped
                // bar.
                SectionData data = (SectionData) view.getTag();
                int type = data.getStartIndex();
                if (type == TYPE_NEW_GAME) {
                    context.startActivity(new Intent(context, NewGameActivity.class));
                } else if (type == TYPE_TOPIC) {
                    context.startActivity(new Intent(context, TopicListActivity.class));
                }
                break;
            case R.id.action_button: // 动作按钮
                // The action button's tag is read as the GameInfo of its row and handed to the
                // shared action handler with the "首页" source label.
                GameInfo entity = (GameInfo) view.getTag();
                GameActionHelper.handleActionClick(context, entity, "首页");
                break;
        }
    }

    public class SectionHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.title_text)
        private TextView titleText;
        @ViewInject(R.id.more_text)
        private TextView moreText;
        @ViewInject(R.id.item_divider)
        private View divider;

        public SectionHolder(@NonNull View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        /**
         * Shows or hides the "more" text and the divider for the section type decided in
         * bindHeader.
         */
        public void bind(String title, boolean showMore, boolean hideDivider) {
            titleText.setText(title);
            moreText.setVisibility(showMore ? View.VISIBLE : View.GONE);
            divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
        }
    }

    public class BannerHolder extends RecyclerView.ViewHolder {
        public RollPagerView bannerView;

        public BannerHolder(View itemView) {
            super(itemView);
            bannerView = itemView.findViewById(R.id.rollpagerview);
            // 3000 is the delay the pager waits before rolling to the next page.
            bannerView.setPlayDelay(3000); //设置播放时间间隔
            // The banner height is half the screen width less 15dp of margin on each side. For a
            // 1080px-wide screen where 15dp converts to 45px: (1080 − 90) × 0.5 = 495px.
            int parentWidth = DensityUtils.getScreenWidth(itemView.getContext())
                    - DensityUtils.dp2px(itemView.getContext(), 15f) * 2;
            float ratio = 0.5f;
            int height = (int) (parentWidth * ratio);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
            params.height = height;
        }
    }

    /**
     * Plain holder kept on each cached notice view, under the view_holder tag, so the view can be
     * rebound without looking up its text views again.
     */
    public class NoticeItemHolder {
        private TextView contentView, titleView;

        public NoticeItemHolder(View itemView) {
            contentView = itemView.findViewById(R.id.gonggao_content);
            titleView = itemView.findViewById(R.id.bt_ffff);
        }

        public void bind(HomeNoticeModel noticeEntity) {
            contentView.setText(noticeEntity.content);
            titleView.setText(noticeEntity.title);
        }
    }

    public class NoticeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @ViewInject(R.id.notice_flipper)
        private ViewFlipper noticeFlipper;

        public NoticeHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        /**
         * noticeList must be non-null. The cache is rebuilt only when setNeedRefresh was called or
         * the notice count changed. Every bind still re-tags and rebinds each cached view with its
         * current model, so new text with the same count appears without reinflating.
         */
        public void bind(List<HomeNoticeModel> noticeList) {
            //公告列表
            HomeAdapter.this.noticeFlipper = noticeFlipper;
            boolean rebuilt = false;
            if (needRefresh) {
                noticeViews.clear();
                needRefresh = false;
            }
            if (noticeViews.size() != noticeList.size()) {
                rebuilt = true;
                noticeViews.clear();
                for (HomeNoticeModel model : noticeList) {
                    View view = inflater.inflate(R.layout.home_item_notice_flipper_item, null);
                    NoticeItemHolder holder = new NoticeItemHolder(view);
                    holder.bind(model); //绑定第一次的数据
                    view.setTag(R.id.view_holder, holder);
                    // The model tag is what onClick reads to pick the destination; the loop below
                    // refreshes it on each bind.
                    view.setTag(model);
                    view.setOnClickListener(this);
                    noticeViews.add(view);
                }
            }
            for (int i = 0; i < noticeList.size(); i++) {
                View view = noticeViews.get(i);
                view.setTag(noticeList.get(i));
                ((NoticeItemHolder) view.getTag(R.id.view_holder)).bind(noticeList.get(i));
            }
            // Children are replaced, and flipping restarted, only when the cache was rebuilt or
            // their count differs from it. Otherwise the views already attached were just rebound
            // above.
            if (rebuilt || noticeFlipper.getChildCount() != noticeViews.size()) {
                noticeFlipper.removeAllViews();
                for (View view : noticeViews) {
                    noticeFlipper.addView(view);
                }
                noticeFlipper.startFlipping();
            }
        }

        /**
         * Targets are passed through DataCache rather than intent extras, so each cache put must
         * come before startActivity. A type outside 0–3 does nothing.
         */
        @Override
        public void onClick(View view) {
            HomeNoticeModel noticeModel = (HomeNoticeModel) view.getTag();
            switch (noticeModel.type) {
                case 0:// 游戏
                    GameInfo session = new GameInfo();
                    session.gameId = noticeModel.itemId;
                    DataCache.getInstance().put("DetailGameInfo", session);
                    context.startActivity(new Intent(context, GameDetailActivity.class));
                    break;
                case 1:// H5
                    Intent intent = new Intent(context, ShowH5Activity.class);
                    UserInfo info = (UserInfo) DataCache.getInstance().get("UserInfo");
                    // When a user is cached, their uid is appended as userId with "&" if the
                    // address already has "?" or with "?" otherwise: "page?a=1" becomes
                    // "page?a=1&userId=5", and "page" becomes "page?userId=5". With no user
                    // cached, the address is used as is.
                    String url = info == null ? noticeModel.itemId : noticeModel.itemId + ((noticeModel.itemId != null && noticeModel.itemId.contains("?")) ? "&" : "?") + "userId=" + info.uid;
                    intent.putExtra("url", url);
                    intent.putExtra("title", noticeModel.content);
                    context.startActivity(intent);
                    break;
                case 2:// 资讯
                    InformationModel entity = new InformationModel();
                    entity.informId = noticeModel.itemId;
                    entity.kind = noticeModel.remarkId;
                    DataCache.getInstance().put("InformationDetail", entity);

                    // remarkId "0" opens the video detail screen; any other value opens the text
                    // detail screen.
                    if (entity.kind.equals("0")) {
                        Intent videoInt = new Intent(context, InformationVideoDetailActivity.class);
                        context.startActivity(videoInt);
                    } else {
                        Intent in = new Intent(context, InformationDetailActivity.class);
                        context.startActivity(in);
                    }
                    break;
                case 3:// 商品
                    GoodsInfo parameter = new GoodsInfo();
                    parameter.goodsId = noticeModel.itemId;
                    DataCache.getInstance().put("goodsInfo", parameter);
                    context.startActivity(new Intent(context, GoodsDetailActivity.class));
                    break;
            }
        }
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    class EntranceHolder extends RecyclerView.ViewHolder {

        public EntranceHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        @ViewClick(values = {R.id.ranking_img, R.id.classify_img, R.id.activity_img})
        public void onEntryClick(View view) {
            switch (view.getId()) {
                case R.id.ranking_img:
                    context.startActivity(new Intent(context, GameRankPagerActivity.class));
                    break;
                case R.id.classify_img:
                    // The category entry opens the first cached tag; if no tag list is cached, or
                    // it is empty, only a toast is shown.
                    List<GameInfo.GameTag> tags = (List<GameInfo.GameTag>) DataCache.getInstance()
                            .getOrDefault("GameTagList", new ArrayList<>());
                    if (tags.size() > 0) {
                        GameInfo.GameTag tag = tags.get(0);
                        openTagList(tag.tagId, tag.tagName);
                    } else Toast.makeText(context, "暂无分类，请退出重试", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.activity_img:
                    context.startActivity(new Intent(context, TopicListActivity.class));
                    break;
            }
        }

        /**
         * The list screen reads its tag filter, title and request module and method from the
         * "params" cache entry, so the put comes before the start.
         */
        private void openTagList(String tagId, String tagName) {
            GameTagFragment.TagParams par = new GameTagFragment.TagParams();
            Map<String, String> tagParams = new HashMap<>();
            tagParams.put("tagId", tagId);
            par.tagParams = tagParams;
            par.tagName = tagName;

            par.apiModule = "gameFour";
            par.apiMethod = "showByTags2";

            DataCache.getInstance().put("params", par);
            context.startActivity(new Intent(context, GameTagListActivity.class));
        }
    }

    public class TopicRowHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.recycler_row)
        private CustomRecycler topicRecycler;

        public TopicRowHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
            // The row's own adapter is set on first bind and reused afterwards, and nested
            // scrolling is off so the outer list scrolls vertically. There is 10dp of padding on
            // the left and right.
            topicRecycler.setHasFixedSize(true);
            topicRecycler.setNestedScrollingEnabled(false);
            topicRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            topicRecycler.setPadding(DensityUtils.dp2px(context, 10f),
                    0, DensityUtils.dp2px(context, 10f), 0);
        }

        public void setTopics(List<TopicModel> topics) {
            // A recycled holder keeps its TopicAdapter and only swaps the items, so later binds do
            // not build a new adapter.
            if (topicRecycler.getAdapter() == null) {
                TopicAdapter adapter = new TopicAdapter(context, topics);
                topicRecycler.setAdapter(adapter);
            } else {
                ((TopicAdapter) topicRecycler.getAdapter()).setItems(topics);
            }
        }
    }

    public class GameRowHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.recycler_row)
        private CustomRecycler gameRecycler;

        public GameRowHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
            // Built the same way as the topic row, with a horizontal list and 10dp of side
            // padding.
            gameRecycler.setHasFixedSize(true);
            gameRecycler.setNestedScrollingEnabled(false);
            gameRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            gameRecycler.setPadding(DensityUtils.dp2px(context, 10f),
                    0, DensityUtils.dp2px(context, 10f), 0);
        }

        public void setGames(List<GameInfo> games) {
            // The first bind creates the GameBannerAdapter; later binds only replace its items,
            // and any other adapter already on this recycler would fail the cast.
            if (gameRecycler.getAdapter() == null) {
                GameBannerAdapter adapter = new GameBannerAdapter(context, games);
                gameRecycler.setAdapter(adapter);
            } else {
                ((GameBannerAdapter) gameRecycler.getAdapter()).setItems(games);
            }
        }
    }
}
