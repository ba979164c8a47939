/*
 * Splits games into sections of adjacent items whose uploadingTime falls on the same calendar day,
 * with one date header per section. It gives the parent null data and keeps its own list;
 * regroupByDate fills the inherited sections list and then calls rebuildSections. Headers are
 * built in code, not inflated, and bindHeader reads the date string stored as an extra on each
 * Section. Only neighbours merge: items on days A, B, A produce three sections.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.GameInfo;

/**
 * 按上线日期分组显示游戏的adapter
 */
public class GroupedGameAdapter extends GameListAdapter {

    /**
     * TYPE_HEADER is returned for every header and both types are given to each new Section.
     */
    private static final int TYPE_HEADER = 9999990, TYPE_ITEM = 9999991;

    private static final String TIME_KEY = "time";

    private List<GameInfo> games;

    public GroupedGameAdapter(Context context, CustomRecycler recycler, List<GameInfo> games) {
        // games is assigned after super and before regrouping because regroupByDate iterates it; a
        // null list throws there.
        super(context, recycler, null, null);
        this.games = games;
        regroupByDate();
    }

    public void regroupByDate() {
        // Clearing first lets regroupByDate be called again after the list changes without
        // duplicating sections.
        sections.clear();
        GameInfo lastOne = null;
        int lastSection = -1;
        for (GameInfo info : games) {

            boolean sameDay;
            Date lastDate, curDate;
            // Date(0) is only a placeholder for the first item; the lastOne == null test below
            // opens a section whatever isSameDay returns.
            if (lastOne == null)
                lastDate = new Date(0);
            else
                lastDate = new Date(lastOne.uploadingTime);
            curDate = new Date(info.uploadingTime);
            sameDay = isSameDay(lastDate, curDate);
            // Example: times day1 10:00, day1 18:00, day2 09:00. The first opens section 0, the
            // second joins it, the third opens section 1, and lastSection becomes 1.
            if (lastOne == null || !sameDay) {
                List list = new ArrayList();
                Section section = new Section(list, TYPE_HEADER, TYPE_ITEM);
                // The header text comes from the first item of each section.
                String time = DateUtils.formatOnlineDate(info.uploadingTime);
                section.putExtra(TIME_KEY, time);
                sections.add(section);
                lastSection++;
            }
            Section s = sections.get(lastSection);
            s.getItems().add(info);
            lastOne = info;
        }
        // Called only after all sections are filled, so the rebuilt index covers every group.
        this.rebuildSections();
    }


    /**
     * Compares year, month and day in the device's default time zone, so the same timestamps can
     * group differently on devices in other zones.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calDateA = Calendar.getInstance();
        calDateA.setTime(date1);
        Calendar calDateB = Calendar.getInstance();
        calDateB.setTime(date2);
        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
                && calDateA.get(Calendar.DAY_OF_MONTH) == calDateB.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View header = createHeaderView();
        return new DateHeaderHolder(header);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, SectionedRecyclerAdapter.IndexSection section) {
        // Reads the string stored under TIME_KEY when the section was created.
        String time = (String) sections.get(section.section).getExtras().get(TIME_KEY);
        DateHeaderHolder headerHolder = (DateHeaderHolder) holder;
        headerHolder.dateText.setText(time);
    }

    private View createHeaderView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        int dp15 = DensityUtils.dp2px(context, 15);
        // 15dp padding on left, top and right; none at the bottom, so the header sits right above
        // its first item.
        layout.setPadding(dp15, dp15, dp15, 0);
        layout.setLayoutParams(params);

        TextView text = new TextView(context);
        text.setTextColor(context.getResources().getColor(R.color.text_black));
        text.getPaint().setFakeBoldText(true);
        text.setTextSize(16f);
        // The id lets DateHeaderHolder find the text view through findViewById.
        text.setId(R.id.tv_date);
        text.setText("");
        layout.addView(text);
        return layout;
    }

    @Override
    public int getHeaderViewType(int section) {
        return TYPE_HEADER;
    }

    class DateHeaderHolder extends RecyclerView.ViewHolder {

        public TextView dateText;

        public DateHeaderHolder(View itemView) {
            super(itemView);
            this.dateText = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }
}
