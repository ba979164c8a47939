/*
 * Shows a vertical, scrollable list of navigation entries in which one entry at a time can be
 * selected. Callers add NavigationItem entries with addItem and then call buildItems, which
 * inflates one row per entry, tags the row with its index and wraps it in an ItemHolder. A tap or
 * a selectItem call deselects the previous row and selects the new one with a text colour change
 * and a scale animation. The OnSelectedChangeListener is then told the new index, where -1 means
 * no row is selected.
 */
package cn.zalvatra.gamesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import live.game.ResourceUtils;

public class LeftNavigationBar extends ScrollView {

    /**
     * Shared by every instance; nextId hands out its values.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    private LayoutInflater layoutInflater;

    public LeftNavigationBar(Context context) {
        super(context);
        init(context, null);
    }

    public LeftNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public LeftNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    private OnClickListener itemClickListener;

    private LinearLayout container;
    private List<NavigationItem> navigationItems;

    private void init(Context context, AttributeSet attributeSet) {
        setVerticalScrollBarEnabled(false);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setWillNotDraw(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // All rows go into this one LinearLayout because a ScrollView holds a single child.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, containerParams);
        itemClickListener = new ItemClickListener();
        navigationItems = new ArrayList<>();
        holders = new ArrayList<>();
    }

    /**
     * Returns the live list, so rows can still be changed after buildItems, for example their
     * badges.
     */
    public List<ItemHolder> getHolders() {
        return holders;
    }


    /**
     * Only records the entry; nothing is shown until buildItems runs.
     */
    public void addItem(NavigationItem item) {
        navigationItems.add(item);
    }

    /**
     * Rebuilds every row from scratch, so it can run again after more addItem calls; holders and
     * row tags use the same indices.
     */
    public void buildItems() {
        container.removeAllViews();
        holders.clear();
        for (int i = 0; i < navigationItems.size(); i++) {
            View itemView = layoutInflater.inflate(ResourceUtils.getLayoutId(getContext(), "eyo_item_navigation"), container, false);
            // The tag holds the row's index, which the click listener and ItemHolder.select read
            // back.
            itemView.setTag(i);
            container.addView(itemView);
            ItemHolder iconItemView = new ItemHolder(getContext(), itemView, navigationItems.get(i));
            holders.add(iconItemView);
            itemView.setOnClickListener(itemClickListener);
        }
    }

    private List<ItemHolder> holders;

    public static class NavigationItem {
        public boolean badgeVisible;
        public int badgeCount = 0;
        /**
         * These colours are read on every select and deselect, so changing these public fields
         * later takes effect on the next state change.
         */
        public int selectedTextColor = Color.parseColor("#FFDB25");
        public int normalTextColor = Color.parseColor("#999999");
        /**
         * The constructor always replaces this default with its name argument.
         */
        public String title = "账户";
        public int normalIconRes;
        public int selectedIconRes;
        public Drawable iconDrawable;

        public NavigationItem(String name, int normalIcon, int selectedIcon) {
            this.title = name;
            this.normalIconRes = normalIcon;
            this.selectedIconRes = selectedIcon;
        }

    }

    class ItemClickListener implements OnClickListener {

        private ItemClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Taps that come in while a selection change is running are ignored.
            if (selecting)
                return;
            int index = (Integer) v.getTag();
            selectItem(index);
        }
    }

    /**
     * index must be a valid position in holders, so buildItems has to have run first.
     */
    private void updateItemState(int index, boolean state) {
        if (state) {
            holders.get(index).select();
        } else {
            holders.get(index).deselect();
        }
    }

    public class ItemHolder {
        private View itemView;
        private View scaleView;
        public NavigationItem item;
        private TextView countView, nameView;
        private ImageView iconView;

        public ItemHolder(Context context, View view, NavigationItem item) {
            itemView = view;
            this.item = item;
            scaleView = view.findViewById(ResourceUtils.getIdResId(context, "eyo_ll_scale"));
            nameView = (TextView) view.findViewById(ResourceUtils.getIdResId(context, "eyo_tv_name"));
            iconView = (ImageView) view.findViewById(ResourceUtils.getIdResId(context, "eyo_iv_icon"));
            countView = (TextView) view.findViewById(ResourceUtils.getIdResId(context, "eyo_tv_count"));
            nameView.setText(item.title);
            // The icon switches between the two drawables by selected state; itemView.setSelected
            // in select and deselect passes that state down to the icon.
            StateListDrawable iconBg = new StateListDrawable();
            Drawable normalDrawable = getResources().getDrawable(item.normalIconRes);
            Drawable selectedDrawable = getResources().getDrawable(item.selectedIconRes);
            iconBg.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            iconBg.addState(new int[]{-android.R.attr.state_selected}, normalDrawable);

            iconView.setBackground(iconBg);
        }

        public void setBadgeVisible(boolean visible) {
            item.badgeVisible = visible;
            countView.setVisibility(visible ? VISIBLE : GONE);
            // The count is written only when it is above zero, so badgeCount 0 with visible true
            // shows an empty badge.
            if (item.badgeCount > 0) {
                countView.setText(item.badgeCount + "");
            } else {
                countView.setText("");
            }
        }

        public void deselect() {
            itemView.setSelected(false);
            nameView.setTextColor(item.normalTextColor);
            // Shrinks the row to 95% over 200 ms; rows stay at full size until they are first
            // selected or deselected.
            ViewPropertyAnimator sp = scaleView.animate();
            sp.scaleX(0.95f);
            sp.scaleY(0.95f);
            sp.setDuration(200);
            sp.start();
        }

        public void select() {
            // On a normal selection, selectedIndex is set here from the row tag rather than from a
            // passed-in value.
            selectedIndex = (Integer) itemView.getTag();
            itemView.setSelected(true);
            nameView.setTextColor(item.selectedTextColor);
            ViewPropertyAnimator sp = scaleView.animate();
            sp.scaleX(1.1f);
            sp.scaleY(1.1f);
            sp.setDuration(200);
            sp.start();
        }
    }


    private boolean selecting = false;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;
    private OnSelectedChangeListener selectListener;

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.selectListener = listener;
    }

    /**
     * Deselects the current row without calling the selection listener.
     */
    public void clearSelection() {
        if (selectedIndex != -1) {
            updateItemState(selectedIndex, false);
            selectedIndex = -1;
        }
    }

    public void selectItem(int index) {
        // Ignores a call made during another selection and a call for the row already selected;
        // neither case reaches the listener.
        if (selecting)
            return;
        if (selectedIndex == index)
            return;
        selecting = true;
        if (selectedIndex != -1) {
            updateItemState(selectedIndex, false);
        }
        // Passing -1 only clears the selection; for any other index, ItemHolder.select updates
        // selectedIndex. For example, selectItem(2) with row 0 selected deselects row 0, selects
        // row 2 and reports 2.
        if (index != -1) {
            updateItemState(index, true);
        } else {
            selectedIndex = -1;
        }
        // The flag is cleared before the listener runs, so the listener may itself call
        // selectItem.
        selecting = false;
        if (selectListener != null) {
            selectListener.onSelectedChanged(this, selectedIndex);
        }
    }

    private boolean pendingFlag;

    public static interface OnSelectedChangeListener {
        public void onSelectedChanged(LeftNavigationBar view, int selectedIndex);
    }

    /**
     * Returns the counter's current value and advances it with a compare-and-set loop, retrying
     * whenever another thread moved it first. Values stay between 1 and 0x00FFFFFF: when the
     * counter holds 0x00FFFFFF, that value is returned and the counter wraps to 1, never to 0.
     */
    public static int nextId() {
        for (; ; ) {
            int result = idGenerator.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (idGenerator.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
