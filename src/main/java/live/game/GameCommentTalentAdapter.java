/*
 * Adds a section header to the comment list that holds a horizontal strip of commenting users.
 * setTalents supplies the list and the select listener. bindHeader then fills the header's inner
 * RecyclerView through a TalentHorizontalAdapter, and collapses the header when there are no
 * talents. refreshTalentList redraws that inner adapter, and the header's more link opens the full
 * talent screen.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.find.comment.CommentTalentActivity;
import live.eyo.app.ui.home.find.model.CommentTalentModel;
import live.eyo.app.ui.home.game.model.GameCommentModel;

public class GameCommentTalentAdapter extends GameCommentAdapter
{
    private TalentHorizontalAdapter.TalentSelectListener talentSelectListener;
    private TalentHorizontalAdapter horizontalAdapter;
    public List<CommentTalentModel> talents;

    public GameCommentTalentAdapter(Context context, CustomRecycler recycler, List<GameCommentModel> comments)
    {
        super(context, recycler, comments);
    }

    /**
     * Takes effect at the next header bind. The listener is passed on only when the inner adapter
     * is first created.
     */
    public void setTalents(List<CommentTalentModel> talents, TalentHorizontalAdapter.TalentSelectListener listener)
    {
        this.talents = talents;
        this.talentSelectListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType)
    {
        return new TalentListViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_talent_list_header, parent, false));
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection indexSection)
    {
        // The base header binding runs first, then the strip is filled.
        super.bindHeader(holder, indexSection);
        TalentListViewHolder talentHolder = (TalentListViewHolder) holder;
        talentHolder.bindTalentList();
    }

    public void refreshTalentList()
    {
        // Does nothing until a header has been bound with a non-empty list, because
        // horizontalAdapter is assigned only then.
        if (horizontalAdapter != null)
            horizontalAdapter.notifyDataSetChanged();
    }

    public class TalentListViewHolder extends RecyclerView.ViewHolder
    {
        @ViewInject(R.id.rv_talent_list)    private RecyclerView talentList;

        public TalentListViewHolder(@NonNull View itemView)
        {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bindTalentList()
        {
            talentList.setHasFixedSize(true);
            talentList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            talentList.setNestedScrollingEnabled(false);

            // 没有达人数据时隐藏整个头部
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // A null or empty list collapses the header to height 0 and leaves any existing inner
            // adapter as it was. A non-empty list restores WRAP_CONTENT, which undoes an earlier
            // collapse.
            if (talents == null || talents.size() <= 0)
            {
                lp.height = 0;
                return;
            }
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // The first bind creates the inner adapter. Later binds reuse the adapter already
            // attached and give it the current list. In both cases horizontalAdapter ends up
            // pointing at the attached adapter.
            if (talentList.getAdapter() == null)
            {
                horizontalAdapter = new TalentHorizontalAdapter(context, talents);
                horizontalAdapter.setOnTalentSelectListener(talentSelectListener);
                talentList.setAdapter(horizontalAdapter);
            }
            else
            {
                horizontalAdapter = (TalentHorizontalAdapter) talentList.getAdapter();
                horizontalAdapter.setItems(talents);
            }
        }

        @ViewClick(values = R.id.tv_more_talent)
        private void onOpenTalentsClick(View view)
        {
            switch (view.getId())
            {
                case R.id.tv_more_talent: context.startActivity(new Intent(context, CommentTalentActivity.class)); break;
            }
        }
    }
}
