/*
 * Hosts a two-page pager (TransactionBuyFragment and SellerCenterFragment) under a tab layout,
 * plus a notice link that opens ShowH5Activity. The pager adapter is built on the first visible
 * report after onCreateView, not when the view is created. Visibility changes and page selection
 * send StatsReporter page start and end events named by tab title, and currentPosition tracks
 * which page was last started. Between onCreateView and onDestroy, CallbackDispatcher routes
 * "setCurrentPager" and "smoothToStart" here; the second one is passed on to the current child
 * page as "smoothToStartBySub".
 */
package live.game;

import android.content.Intent;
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
import live.eyo.app.ui.home.h5.ShowH5Activity;

public class TradeTabFragment extends BaseFragment implements View.OnClickListener,ViewPager.OnPageChangeListener {
    private static final String ARG_INDEX = "index";
    /**
     * Read from the arguments and compared with payload.tabIndex, so only the instance with the
     * matching index switches pages.
     */
    private int index;
    private ViewPager viewPager;
    private TradePagerAdapter pagerAdapter;
    private DetailTabLayout tabLayout;
    /**
     * Indexed by page position and used both as tab labels and as stats page names, so it needs
     * one entry per adapter page.
     */
    private String[] tabTitles = {"买号","卖号"};
    private int currentPosition = 0;
    /**
     * firstShow is reset in every onCreateView, so each new view gets a fresh adapter on its first
     * visible report.
     */
    private boolean created = false, firstShow = true;

    public static TradeTabFragment newInstance(int index, String gameId) {
        TradeTabFragment fragment = new TradeTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_trade_tab, null);
        index = getArguments().getInt(ARG_INDEX);
        // Without this reset, a recreated view would never get its pager adapter.
        firstShow = true;
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (DetailTabLayout) view.findViewById(R.id.tabLayout);
        View notice = view.findViewById(R.id.notice);
        notice.setOnClickListener(this);
        setupHeaderOffset(view, true);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!created) {
            return;
        }
        if (isVisibleToUser) {
            // The adapter is built once per created view, on the first visible report after
            // onCreateView, and not in onCreateView itself.
            if (firstShow) {
                setupPager();
                firstShow = false;
            }
            // Since currentPosition equals the argument here, only a start event is sent and no
            // end event.
            onPageSelected(currentPosition);
        } else {
            // Ends the stats page for whichever tab was last started when the fragment is hidden.
            StatsReporter.onPageEnd(getActivity(), tabTitles[currentPosition]);
        }
    }

    private void setupPager() {
        viewPager.setOnPageChangeListener(this);
        // With only two pages, a limit of 2 keeps both child fragments attached.
        viewPager.setOffscreenPageLimit(2);
        // Uses the child fragment manager so the pages belong to this fragment and not to the
        // activity.
        pagerAdapter = new TradePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @CallbackMethod(id = "setCurrentPager")
    private void onSetCurrentPager(final Object... args) {
        // Switches 50 ms later, without animation, to the page index carried in
        // payload.reservedFlag.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.TabPayload payload = (HomeActivity.TabPayload) args[0];
                if (payload.tabIndex == index) {
                    viewPager.setCurrentItem(payload.reservedFlag, false);
                }
            }
        }, 50);
    }

    @CallbackMethod(id = "smoothToStart")
    private void onSmoothToStart(HomeActivity.TabPayload data) {
        // Writes the current page index into the payload before sending it on, together with that
        // page's fragment as the callback target.
        data.reservedFlag = viewPager.getCurrentItem();
        CallbackDispatcher.getInstance().invokeCallbacks("smoothToStartBySub", pagerAdapter.getItem(data.reservedFlag), true, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: switching from page 0 to 1 ends page 0's stats page, starts page 1's and then
        // sets currentPosition to 1. Selecting the same page again only sends a start.
        if (currentPosition != position) {
            StatsReporter.onPageEnd(getActivity(), tabTitles[currentPosition]);
        }

        StatsReporter.onPageStart(getActivity(), tabTitles[position]);
        StatsReporter.onResume(getActivity());
        currentPosition = position;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.notice) {
            Intent notice = new Intent(getActivity(), ShowH5Activity.class);
            // The H5 screen gets its URL and title through these extras.
            notice.putExtra("url", AppConstants.NOTICE_URL);
            notice.putExtra("title", "交易须知");
            getActivity().startActivity(notice);
        }
    }

    public class TradePagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> fragments;

        public TradePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            // 买号
            fragments.add(TransactionBuyFragment.newInstance(0, "买号"));
            // 卖号
            fragments.add(SellerCenterFragment.newInstance(1, "卖号", currentPosition));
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
