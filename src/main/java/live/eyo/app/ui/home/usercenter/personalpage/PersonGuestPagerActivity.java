/*
 * Opens a pager of three user-list tabs for one user. It builds a UserListFragment for each tab
 * with its index, title, the starting tab and the uid. The tab layout is linked to the pager so
 * the titles come from the adapter. The starting tab is clamped to the tab range before use.
 */
package live.eyo.app.ui.home.usercenter.personalpage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.google.android.material.tabs.DetailTabLayout;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.game.R;
import live.game.UserListFragment;

/**
 * A user's fans, follows and visitors as three tabs of user lists. Extras: "uid", the user, and
 * "curPager", the tab to open (0 fans, 1 follows, 2 visitors).
 */
@ContentView(R.layout.activity_person_guest_pager)
public class PersonGuestPagerActivity extends BaseActivity {

    private static final String[] TAB_TITLES = {"粉丝", "关注", "访客"};

    @ViewInject(R.id.guest_tab_layout)
    private DetailTabLayout tabLayout;
    @ViewInject(R.id.guest_view_pager)
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("", 1);
        String uid = getIntent().getStringExtra("uid");
        int curPager = getIntent().getIntExtra("curPager", 0);
        // Out-of-range values fall back to the first tab, so 5 or -1 gives 0.
        if (curPager < 0 || curPager >= TAB_TITLES.length) {
            curPager = 0;
        }
        // A limit of three covers every other page, so no tab's fragment view is dropped while
        // switching.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        viewPager.setAdapter(new GuestPagerAdapter(getSupportFragmentManager(), uid, curPager));
        tabLayout.setupWithViewPager(viewPager);
        // Selected after setupWithViewPager, so the tab strip follows the chosen page.
        viewPager.setCurrentItem(curPager);
    }

    @Override
    public String getPageName() {
        return "粉丝关注访客页面";
    }

    /**
     * All three fragments are created up front in the constructor; getItem returns the same
     * instance for each position rather than building a new one.
     */
    private static class GuestPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        GuestPagerAdapter(FragmentManager fm, String uid, int curPager) {
            // The one-argument constructor keeps setUserVisibleHint, which the lists load on.
            super(fm);
            for (int i = 0; i < TAB_TITLES.length; i++) {
                fragments.add(UserListFragment.newInstance(i, TAB_TITLES[i], curPager, uid));
            }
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
            return TAB_TITLES[position];
        }
    }
}
