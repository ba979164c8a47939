/*
 * Builds up to four sections from GameDownloadManager's lists and shows each under a header row
 * whose buttons switch that section between normal and edit (select) mode and run batch pause or
 * delete. The headers list is rebuilt in step with sections, so headers.get(i) always labels
 * sections.get(i), and the header of section 0 is also mirrored into the header view passed to the
 * constructor. Clicks reach onClick, which delegates to toggleGroup or toggleItem; these refresh
 * the affected rows and call onSectionChanged to redraw that header view. Shared selection state
 * lives in LabelState.selected (edit mode), LabelState.enabled (whole section checked) and
 * GameInfo.isSelect.
 */
package live.game;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;

public class DownloadListAdapter extends GameListAdapter implements View.OnClickListener, StatusListener {
    /**
     * Parallel to sections: index i of one describes index i of the other, so both are always
     * cleared and appended together.
     */
    private List<LabelState> headers;

    /**
     * Created once in the constructor and re-added on every rebuild, so a section's edit mode and
     * check state survive rebuilds.
     */
    private LabelState downloadingHeader;
    private LabelState downloadedHeader;
    private LabelState installedHeader;
    private LabelState updatingHeader;

    public DownloadListAdapter(Context mContext, CustomRecycler recyclerView, List<GameInfo> mDataset, FrameLayout headerView, EmptyListener listener) {
        // The superclass gets a null dataset; this constructor assigns the shared fields itself.
        super(mContext, recyclerView, null, headerView);
        this.context = mContext;
        this.gameList = mDataset;
        this.recyclerView = recyclerView;
        this.listener = listener;
        cardWidth = 68;
        // With no item animator, the refresh calls redraw rows in place without change animations.
        recyclerView.setItemAnimator(null);
        // The cast requires the recycler to use a LinearLayoutManager; any other manager throws
        // ClassCastException here.
        layoutManager2 = ((LinearLayoutManager) recyclerView.getLayoutManager());
        sections = new ArrayList<>();
        headers = new ArrayList<>();
        if (headerView != null) {
            headerHolder = new HeaderHolder(headerView);
        }

        downloadingHeader = new LabelState();
        downloadingHeader.title = "下载中";
        downloadingHeader.normalTitle = "编辑";
        downloadingHeader.selectedTitle = "删除选中";
        downloadingHeader.selectedSubtitle = "取消";
        // columns selects the batch action in onClick: 2 gives pause or delete, 3 gives delete.
        downloadingHeader.columns = 2;
        // Rewritten by refreshPauseState, which blanks it when no queued item is in state 201 or
        // 198.
        downloadingHeader.normalSubtitle = "全部暂停";

        downloadedHeader = new LabelState();
        downloadedHeader.title = "已下载";
        downloadedHeader.normalTitle = "编辑";
        downloadedHeader.selectedTitle = "删除选中";
        downloadedHeader.selectedSubtitle = "取消";
        downloadedHeader.columns = 3;
        downloadedHeader.normalSubtitle = "";

        installedHeader = new LabelState();
        installedHeader.title = "已安装";
        installedHeader.normalTitle = "编辑";
        installedHeader.selectedTitle = "删除选中";
        installedHeader.selectedSubtitle = "取消";
        installedHeader.columns = 3;
        installedHeader.normalSubtitle = "";

        updatingHeader = new LabelState();
        updatingHeader.title = "待更新";
        updatingHeader.normalTitle = "";
        updatingHeader.selectedTitle = "";
        updatingHeader.selectedSubtitle = "";
        updatingHeader.columns = 3;
        updatingHeader.normalSubtitle = "";

        // Fills sections and headers so the adapter has data before its first bind.
        rebuildSections();
    }

    @Override
    protected void rebuildSections() {
        // Section and header lists are filled before the superclass rebuild is delegated to.
        rebuildData();
        super.rebuildSections();
    }

    protected void rebuildData() {
        LogUtils.info("DataManager.getInstance(mContext).getDownloadDatas()=" + GameDownloadManager.getInstance(context).getQueuedGames().size());
        sections.clear();
        headers.clear();
        // The guard tests gameList, while the section added below holds the manager's queued
        // games.
        if (gameList.size() > 0) {
            // The second argument is read back through getStartIndex in refreshPauseState to
            // recognise that this section sits at index 0.
            sections.add(new Section(GameDownloadManager.getInstance(context).getQueuedGames(), 8888893));
            headers.add(downloadingHeader);
        }
        // Empty lists add no section, so indexes shift: with no queued and no completed games,
        // pending updates become section 0 under installedHeader.
        if (GameDownloadManager.getInstance(context).getCompletedGames().size() > 0) {
            sections.add(new Section(GameDownloadManager.getInstance(context).getCompletedGames(), 8888892));
            headers.add(downloadedHeader);
        }
        if (GameDownloadManager.getInstance(context).getPendingUpdates().size() > 0) {
            sections.add(new Section(GameDownloadManager.getInstance(context).getPendingUpdates(), 8888894));
            headers.add(installedHeader);
        }
        if (GameDownloadManager.getInstance(context).getActiveDownloads().size() > 0) {
            sections.add(new Section(GameDownloadManager.getInstance(context).getActiveDownloads(), 8888895));
            headers.add(updatingHeader);
        }
        // Any non-empty section shows the header view and reports non-empty; otherwise the view is
        // hidden and empty is reported.
        if (headers.size() > 0) {
            if (listener != null) {
                listener.onEmptyChanged(false);
            }
            headerHolder.itemView.setVisibility(View.VISIBLE);
        } else {
            headerHolder.itemView.setVisibility(View.GONE);
            if (listener != null) {
                listener.onEmptyChanged(true);
            }
        }
    }


    private EmptyListener listener;

    /**
     * Replaces the listener given to the constructor; null is accepted because every call on it is
     * guarded.
     */
    public void setEmptyListener(EmptyListener listener) {
        this.listener = listener;
    }

    public interface EmptyListener {
        void onEmptyChanged(boolean isEmpty);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup viewGroup, int preIndex) {
        return new HeaderHolder(View.inflate(context, R.layout.item_detail_game_index_download, null));
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder headerHolder, final SectionedRecyclerAdapter.IndexSection section) {
        updateHeaderLayout((HeaderHolder) headerHolder, section);
        if (section.section == 0) {
            this.headerHolder.itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateHeaderLayout(DownloadListAdapter.this.headerHolder, section);
                }
            }, 10);
        }
    }

    private void updateHeaderLayout(HeaderHolder holder, final SectionedRecyclerAdapter.IndexSection section) {
        // The closures below capture this label and section index, so a later rebuild that shifts
        // indexes leaves them pointing at the index they were bound with.
        final LabelState label = headers.get(section.section);
        holder.subtitleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The subtitle toggles edit mode; leaving edit mode also clears the section check
                // and every item's selection.
                label.selected = !label.selected;
                if (!label.selected) {
                    label.enabled = false;
                    for (GameInfo item : sections.get(section.section).getItems()) {
                        item.isSelect = false;
                    }
                }
                toggleGroup(section);
            }
        });
        // The tag carries the section to onClick, which picks the batch action from it.
        holder.timeText.setTag(section);
        holder.timeText.setOnClickListener(this);
        // Recomputes the downloading header's normalSubtitle without refreshing rows, so the
        // visibility test below sees the current value.
        refreshPauseState(false);
        LogUtils.debug("updateHeaderLayout==" + label.getSubtitle());
        holder.timeText.setVisibility(TextUtils.isEmpty(label.getSubtitle()) ? View.GONE : View.VISIBLE);
        holder.titleText.setText(label.title + "(" + sections.get(section.section).size() + ")");
        holder.checkBox.setChecked(label.enabled);
        holder.checkBox.setOnClickListener(this);

        holder.checkBox.setVisibility(label.selected ? View.VISIBLE : View.GONE);
        // In edit mode the action text carries the selected count, e.g. two checked items give the
        // subtitle followed by "(2)".
        if (label.selected)
            holder.timeText.setText(label.getSubtitle() + "(" + countSelected(sections.get(section.section).getItems()) + ")");
        else
            holder.timeText.setText(label.getSubtitle());
        holder.subtitleText.setText(label.getTitle());
        holder.checkBox.setTag(section);
    }

    @Override
    public void onSectionChanged(SectionedRecyclerAdapter.IndexSection section) {
        LogUtils.debug("updateProxyLayout" + section.toString());
        // Redraws the header view only when its Integer tag equals the changed section's index.
        if (headerHolder != null && headerHolder.itemView.getTag() != null
                && ((Integer) headerHolder.itemView.getTag()).intValue() == section.section) {
            updateHeaderLayout(headerHolder, section);
        }
    }

    @Override
    public void onStatusChanged(String packageName, int status) {
        super.onStatusChanged(packageName, status);
        // After the superclass handles the status, the pause option and the section 0 header are
        // recomputed and redrawn.
        refreshPauseState(true);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder viewHolder, SectionedRecyclerAdapter.IndexSection section) {
        super.bindChild(viewHolder, section);
        LabelState label = headers.get(section.section);
        Section<GameInfo> sec = sections.get(section.section);
        GameInfo info = sec.getItem(section.row);
        // A row past the section's items yields null and keeps the superclass binding unchanged.
        if (info == null) return;
        GameItemHolder holder = (GameItemHolder) viewHolder;
        // gameSize 0 leaves the size line blank; otherwise it shows the formatted size and the
        // version.
        holder.sizeText.setText(info.gameSize == 0 ? ""
                : FileUtils.formatSize(info.gameSize)
                + " | 版本：" + info.gameVersion);
        // Edit mode swaps the row's action button for its checkbox.
        holder.checkBox.setVisibility(label.selected ? View.VISIBLE : View.GONE);
        holder.actionButton.setVisibility(label.selected ? View.GONE : View.VISIBLE);
    }

    private void toggleGroup(SectionedRecyclerAdapter.IndexSection section) {
        SectionedRecyclerAdapter.IndexSection indexSection = new SectionedRecyclerAdapter.IndexSection();
        indexSection.section = section.section;
        indexSection.row = 0;
        indexSection.row = 0;
        // Adapter index of the section's first row; the header sits one before it.
        int index = indexOf(indexSection);
        // Refreshes from the header through the last item: first row at index 5 with 3 items
        // passes 4 and 8.
        refreshRange(index - 1, sections.get(indexSection.section).size() + index, section);
        onSectionChanged(indexSection);
        // An emptied section is dropped by reloading.
        if (sections.get(indexSection.section).size() == 0) {
            reload();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The header checkbox sets every item's selection to the new section-wide check state.
        if (view.getId() == R.id.header_checkbox) {
            SectionedRecyclerAdapter.IndexSection indexSection = (SectionedRecyclerAdapter.IndexSection) view.getTag();
            if (indexSection != null) {
                LabelState label = headers.get(indexSection.section);
                label.enabled = !label.enabled;
                for (GameInfo item : sections.get(indexSection.section).getItems()) {
                    item.isSelect = label.enabled;
                }
            }
            toggleGroup(indexSection);
        } else if (view.getId() == R.id.download_checkbox) {
            toggleItem((SectionedRecyclerAdapter.IndexSection) view.getTag());
        } else if (view.getId() == R.id.update_time) {
            SectionedRecyclerAdapter.IndexSection indexSection = (SectionedRecyclerAdapter.IndexSection) view.getTag();
            LabelState label = headers.get(indexSection.section);
            // columns 3 sections delete, passing the section's full item list; columns 2 deletes
            // in edit mode and pauses otherwise.
            if (label.columns == 3) {
                GameDownloadManager.getInstance(context).batchOperate(sections.get(indexSection.section).getItems(), GameDownloadManager.ACTION_DELETE, false);
            } else if (label.columns == 2) {
                int action = label.selected ? GameDownloadManager.ACTION_DELETE : GameDownloadManager.ACTION_PAUSE;
                GameDownloadManager.getInstance(context).batchOperate(sections.get(indexSection.section).getItems(), action, false);
            }
            reload();
        }
        // Runs after every click so the downloading header's pause option tracks item states.
        refreshPauseState(true);
    }

    /**
     * Scratch flag for refreshPauseState, reset to false after each use.
     */
    boolean hasPausable = false;

    private boolean refreshPauseState(boolean update) {
        // Only applies when section 0 is the queued-games section, recognised by the start index
        // given in rebuildData.
        if (sections.size() > 0 && sections.get(0).getStartIndex() == 8888893) {
            if (sections.get(0).size() > 0) {
                for (GameInfo item : sections.get(0).getItems()) {
                    LogUtils.debug("checkIsShowPause=" + item.state);
                    if (item.state == 201
                            || item.state == 198) {
                        hasPausable = true;
                        break;
                    }
                }
            }
        }
        // With no item in state 201 or 198 the subtitle is empty, which hides the header's action
        // text in updateHeaderLayout.
        downloadingHeader.normalSubtitle = hasPausable ? "全部暂停" : "";
        hasPausable = false;
        // update true also refreshes adapter row 0 and redraws the external header for section 0.
        if (update && sections.size() > 0) {
            refreshItem(0);
            SectionedRecyclerAdapter.IndexSection section = new SectionedRecyclerAdapter.IndexSection();
            section.section = 0;
            section.row = 0;
            section.isHeader = true;
            onSectionChanged(section);
        }
        return hasPausable;
    }

    public void toggleItem(SectionedRecyclerAdapter.IndexSection indexSection) {
        Section<GameInfo> section = sections.get(indexSection.section);
        final GameInfo item = section.getItem(indexSection.row);
        if (item == null) return;
        item.isSelect = !item.isSelect;
        // The section check ends true only when every item is selected, so clearing one item
        // unchecks the header.
        boolean select = true;
        for (GameInfo sectionItem : sections.get(indexSection.section).getItems()) {
            if (!sectionItem.isSelect) {
                select = false;
                break;
            }
        }
        // Header position: row 2 at adapter index 7 gives 4, so the header's count text is
        // refreshed.
        int position = indexOf(indexSection) - indexSection.row - 1;
        refreshItem(position);
        LabelState label = headers.get(indexSection.section);
        if (label.enabled != select) {
            label.enabled = select;
        }
        onSectionChanged(indexSection);
    }

    @Override
    protected boolean shouldRefreshOnState() {
        return true;
    }

}
