/*
 * A ranking page with three tabs, each backed by a GameRankFragment, and a header button that
 * opens game search. initPager builds the adapter, links the tab bar to the pager so the tabs take
 * their labels from getPageTitle, and selects the tab given by the "curPager" extra, which
 * defaults to 0. The activity registers with CallbackDispatcher for its lifetime and unregisters
 * in onDestroy.
 */
package live.eyo.app.ui.home.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.game.BaseFragment;
import live.game.CallbackDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.GameRankFragment;
import live.game.R;

@ContentView(R.layout.activity_game_rank_pager)
public class GameRankPagerActivity extends BaseActivity {

    /**
     * Looked up by position in getPageTitle, so it must hold one title per fragment the adapter
     * creates, in the same order.
     */
    private String[] tabTitles = {"下载榜", "热玩榜", "折扣榜"};
    private int initialPage;

    @ViewInject(R.id.game_rank_tab)
    private DetailTabLayout tabLayout;

    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        showMessage("", 9);
        CallbackDispatcher.getInstance().register(this);
        initialPage = getIntent().getIntExtra("curPager", 0);
        initPager();
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);
        if (v.getId() == R.id.button_right) {
            startActivity(new Intent(this, GameSearchActivity.class));
        }
    }

    private void initPager() {
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabMode(1);
        // A limit of 4 exceeds the three tabs, so every rank fragment stays alive while switching.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new GameRankPagerAdapter(getPageFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(initialPage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "排行榜";
    }

    public class GameRankPagerAdapter extends FragmentPagerAdapter {

        public List<BaseFragment> fragments = new ArrayList<>();

        public GameRankPagerAdapter(FragmentManager fm) {
            super(fm);
            // Each fragment gets its own index and title plus the page chosen at launch.
            fragments.add(GameRankFragment.newInstance(0, "下载榜", initialPage));
            fragments.add(GameRankFragment.newInstance(1, "热玩榜", initialPage));
            fragments.add(GameRankFragment.newInstance(2, "折扣榜", initialPage));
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

}
