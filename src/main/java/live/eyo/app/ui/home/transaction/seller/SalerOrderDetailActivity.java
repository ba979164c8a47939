/*
 * Seller order screen with three tabs: all, awaiting buyer payment and sold. Each tab is a
 * SellerOrderListFragment inside a ViewPager. The "titleStyle" intent extra picks the opening tab
 * and is also passed to every fragment. Each tab switch reports the left tab, the entered tab and
 * a page view to StatsReporter; currentPosition remembers the last tab for the exit report,
 * including the one sent in onDestroy. After a restore, the fragment fields are pointed at the
 * fragments the FragmentManager kept under the pager's tags.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.game.BaseFragment;
import live.game.CallbackDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.NumberFormatter;
import live.game.SellerOrderListFragment;
import live.game.StatsReporter;
import live.game.R;

@ContentView(R.layout.activity_seller_tab_pager)
public class SalerOrderDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.tab_layout)
    private DetailTabLayout tabLayout;

    @ViewInject(R.id.rl_placeholderLayout)
    private RelativeLayout titleLayout;

    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;

    /**
     * This holds a tab position as a string, "0" to "2", because setupViewPager parses it with
     * Integer.parseInt. A null or non-numeric value throws NumberFormatException.
     */
    private String titleStyle;

    private SellerOrderListFragment allOrdersFragment;
    private SellerOrderListFragment unpaidFragment;
    private SellerOrderListFragment soldFragment;

    /**
     * This is the tab last reported as entered, and it indexes tabTitles for the exit report.
     */
    private int currentPosition = 0;

    /**
     * The index matches the pager position and the fragment order. The same strings are the tab
     * labels and the names sent to StatsReporter.
     */
    private String[] tabTitles = {
            "全部",
            "待买家支付",
            "已卖出"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);

        titleStyle     = getIntent().getStringExtra("titleStyle");

        setupUi();
        showMessage("卖家订单",1);
        titleLayout.setVisibility(View.GONE);
        setupViewPager(titleStyle);
        // The page-change listener is attached only after setCurrentItem, so the first selection
        // is reported by hand. For example, titleStyle "2" makes currentPosition 2, and
        // onPageSelected(2) reports entering "已卖出" with no exit.
        currentPosition = viewPager.getCurrentItem();
        onPageSelected(currentPosition);
    }

    private void setupViewPager(String page) {
        // With only three pages, a limit of 3 keeps every fragment alive instead of recreating it
        // on each swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new OrderTabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(Integer.parseInt(page));
        // This is attached after setCurrentItem so the jump to the opening tab does not reach
        // onPageSelected twice.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int i) {
        // An exit is reported only for a real change of tab, so the manual first call counts only
        // as an entry.
        if (currentPosition != i){
            StatsReporter.reportTabExit(this, tabTitles[currentPosition]);
        }
        StatsReporter.reportTabEnter(this, tabTitles[i]);
        StatsReporter.reportPageView(this);
        currentPosition = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Position 0's fragment is looked up under the tag FragmentPagerAdapter gives it, built by
        // makeFragmentTag.
        Fragment allOrderFrg = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 0L));

        if (allOrderFrg != null) {
            allOrdersFragment = (SellerOrderListFragment) allOrderFrg;
        }

        Fragment unpaidFrg = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 1L));

        if (unpaidFrg != null) {
            unpaidFragment = (SellerOrderListFragment) unpaidFrg;
        }

        Fragment soldFrg = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 2L));

        if (soldFrg != null) {
            soldFragment = (SellerOrderListFragment) soldFrg;
        }
    }

    /**
     * 根据ViewPager的当前条目和id生成相对应的Fragment的tag
     */
    private String makeFragmentTag(int viewId, long id) {
        // For example, position 1 gives "android:switcher:" + the pager id + ":1". This matches
        // FragmentPagerAdapter's tag form when item ids equal positions.
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tab open at teardown gets its exit report here, because no later page change will
        // send one.
        StatsReporter.reportTabExit(this, tabTitles[currentPosition]);
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Binds a tab view that has a title and a count badge.
     */
    class OrderTabHolder {
        public View itemView;
        public TextView titleView;
        public TextView countView;

        public OrderTabHolder(View view) {
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.tab_title);
            countView = (TextView) view.findViewById(R.id.tab_count);
        }

        public void bindData(String title, int count) {
            titleView.setText(title);
            countView.setText(NumberFormatter.formatBadgeCountShort(count));
            // A count of zero or less hides the badge entirely instead of showing 0.
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        public void setCountVisible(boolean b) {
            countView.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }


    public class OrderTabPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragmentList = new ArrayList<>();

        /**
         * Fragments are created only for fields still null, in positions 0, 1 and 2. Each gets its
         * position, its title, its status as a string and titleStyle.
         */
        public OrderTabPagerAdapter(FragmentManager fm) {
            super(fm);
            if (allOrdersFragment == null) {
                allOrdersFragment = SellerOrderListFragment.newInstance(0, "全部","0", titleStyle);
            }

            if (unpaidFragment == null) {
                unpaidFragment = SellerOrderListFragment.newInstance(1, "待买家支付","1", titleStyle);
            }

            if (soldFragment == null) {
                soldFragment = SellerOrderListFragment.newInstance(2, "已卖出","2", titleStyle);
            }

            fragmentList.add(allOrdersFragment);
            fragmentList.add(unpaidFragment);
            fragmentList.add(soldFragment);
        }

        @Override
        public Fragment getItem(int i) {
            // The list is typed as BaseFragment, so each item is cast back to Fragment for the
            // pager.
            return (Fragment) fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels come from tabTitles, so setupWithViewPager shows the same strings that
            // are reported to statistics.
            return tabTitles[position];
        }
    }

    @Override
    public String getPageName() {
        return "商品卖家订单页面";
    }
}
