/*
 * Lists news items as child rows of a sectioned recycler, choosing in bindChild one of four
 * layouts: video, three or more cover images, a single cover, or text only. An edit mode adds a
 * check box to each row, with select-all and deselect-all through applySelectAll. Video
 * controllers report back to this adapter as play-start and status listeners. positionStates maps
 * the adapter positions of game-linked rows to their IndexSection so that onStatusChanged can
 * refresh rows whose game id matches. Scrolled-out video rows are rebound, which releases their
 * player in bindChild, and a recycled holder that is still playing releases the shared player
 * manager.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.InformationModel;

public class InformationAdapter2 extends SectionedRecyclerAdapter implements PlayStartListener, StatusListener {

    protected List<InformationModel> informations;
    protected ImageRequest<Drawable> imageRequest;
    protected Context context;
    /**
     * The key is an adapter position as a string; bindChild fills it, and setInformations and
     * applySelectAll clear it because positions go stale.
     */
    protected Map<String, IndexSection> positionStates;


    private ImageRequest<Drawable> iconRequest;
    private int gapWidth;
    /**
     * Example on a 1080px screen at density 3: 15dp is 45 and 12dp is 36, so itemWidth is (1080 -
     * 90 - 72) / 3 = 306, itemHeight is 204, and videoHeight is 990 * 9 / 16 = 556 (truncated).
     */
    private int itemWidth, itemHeight, videoHeight;

    /**
     * Read only while binding, so rows change only after the caller triggers a rebind; setEditMode
     * does not notify.
     */
    private boolean editMode;

    /**
     * 底部是否隐藏分隔线
     */
    private boolean hideLastDivider = false;

    /**
     * 全选、反选模式
     * 0: 初始化模式
     * 1: 全选模式； 2: 反选模式
     */
    public static final int MODE_SELECT_ALL = 1, MODE_DESELECT_ALL = 2, MODE_DEFAULT = 3;
    /**
     * 0, the default and the value set by onContentClick, matches none of the constants, so
     * applySelectAll then leaves every flag as it is and only refreshes.
     */
    private int selectMode;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    private SelectionListener listener;

    public InformationAdapter2(Context context, CustomRecycler recycler, List<InformationModel> informations) {
        super(recycler);
        this.informations = informations;
        this.context = context;
        this.imageRequest = ImageLoader.loadPlain(this.context);
        this.iconRequest = ImageLoader.loadRounded(this.context);
        this.gapWidth = DensityUtils.dp2px(this.context, 12);
        this.itemWidth = (DensityUtils.screenWidth(this.context) - DensityUtils.dp2px(this.context, 15) * 2 - gapWidth * 2) / 3;
        this.itemHeight = (int) (itemWidth * 2f / 3);
        this.videoHeight = (int) ((DensityUtils.screenWidth(this.context) - DensityUtils.dp2px(this.context, 15) * 2) * 9f / 16);
        positionStates = new HashMap<>();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * set the informations
     */
    public void setInformations(List<InformationModel> informations) {
        this.informations = informations;
        // The old position map belongs to the old list, so it is dropped before the rebuild.
        positionStates.clear();
        this.rebuildSections();
    }

    /**
     * 设置底部分割线是否隐藏
     */
    public void setHideLastDivider(boolean hideLastDivider) {
        this.hideLastDivider = hideLastDivider;
    }

    @Override
    public void onItemScrolledOut(boolean visible, int position) {
        // Any failure in the lookup, such as a stale position, is caught and only logged.
        try {
            IndexSection section = getSection(position);
            InformationModel model = informations.get(section.row);
            boolean inited = model.kind.equals("0") && !TextUtils.isEmpty(model.videoPath);

            // Set for every item that scrolls out, not only for videos.
            model.recycler = true;
            if (inited) {
                // post delays the notify until after the current scroll pass, because RecyclerView
                // rejects adapter changes while it is scrolling or computing layout.
                recycler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinding the row runs the release steps in bindChild for its player.
                        notifyItemChanged(position, "");
                    }
                });

            }
        } catch (Exception e) {
            LogUtils.debug("NULL");
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        LogUtils.debug("onViewRecycled");
        if (holder instanceof InformationViewHolder) {
            InformationViewHolder viewHolder = (InformationViewHolder) holder;
            // Releases the shared player manager only when videoPlayer.isPlaying() holds for the recycled
            // holder.
            if (viewHolder.videoPlayer != null && viewHolder.videoPlayer.isPlaying()) {
                VideoPlayerManager.getInstance().release();
            }
        }
    }

    @Override
    public void onStatusChanged(String status, int id) {
        // Example: a status equal to game id "123" on row 4 notifies that position with payload
        // "1234".
        for (String key : positionStates.keySet()) {
            IndexSection section = positionStates.get(key);
            if (section.label.equals(status)) {
                int positionStart = indexOf(section);
                notifyItemChanged(positionStart, status + section.row);
            }
        }
    }

    @Override
    public int getChildCount(int section) {
        // Every section reports the full list size.
        return informations == null ? 0 : informations.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return new InformationViewHolder(LayoutInflater.from(this.context).inflate(R.layout.include_information_item2, parent, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection section) {
        InformationViewHolder viewHolder = (InformationViewHolder) holder;
        InformationModel model = informations.get(section.row);

        // 游戏资讯
        if (model.games != null) {
            int positionStart = indexOf(section);
            // The game id becomes the section label that onStatusChanged compares against the
            // incoming status.
            section.label = model.games.gameId;

            positionStates.put(positionStart + "", section);
        }
        viewHolder.titleView.setText(model.title);
        viewHolder.dateView.setText(DateUtils.formatSlashMonthDay(model.publishDate));
        viewHolder.sourceView.setText(model.informName);

        // 视频资讯详情
        if ("0".equals(model.kind)) {
            viewHolder.setLayoutMode(3);
            //修改视频播放View高度为固定值
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.videoPlayer.getLayoutParams();
            lp.height = videoHeight;
            viewHolder.videoPlayer.setLayoutParams(lp);
            // recycler is true only while releasePlayer() and release() run on the reused player. It is
            // false again before the new controller and path are attached.
            model.recycler = true;
            // The reused player is released before setUp so a recycled holder does not keep the
            // previous item's video.
            viewHolder.videoPlayer.releasePlayer();
            viewHolder.videoPlayer.release();
            model.recycler = false;
            // 视频播放器
            VideoController back = new VideoController(context);
            back.setCompleBg(R.drawable.icon_replay);
            back.setVideoSize("播放将消耗" + FileUtils.formatSize(model.videoSize) + "流量");
            if (model.videoDuration != 0)
                back.setLength(model.videoDuration);
            back.setStartVisible(View.VISIBLE);
            back.setIntercept(editMode);
            // section.row is the index into informations that onPlayStart later bounds-checks.
            back.setStatusListener(this, section.row);

            viewHolder.videoPlayer.setContainerColor(0xFFFFFFFF);
            viewHolder.videoPlayer.setActivity((AppCompatActivity) context);
            viewHolder.videoPlayer.setController(back);

            viewHolder.videoPlayer.setUp(model.videoPath);

            imageRequest.load(model.videoIcon).into(back.getCoverTarget());
        } else if (model.coverPicturePath != null && model.coverPicturePath.size() >= 3) {
            viewHolder.setLayoutMode(2);

            // The container is recycled, so the image views from the previous bind are removed
            // first.
            viewHolder.coverContainer.removeAllViews();
            //插入view到LinearLayout中
            for (int i = 0; i < model.coverPicturePath.size(); i++) {
                ImageView imageView = new ImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                // Only the first two images get a right margin, which leaves the gaps between
                // three tiles.
                if (i < 2)
                    lp.setMargins(0, 0, this.gapWidth, 0);
                imageView.setLayoutParams(lp);
                imageRequest.load(model.coverPicturePath.get(i)).into(imageView);
                viewHolder.coverContainer.addView(imageView);
            }
        } else if (model.coverPicturePath != null && model.coverPicturePath.size() < 3 && model.coverPicturePath.size() > 0) {
            viewHolder.setLayoutMode(1);
            imageRequest.load(model.coverPicturePath.get(0)).into(viewHolder.coverImage);
        } else {
            // A null or empty cover list shows no image area.
            viewHolder.setLayoutMode(-1);
        }
        // onContentClick reads the model back from this tag.
        viewHolder.contentLayout.setTag(model);

        // 编辑模式
        if (editMode) {
            viewHolder.checkContainer.setVisibility(View.VISIBLE);
            // A negative scroll of 35dp shifts the row content to reveal the check box.
            viewHolder.slideLayout.scrollTo(-DensityUtils.dp2px(this.context, 35), 0);
        } else {
            viewHolder.checkContainer.setVisibility(View.GONE);
            viewHolder.slideLayout.scrollTo(0, 0);
        }

        viewHolder.checkBox.setChecked(model.isSelect);

        // 底部分隔线
        if (hideLastDivider && (informations.size() - 1 == section.row)) {
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    private void setTextWithIcon(TextView view, String text, @DrawableRes int resId) {
        view.setText(text);
        Drawable drawable = this.context.getResources().getDrawable(resId);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 设置边界
        view.setCompoundDrawables(drawable, null, null, null);
    }

    public void applySelectAll() {
        // A rebuild rebinds every row, which fills the position map again.
        positionStates.clear();
        if (informations != null) {
            if (selectMode == MODE_SELECT_ALL) {
                for (InformationModel model : informations)
                    model.isSelect = true;

            } else if (selectMode == MODE_DESELECT_ALL) {
                for (InformationModel model : informations)
                    model.isSelect = false;

            }
            // The listener is told even in mode 0, where only one item's flag changed.
            if (listener != null) {
                listener.onSelectionChanged();
            }
            this.rebuildSections();
        }
    }

    @Override
    public void onPlayStart(int position) {
        // -1 and positions past the list are ignored.
        if (position == -1 || position >= informations.size())
            return;
        InformationModel model = informations.get(position);
        // isStatistics limits exposure reporting to one report per model object, however often it
        // plays.
        if (!model.isStatistics) {
            //埋点上报 曝光
            reportInformExposure(model.informId);
            model.isStatistics = true;
        }
    }

    private void reportInformExposure(String informId){
        Map<String,Object> bodys = new HashMap<>();
        bodys.put("informId",informId);
        StatsReporter.report(context,"270",bodys);
    }

    public class InformationViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.item_information_container)
        private RelativeLayout contentLayout;

        @ViewInject(R.id.video_player)
        private NiceVideoPlayer videoPlayer;

        @ViewInject(R.id.item_information_cover_images)
        public LinearLayout coverContainer;

        @ViewInject(R.id.item_information_cover_one)
        public ImageView coverImage;

        @ViewInject(R.id.item_information_title)
        public TextView titleView;

        @ViewInject(R.id.item_information_source)
        public TextView sourceView;

        @ViewInject(R.id.tv_date)
        public TextView dateView;

        @ViewInject(R.id.fl_checkable)
        public FrameLayout checkContainer;

        @ViewInject(R.id.item_checkable)
        public CheckBox checkBox;

        @ViewInject(R.id.slide_layout)
        public View slideLayout;

        @ViewInject(R.id.item_order_divider)
        public View dividerView;

        public InformationViewHolder(View itemView) {
            super(itemView);
            // Fills the @ViewInject fields from itemView; they are null until this runs.
            ViewInjector.inject(this, itemView);
        }

        @ViewClick(values = R.id.item_information_container)
        private void onContentClick(final View view) {
            final InformationModel model = (InformationModel) view.getTag();
            if (editMode) {
                // Setting mode 0 makes applySelectAll skip the bulk change, keeping this single
                // toggle and refreshing the rows.
                selectMode = 0;
                model.isSelect = !model.isSelect;
                applySelectAll();
            } else {
                if (view.getId() == R.id.item_information_container) {
                    // The detail screens receive the model through DataCache under
                    // "InformationDetail", not through Intent extras.
                    DataCache.getInstance().put("InformationDetail", model);
                    if (model.kind.equals("0")) {
                        // 资讯视频
                        Intent intent = new Intent(context, InformationVideoDetailActivity.class);
                        context.startActivity(intent);
                    } else {
                        // 资讯正文
                        Intent intent = new Intent(context, InformationDetailActivity.class);
                        context.startActivity(intent);
                    }
                }
            }
        }

        /**
         * 1: 单张封面; 2: 多张封面; 3: 视频; 其他: 无封面
         */
        public void setLayoutMode(int mode) {

            int videoVisibility, coversVisibility, coverVisibility;


            switch (mode) {

                case 1: {
                    videoVisibility = View.GONE;
                    coversVisibility = View.GONE;
                    coverVisibility = View.VISIBLE;
                }
                break;

                case 2: {
                    videoVisibility = View.GONE;
                    coversVisibility = View.VISIBLE;
                    coverVisibility = View.GONE;
                }
                break;

                case 3: {
                    videoVisibility = View.VISIBLE;
                    coversVisibility = View.GONE;
                    coverVisibility = View.GONE;
                }
                break;

                // no cover
                default:
                    videoVisibility = View.GONE;
                    coversVisibility = View.GONE;
                    coverVisibility = View.GONE;
                    break;
            }

            // All three views are set on every call so a recycled holder never keeps the previous
            // layout's visibility.
            videoPlayer.setVisibility(videoVisibility);
            coverImage.setVisibility(coverVisibility);
            coverContainer.setVisibility(coversVisibility);
        }
    }
}
