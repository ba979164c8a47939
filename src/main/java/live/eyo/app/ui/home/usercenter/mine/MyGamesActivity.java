/*
 * Shows two game lists, PlayingGamesFragment and FollowGamesFragment, in a ViewPager with a tab
 * strip, and reports page views per tab through StatsReporter. The activity listens to its own
 * ViewPager: each selection ends tracking of the previous tab, starts the new one and records
 * currentPage. onCreate calls onPageSelected by hand for the first tab, and onDestroy ends
 * tracking of the current tab, so every start is matched by an end.
 */
package live.eyo.app.ui.home.usercenter.mine;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.StatsReporter;
import live.game.BaseFragment;
import live.game.FollowGamesFragment;
import live.game.PlayingGamesFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * 我的游戏
 */
@ContentView(R.layout.activity_my_games)
public class MyGamesActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.game_tab_layout)
    private DetailTabLayout tabLayout;

    /**
     * Index of the tab being tracked; onPageSelected and onDestroy both read tabTitles at this
     * index.
     */
    private int currentPage = 0;
    private String[] tabTitles = new String[]{"", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);

        setupTabs();
        // The pager does not report its initial page, so this call starts tracking for tab 0;
        // because currentPage already equals 0, no end event is sent.
        onPageSelected(currentPage);
    }

    private void setupTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setOnPageChangeListener(this);
        // Two pages and a limit of 2 keep both fragments alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new GamesPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Skipped on the first manual call, where position equals currentPage. Example: moving
        // from 0 to 1 ends tab 0, starts tab 1, records the view, then sets currentPage to 1.
        if (currentPage != position) {
            StatsReporter.trackPageEnd(this, tabTitles[currentPage]);
        }
        StatsReporter.trackPageStart(this, tabTitles[position]);
        StatsReporter.trackPageShown(this);
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the page that onPageSelected last started.
        StatsReporter.trackPageEnd(this, tabTitles[currentPage]);
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的游戏页面";
    }

    public class GamesPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragments = new ArrayList<>();

        public GamesPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(PlayingGamesFragment.newInstance(0, ""));
            fragments.add(FollowGamesFragment.newInstance(1, ""));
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
            // Titles come from tabTitles, which must have as many entries as there are fragments.
            return tabTitles[position];
        }
    }
}
