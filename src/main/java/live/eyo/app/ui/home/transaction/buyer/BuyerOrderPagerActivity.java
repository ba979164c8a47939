/*
 * Shows the buyer's orders as three tabs (all, awaiting payment, bought), each an order list
 * fragment, opening on the tab index passed in the "page" extra. The activity registers with the
 * callback dispatcher in onCreate and unregisters in onDestroy. The inner adapter reads the
 * activity's initialPage and tabTitles, so both must be set before initPager runs.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.BaseFragment;
import live.game.OrderListFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

@ContentView(R.layout.activity_buyer_order_pager)
public class BuyerOrderPagerActivity extends BaseActivity {

    private static final String DATA_KEY = "data";

    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;

    @ViewInject(R.id.tabLayout)
    private DetailTabLayout tabLayout;

    private int initialPage;
    private String[] tabTitles = {"全部", "待支付", "已买到"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("买家订单", 1);
        // Defaults to the first tab (0) when no page extra is given; it is read before initPager
        // because both the adapter and setCurrentItem use it.
        this.initialPage = getIntent().getIntExtra("page", 0);
        CallbackDispatcher.getInstance().register(this);
        initPager();
    }

    private void initPager() {
        // fixed tab mode
        tabLayout.setTabMode(1);
        // A limit of 3 keeps all three order pages alive instead of recreating them on swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new OrderPagerAdapter(getCompatFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(initialPage);
    }

    public class OrderPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragments = new ArrayList<>();
        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
            // The third argument does not follow the position (all=2, awaiting payment=0,
            // bought=1), so it is not the tab index; each fragment also receives initialPage.
            fragments.add(OrderListFragment.newInstance(0, "全部", 2, initialPage));
            fragments.add(OrderListFragment.newInstance(1, "待支付", 0, initialPage));
            fragments.add(OrderListFragment.newInstance(2, "已买到", 1, initialPage));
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
            // Titles are looked up by position, so tabTitles must keep the same order and length
            // as fragments.
            return tabTitles[position];
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "买家订单页面";
    }
}
