/*
 * Adds a history header to GameIndexAdapter's sectioned index list. While the stored history list
 * is non-empty, every section header uses view type 1, which shows the tags in a wrapping
 * container together with a clear button. setHistoryTags stores the list, recomputes hasHistory
 * and refreshes everything. The clear button asks for confirmation, removes "goodsHistory" from
 * DataCache and then calls setHistoryTags with an empty list, which puts the headers back on the
 * parent's view types.
 */
package live.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.customview.WrapLinearLayout;
import live.eyo.app.ui.home.transaction.model.GameIndexInfo;

public class HistoryTagAdapter extends GameIndexAdapter {
    /**
     * True only when historyTags is non-null and has at least one entry. getHeaderViewType uses it
     * to pick the header type.
     */
    private boolean hasHistory;
    private List<String> historyTags;

    public HistoryTagAdapter(Context context, CustomRecycler recycler, List<GameIndexInfo> sections) {
        super(context, recycler, sections);
        // An empty list leaves hasHistory false, so headers start out with the parent's view
        // types.
        this.historyTags = new ArrayList<>();
    }

    public void setHistoryTags(List<String> tags) {
        // Keeps a reference to the caller's list. Passing null is allowed and simply turns the
        // history header off.
        this.historyTags = tags;
        hasHistory = historyTags != null && historyTags.size() > 0;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is only ever returned by getHeaderViewType while hasHistory is true.
        if (viewType == 1) {
            return new HistoryViewHolder(inflater.inflate(R.layout.layout_history_tags, null));
        } else {
            return super.createHeaderViewHolder(parent, viewType);
        }
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection title) {
        if (holder instanceof HistoryViewHolder) {
            ((HistoryViewHolder) holder).fillTags(historyTags);
        }
    }

    @Override
    public int getHeaderViewType(int section) {
        if (hasHistory) {
            return 1;
        } else {
            return super.getHeaderViewType(section);
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.history_tag_container)
        private WrapLinearLayout tagContainer;

        @ViewInject(R.id.clear_container)
        private LinearLayout clearContainer;

        private Dialog confirmDialog;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        private void fillTags(List<String> data) {
            // Clears the old tag views first so that rebinding a recycled holder does not add the
            // tags a second time. data is non-null here, because type 1 headers exist only while
            // hasHistory holds.
            tagContainer.removeAllViews();
            for (String tag : data) {
                View history = inflater.inflate(R.layout.item_history_tag, null);
                TextView tagView = (TextView) history.findViewById(R.id.history);
                tagView.setText(tag);
                tagView.setTag(tag);
                tagContainer.addView(history);
            }
        }

        @ViewClick(values = R.id.clear_container)
        private void onClearClick(View v) {
            int id = v.getId();
            if (id == R.id.clear_container) {
                // The dialog is built on the first click and reused for every later click on this
                // holder.
                if (confirmDialog == null) {
                    confirmDialog = DialogUtils.createDefaultDialog(context, "确定要清除所有记录吗？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any button other than confirm leaves both the cache and the tags
                            // untouched.
                            if (which == DialogUtils.CONFIRM) {
                                DataCache.getInstance().remove("goodsHistory");
                                // Passing an empty list sets hasHistory to false and refreshes the
                                // list, so the history header disappears.
                                setHistoryTags(new ArrayList<String>());
                            }
                        }
                    });
                }
                confirmDialog.show();
            }
        }
    }
}
