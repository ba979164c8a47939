/*
 * Shows the seller's goods in four tabs (all, unlisted, on sale, sold), each a GoodsManageFragment
 * inside a ViewPager linked to a tab layout. The "titleStyle" extra picks the opening tab by index
 * and is also passed to every fragment. Tab changes send page start and end reports to
 * StatsReporter, and currentTab records which tab is open so the right page can be ended on change
 * or destroy. After a restore, the fragments that FragmentPagerAdapter restored are looked up by
 * tag and stored back in the fields.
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

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.BaseFragment;
import live.game.CallbackDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.GoodsManageFragment;
import live.game.NumberFormatter;
import live.game.StatsReporter;

@ContentView(R.layout.activity_seller_tab_pager)
public class GoodsManagerDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    @ViewInject(R.id.tab_layout) private DetailTabLayout tabLayout;

    @ViewInject(R.id.rl_placeholderLayout) private RelativeLayout placeholderLayout;

    @ViewInject(R.id.view_pager) private ViewPager viewPager;
    /**
     * Index of the tab whose page-start was last reported; onPageSelected and onDestroy end that
     * page.
     */
    private int currentTab = 0;
    /**
     * Order must match the fragments list, since both are indexed by ViewPager position.
     */
    private String[] tabTitles = {"全部","未上架", "出售中", "已卖出"};
    public RelativeLayout placeholderView;

    private GoodsManageFragment allFragment;
    private GoodsManageFragment  unlistedFragment; // 未上架
    private GoodsManageFragment onSaleFragment;
    private GoodsManageFragment soldFragment;
    private String titleStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        titleStyle=getIntent().getStringExtra("titleStyle");
        setupUi();
        showMessage("商品管理", 1);
        placeholderLayout.setVisibility(View.GONE);
        setupViewPager(titleStyle);
        // Called directly so a page-start report is sent for the first tab, where no page change
        // fires; any other opening tab was already reported by setCurrentItem.
        if (viewPager.getCurrentItem() == 0) {
            onPageSelected(currentTab);
        }
    }
    private void setupViewPager(String titleStyle) {
        placeholderView = (RelativeLayout) findViewById(R.id.rl_placeholderLayout);
        placeholderView.setVisibility(View.GONE);
        viewPager.setOnPageChangeListener(this);
        // A limit of 4 covers the other three pages, so all four fragments stay attached while
        // switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // titleStyle must be a number from 0 to 3; a null or non-numeric extra makes parseInt
        // throw.
        viewPager.setCurrentItem(Integer.parseInt(titleStyle));
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragments;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();

            // The null checks reuse fragments already held in the fields, so a page is not created
            // twice.
            if (allFragment == null) {
                allFragment = GoodsManageFragment.newInstance(0, "全部","0",titleStyle);
            }
            if (unlistedFragment == null) {
                unlistedFragment = GoodsManageFragment.newInstance(1, "未上架","1",titleStyle);
            }
            if (onSaleFragment == null) {
                onSaleFragment = GoodsManageFragment.newInstance(2, "出售中","2",titleStyle);
            }
            if (soldFragment == null) {
                soldFragment = GoodsManageFragment.newInstance(3, "已卖出","3",titleStyle);
            }
            fragments.add(allFragment);
            fragments.add(unlistedFragment);
            fragments.add(onSaleFragment);
            fragments.add(soldFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
    @Override
    public void onPageSelected(int position) {
        // Moving from tab 0 to tab 2 ends the "全部" page and starts "出售中"; re-selecting the same
        // tab only starts it again.
        if (currentTab != position) {
            StatsReporter.reportPageEnd(this, tabTitles[currentTab]);
        }
        StatsReporter.reportPageStart(this, tabTitles[position]);
        StatsReporter.flush(this);

        currentTab = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOP
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // NOP
    }

    /**
     * Looks up the four pages under the tags that FragmentPagerAdapter gives each page, and stores
     * any that are found back in the fragment fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(makeFragmentTag(viewPager.getId(), 0L));
        if (fragment != null) {
            this.allFragment = (GoodsManageFragment ) fragment;
        }
        fragment = getSupportFragmentManager()
                .findFragmentByTag(makeFragmentTag(viewPager.getId(), 1L));
        if (fragment != null) {
            this.unlistedFragment = (GoodsManageFragment ) fragment;
        }
        fragment = getSupportFragmentManager()
                .findFragmentByTag(makeFragmentTag(viewPager.getId(), 2L));
        if (fragment != null) {
            this.onSaleFragment = (GoodsManageFragment ) fragment;
        }
        fragment = getSupportFragmentManager()
                .findFragmentByTag(makeFragmentTag(viewPager.getId(), 3L));
        if (fragment != null) {
            this.soldFragment = (GoodsManageFragment ) fragment;
        }
    }

    private String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public String getPageName() {
        return "商品管理页面";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the report for whichever tab was open last.
        StatsReporter.reportPageEnd(this, tabTitles[currentTab]);
        CallbackDispatcher.getInstance().unregister(this);
    }

    class TabHolder {
        public TextView titleView;
        public TextView countView;
        public View itemView;

        public TabHolder(View itemView) {
            this.itemView = itemView;
            this.titleView = (TextView) itemView.findViewById(R.id.tv_tabHeading);
            this.countView = (TextView) itemView.findViewById(R.id.tv_tabBadge);
        }

        /**
         * The badge is shown only for a positive count, formatted by NumberFormatter.
         */
        public void bind(String title, int badge) {
            titleView.setText(title);
            countView.setText(NumberFormatter.formatBadgeCountShort(badge));
            countView.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
        }

        public void setCountVisible(boolean visible) {
            countView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
