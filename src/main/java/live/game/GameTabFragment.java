/*
 * Hosts two tabs, a video list and a game comment list, in a ViewPager. The pager adapter is
 * attached only the first time the fragment becomes visible. Page selection and visibility changes
 * start and end stats pages named after the tab titles. While the view exists, the fragment is
 * registered with CallbackDispatcher: "setCurrentPager" switches to a requested page, and
 * "smoothToStart" forwards the request to the current page's fragment.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.callback.CallbackMethod;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.HomeActivity;

public class GameTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    private static final String ARG_INDEX = "index";
    /**
     * Compared with TabPayload.tabIndex in selectPagerPage to decide whether a page-switch request
     * is meant for this fragment.
     */
    private int position;

    private DetailTabLayout tabLayout;
    private ViewPager       viewPager;

    private String[] titles      = new String[] { "视频", "点评" };
    private int      currentTab = 0;

    private boolean         created   = false;
    private boolean         firstShow = true;
    private TabPagerAdapter pagerAdapter;

    /**
     * Only position goes into the arguments; title is not stored.
     */
    public static GameTabFragment newInstance(int position, String title)
    {
        GameTabFragment fragment = new GameTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setUserVisibleHint() ignores visibility changes until this flag is set, so no stats or adapter setup
        // happens before creation.
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Registered here and unregistered in onDestroy, so the @CallbackMethod handlers receive
        // dispatcher calls only between those points.
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_game_tab, null);
        position = getArguments().getInt(ARG_INDEX);
        // Reset with each new view, so the pager adapter is attached again the next time the
        // fragment becomes visible.
        firstShow = true;

        viewPager = view.findViewById(R.id.vp_content);
        tabLayout = view.findViewById(R.id.tl_tabs);
        setupHeaderOffset(view, true);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // Visibility changes that arrive before onCreate() are dropped entirely.
        if (!created)
            return;

        if (visible)
        {
            if (firstShow)
            {
                //延迟放置Adapter
                setupViewPager();
                firstShow = false;
            }

            // Example: on returning with currentTab 1, onPageSelected(1) skips endPage because the
            // tab has not changed, and starts the stats page for titles[1] again.
            onPageSelected(currentTab);
        }
        else
        {
            // On hide, closes the stats page for whichever tab is current.
            StatsReporter.endPage(getActivity(), titles[currentTab]);
        }

    }

    private void setupViewPager()
    {
        viewPager.setOnPageChangeListener(this);
        // A limit of 2 covers both pages, so neither page is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @CallbackMethod(id = "setCurrentPager")
    private void selectPagerPage(Object... payloads)
    {
        // Runs 50 ms later on the pager. It acts only when the payload's tabIndex matches this
        // fragment's position, and then shows page reservedFlag without animation.
        viewPager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                HomeActivity.TabPayload payload = (HomeActivity.TabPayload) payloads[0];
                if (payload.tabIndex == GameTabFragment.this.position)
                    viewPager.setCurrentItem(payload.reservedFlag, false);
            }
        }, 50);
    }

    @CallbackMethod(id = "smoothToStart")
    private void sendSmoothToStart(HomeActivity.TabPayload payload)
    {
        // reservedFlag is overwritten with the current page index. That page's fragment is then
        // passed, with true and the payload, to the "smoothToStartBySub" callbacks.
        payload.reservedFlag = viewPager.getCurrentItem();
        CallbackDispatcher.getInstance().invokeCallbacks(
                "smoothToStartBySub",
                pagerAdapter.getItem(payload.reservedFlag),
                true,
                payload);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    //~ begin ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Example: moving from page 0 to page 1 ends titles[0], starts titles[1], resumes stats
        // and stores 1 as currentTab.
        if (currentTab != position)
            StatsReporter.endPage(getActivity(), titles[currentTab]);
        StatsReporter.startPage(getActivity(), titles[position]);
        StatsReporter.resume(getActivity());
        currentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    //~ end ViewPager.OnPageChangeListener

    public class TabPagerAdapter extends FragmentPagerAdapter
    {
        public List<BaseFragment> fragments = new ArrayList<>();

        /**
         * Both page fragments are created once here, and getItem returns these same instances.
         */
        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
            // Tab titles come from titles[] through getPageTitle(), not from the title passed here.
            fragments.add(VideoListFragment.newInstance(0, "视频"));
            fragments.add(GameCommentFragment.newInstance(0, "视频"));
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }
    }
}
