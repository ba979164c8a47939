/*
 * Hosts two tabs, account security and personal profile, in a ViewPager linked to a tab bar,
 * opening on the index passed as the curPager extra. Page views are reported to StatsReporter by
 * tab title. Each selection ends the previous tab and starts the new one, and pause and resume end
 * and restart the visible tab, so start and end events stay paired.
 */
package live.eyo.app.ui.home.usercenter.personalaccount;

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
import live.game.AccountSecurityFragment;
import live.game.EditProfileFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * 个人账户的ViewPager
 */
@ContentView(R.layout.activity_personal_account_pager)
public class PersonalAccountPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    //左右滑动导航条
    @ViewInject(R.id.tlPersonalAccountTop)
    private DetailTabLayout tabLayout;
   //账户管理和个人资料区域的ViewPager
    @ViewInject(R.id.vpPersonalAccount)
    private ViewPager viewPager;

    /**
     * Index into tabTitles, read from the curPager extra with 0 as the default. It must be 0 or 1,
     * since it indexes the two-entry array directly.
     */
    private int currentPage = 0;
    private String[] tabTitles = {"账户安全", "个人资料"};


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);
        currentPage = getIntent().getIntExtra("curPager", 0);
        initPager();
        // setCurrentItem runs before the listener is attached, so the first tab's start is
        // reported here. position equals currentPage at this point, so no end event is sent.
        onPageSelected(currentPage);
    }

    private void initPager() {
        tabLayout.setVisibility(View.VISIBLE);
        // A limit of 2 is at least the page count, so both fragments stay alive.
        viewPager.setOffscreenPageLimit(2);//缓存所有Pager
        viewPager.setAdapter(new PersonalAccountPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * False through the first onResume after onCreate, so the start already sent by onPageSelected
     * is not sent twice. Each onPause sets it to true.
     */
    private boolean pagePaused = false;

    @Override
    public void onResume() {
        super.onResume();
        if (pagePaused) {
            StatsReporter.onPageStart(this, tabTitles[currentPage]);
            StatsReporter.commit(this);
            pagePaused = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatsReporter.onPageEnd(this, tabTitles[currentPage]);
        StatsReporter.commit(this);
        pagePaused = true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // 切换页面时结束上一页统计并开始当前页统计
    @Override
    public void onPageSelected(int position) {
        // Skips the end event when the same page is selected again, as in the initial call from
        // onCreate.
        if (currentPage != position) {
            StatsReporter.onPageEnd(this, tabTitles[currentPage]);
        }
        StatsReporter.onPageStart(this, tabTitles[position]);
        StatsReporter.commit(this);
        currentPage = position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }


    @Override
    public String getPageName() {
        return "个人账户页面";
    }

    public class PersonalAccountPagerAdapter extends FragmentPagerAdapter {
        //fragment带缓存
        public List<BaseFragment> fragments = new ArrayList<>();

        public PersonalAccountPagerAdapter(FragmentManager fm) {
            super(fm);
            // Tab text comes from getPageTitle and tabTitles, not from the titles given to these
            // fragments.
            fragments.add(AccountSecurityFragment.newInstance(0, "账号安全"));
            fragments.add(EditProfileFragment.newInstance(1, "个人资料"));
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
