/*
 * Shows three coupon lists in a ViewPager tied to a fixed tab strip, each page a
 * CouponListFragment built for position 0, 1 or 2. onCreate registers with CallbackDispatcher and
 * builds the pager, then the adapter, then the tab holders, and onDestroy unregisters, so the two
 * dispatcher calls stay paired. Tab labels are read from tabTitles by index, and updateTabCount
 * rewrites one tab's label with a count suffix through its CouponTabHolder.
 */
package live.eyo.app.ui.home.usercenter.coupon;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.google.android.material.tabs.TabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.BaseFragment;
import live.game.CouponListFragment;
import live.game.NumberFormatter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

@ContentView(R.layout.activity_my_coupon)
public class MyCouponActivity extends BaseActivity {

    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.tab_layout)
    private DetailTabLayout tabLayout;

    private static final String DATA_KEY = "data";

    /**
     * One holder per tab, in tab order; it is null until initTabHolders runs, so calling
     * updateTabCount before that would throw.
     */
    private CouponTabHolder[] tabHolders;
    private String[] tabTitles = new String[]{"", "", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("", 1);
        CallbackDispatcher.getInstance().register(this);

        initPager();
    }

    private void initPager() {
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // With three pages, a limit of 3 keeps every page's fragment alive, so switching tabs
        // never rebuilds a list.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new CouponPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views must be set
        // after it, one per tab.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(R.layout.item_tab);
        }

        // Runs last because each tab's getCustomView only returns the item_tab view once the loop
        // above has set it.
        initTabHolders();
    }

    private void initTabHolders() {
        tabHolders = new CouponTabHolder[]{
                new CouponTabHolder(tabLayout.getTabAt(0).getCustomView(), "", 0),
                new CouponTabHolder(tabLayout.getTabAt(1).getCustomView(), "", 0),
                new CouponTabHolder(tabLayout.getTabAt(2).getCustomView(), "", 0),
        };
    }

    /**
     * location indexes both tabHolders and tabTitles, so it must be 0, 1 or 2; the label text
     * always comes from tabTitles, never from the caller.
     */
    public void updateTabCount(int location, int count) {
        CouponTabHolder tabHolder = tabHolders[location];
        tabHolder.updateLabel(tabTitles[location], count);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的优惠券页面";
    }

    /**
     * Builds all three fragments eagerly in the constructor; for each page the first and last
     * arguments to newInstance both equal the page position.
     */
    public class CouponPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragments = new ArrayList<>();

        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(CouponListFragment.newInstance(0, "", 0));
            fragments.add(CouponListFragment.newInstance(1, "", 1));
            fragments.add(CouponListFragment.newInstance(2, "", 2));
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
            // Titles come from the activity's tabTitles, so that array's length must stay equal to
            // the number of fragments.
            return tabTitles[position];
        }
    }

    public class CouponTabHolder {
        public View view;
        public TextView textView;


        public CouponTabHolder(View view, String label, int count) {
            this.view = view;
            textView = (TextView) view.findViewById(R.id.text_view);
            updateLabel(label, count);
        }

        public void updateLabel(String label, int count) {
            // A zero count adds nothing; any other count, e.g. 7, is appended right after the
            // label as "(" + formatBadgeCount(7) + ")", negative counts included.
            String countStr = count == 0 ? "" : "(" + NumberFormatter.formatBadgeCount(count) + ")";
            textView.setText(label + countStr);
        }
    }

}
