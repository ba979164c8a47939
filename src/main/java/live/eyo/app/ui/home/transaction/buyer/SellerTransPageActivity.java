/*
 * Shows one seller's goods in two swipeable tabs: items on sale and items already sold. Both tabs
 * are built from the seller id and the starting page passed in the launching intent. onCreate
 * reads these extras, builds the pager, then reports the first visible tab to StatsReporter by
 * calling onPageSelected directly. Each later tab change reports leaving the previous tab title
 * and entering the new one. onDestroy reports leaving whichever tab is current, so every entry
 * gets a matching leave.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.game.BaseFragment;
import live.game.CallbackDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.GoodsListFragment;
import live.game.R;
import live.game.StatsReporter;
import live.eyo.app.base.BaseActivity;

/**
 * 卖家交易主页
 */
@ContentView(R.layout.activity_seller_trans_page)
public class SellerTransPageActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    @ViewInject(R.id.transactionTabLayout)
    private DetailTabLayout tabLayout;
    @ViewInject(R.id.pager)
    private ViewPager viewPager;

    /**
     * Read from the "page" extra, defaulting to 0; it selects the first tab and is also handed to
     * both fragments.
     */
    private int initialPage;
    /**
     * Indexes tabTitles, so it has to stay 0 or 1; it holds the tab last reported as entered.
     */
    private int currentTab =0;
    private String sellerId;
    /**
     * The order matches the adapter's item order, because these strings serve both as tab labels
     * and as the page names sent to StatsReporter.
     */
    private String[] tabTitles = {"TA正在出售","TA已经卖出"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);
        initialPage = getIntent().getIntExtra("page", 0);
        sellerId= getIntent().getStringExtra("sellerId");
        initPager();
        // No leave is reported here, because currentTab already equals the page; only the enter
        // and a page view go out.
        onPageSelected(currentTab);
    }

    private void initPager() {
        tabLayout.setVisibility(View.VISIBLE);
        // The listener is attached after setCurrentItem, so the jump to initialPage is not reported
        // here; currentTab is taken from the pager and onCreate reports the entry once.
        // With only two pages, a limit of 2 keeps both fragments alive when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SellerPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(initialPage);
        // ViewPager clamps an out-of-range item, so a "page" extra of 5 becomes 1 here, which
        // keeps tabTitles indexing valid.
        currentTab = viewPager.getCurrentItem();
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Both fragments are created eagerly in the constructor and kept in items, so getItem always
     * returns the same two instances in tab order.
     */
    public class SellerPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> items = new ArrayList<>();

        public SellerPagerAdapter(FragmentManager fm) {
            super(fm);
            items.add(GoodsListFragment.newInstance(0, "TA正在出售", 0, initialPage, sellerId));
            items.add(GoodsListFragment.newInstance(1, "TA已经卖出", 1, initialPage, sellerId));
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the activity's array, which lines up with the two items; a third
            // item would need a third title.
            return tabTitles[position];
        }
    }

    @ViewClick(values = {R.id.backButton})
    private void onBackClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // Skips the leave on the first call from onCreate; for example, with initialPage 1,
        // currentTab is already 1, so only entering "TA已经卖出" is reported.
        if (currentTab != page) {
            StatsReporter.reportPageLeave(this, tabTitles[currentTab]);
        }
        StatsReporter.reportPageEnter(this, tabTitles[page]);
        StatsReporter.reportPageView(this);
        currentTab = page;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * The leave for the current tab is reported before unregistering, which closes the enter made
     * by the last onPageSelected.
     */
    public void onDestroy() {
        super.onDestroy();
        StatsReporter.reportPageLeave(this, tabTitles[currentTab]);
        CallbackDispatcher.getInstance().unregister(this);
    }


    @Override
    public String getPageName() {
        return "卖家交易页面";
    }
}
