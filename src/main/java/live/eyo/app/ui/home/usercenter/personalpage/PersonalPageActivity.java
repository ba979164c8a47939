/*
 * Shows one user's profile page, picked by the "uid" intent extra. The page has a header of
 * profile data and three tabbed fragments: played games, reviews and trades. Creating the page or
 * delivering a new intent calls requestUserInfo. Results come back through CallbackDispatcher by
 * string id: "infoSuccess" runs bindUserInfo, which fills the header and then pushes the profile's
 * userId into all three fragments once the first fragment's view exists. The activity registers
 * with the dispatcher in onCreate and unregisters in onDestroy. The follow button either opens
 * account editing on the viewer's own page or toggles follow state, and the fan count is adjusted
 * locally. The scroll offset drives the title bar's alpha.
 */
package live.eyo.app.ui.home.usercenter.personalpage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.DetailScrollView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.PersonalInfoModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.StatsReporter;
import live.game.BaseFragment;
import live.game.UserGameService;
import live.game.PlayingGamesFragment;
import live.game.GameCommentFragment3;
import live.game.GoodsListFragment2;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * 个人主页页面
 */
@ContentView(R.layout.activity_personal_page)
public class PersonalPageActivity extends BaseActivity {
    @ViewInject(R.id.nsv_content)
    private DetailScrollView scrollView;
    @ViewInject(R.id.rl_header)
    private RelativeLayout headerLayout;
    @ViewInject(R.id.tv_nickname)
    private TextView nicknameText;
    @ViewInject(R.id.tv_id)
    private TextView idText;
    @ViewInject(R.id.tv_certification)
    private TextView certificationText;
    @ViewInject(R.id.tv_level)
    private TextView levelText;
    @ViewInject(R.id.tv_vip)
    private TextView vipText;
    @ViewInject(R.id.tv_introduce)
    private TextView introduceText;
    @ViewInject(R.id.tv_fans)
    private TextView fansText;
    @ViewInject(R.id.tv_attention)
    private TextView followText;
    @ViewInject(R.id.tv_guest)
    private TextView guestText;
    @ViewInject(R.id.tv_follow)
    private TextView followButton;
    @ViewInject(R.id.iv_avatar)
    private ImageView avatarImage;
    @ViewInject(R.id.iv_certified)
    private ImageView certifiedIcon;
    @ViewInject(R.id.personal_page_tabLayout)
    private DetailTabLayout tabLayout;
    @ViewInject(R.id.personal_page_viewPager)
    private ViewPager viewPager;
    /**
     * Profile returned by the last successful load. The delayed fragment reload reads it, and
     * onFollowResult changes its fan count in place.
     */
    private PersonalInfoModel personalInfo;
    /**
     * Local follow state. It is seeded from the model, then flipped by each successful follow or
     * unfollow.
     */
    private boolean followed;
    /**
     * Id of the profile being shown. It is compared with the cached logged-in user's uid to tell
     * whether this is the viewer's own page.
     */
    private String uid;
    /**
     * Logged-in user read from DataCache. It is refreshed in refreshFollowButton and
     * onUserInfoUpdated and read by the follow button click.
     */
    private UserInfo userInfo;
    /**
     * Indexed like tabTitles and the pager positions 0 to 2, so updateTabCount can pass one index
     * to both arrays.
     */
    private TabHolder[] tabHolders;
    private String[] tabTitles = new String[] { "玩过", "点评", "交易" };
    /**
     * The three fragment fields are created lazily by the adapter constructor, or rebound to
     * restored instances in onRestoreInstanceState.
     */
    private PlayingGamesFragment playedFragment;
    private GameCommentFragment3 reviewFragment;
    private GoodsListFragment2 tradeFragment;

    /**
     * Holds the title and count views of one tab's custom layout so the badge can be redrawn when
     * totals arrive.
     */
    class TabHolder {
        public View tabView;
        public TextView titleText;
        public TextView countText;

        public TabHolder(View v, String title, int count) {
            tabView = v;
            titleText = (TextView) v.findViewById(R.id.tv_title);
            countText = (TextView) v.findViewById(R.id.tv_count);
            bindTab(title, count);
        }

        public void bindTab(String title, int count) {
            titleText.setText(title);
            // A count of 0 hides the badge; any other count is formatted by NumberFormatter and
            // shown.
            countText.setText(NumberFormatter.formatBadgeCount(count));
            countText.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 创建 viewpager 适配器
     */
    public class PersonalPagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> pages = new ArrayList<>();

        /**
         * Existing fragment fields are reused and only null ones are created. Pages are added in
         * the fixed order played, reviews, trades, which must match tabTitles and the
         * position-based tags in getFragmentTag.
         */
        public PersonalPagerAdapter(FragmentManager fm) {
            super(fm);
            if (playedFragment == null) {
                playedFragment = PlayingGamesFragment.newInstance(0, "玩过", 1);
            }
            if (reviewFragment == null) {
                reviewFragment = GameCommentFragment3.newInstance(1, "点评");
            }
            if (tradeFragment == null) {
                tradeFragment = GoodsListFragment2.newInstance(2, "交易");

            }
            pages.add(playedFragment);
            pages.add(reviewFragment);
            pages.add(tradeFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        uid = getIntent().getStringExtra("uid");
        scrollView.scrollTo(0, 0);
        setLoading(true);
        requestUserInfo();
        reportPageView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity registers with the dispatcher before the first request, so the named result
        // callbacks can reach it.
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);

        setupUi();
        getUiHelper().setTransparentMode(true);
        setLoadingVisible(true);
        uid = getIntent().getStringExtra("uid");
        initScrollListener();
        setupViewPager();
        setLoading(true);
        requestUserInfo();
        reportPageView();
    }

    /**
     * 查看个人主页次数
     */
    private void reportPageView() {
        Map<String, Object> params = new HashMap<>();
        // Sends stats event "1000" with the viewed userId. It runs on creation and on every new
        // intent.
        params.put("userId", uid);
        StatsReporter.report(this, "1000", params);

    }

    // 监听，滚动改变透明度
    private void initScrollListener() {
        setupLayoutListener();
        // Scrolling less than 100dp leaves the title bar fully transparent.
        final int height = DensityUtils.dp2px(this, 100.0F);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int l, int t, int oldl, int oldt) {

                float alpha = 0;
                // Alpha is the scroll offset divided by the header height minus the title bar
                // height, then clamped to 0..1. For example, with a 600px header, a 150px title
                // bar and a 300px threshold: t=200 gives 0, t=360 gives 360/450=0.8, and t=500
                // gives 1.11, clamped to 1.
                if (Math.abs(t) > height) {
                    alpha = Math.abs(t)
                            / ((float) headerLayout.getMeasuredHeight() - getUiHelper().titleLayout.getHeight());

                }
                alpha = alpha > 1 ? 1 : alpha;
                alpha = alpha < 0 ? 0 : alpha;
                getUiHelper().setScrollAlpha(alpha);
            }
        });
    }

    /**
     * 设置viewpager
     */
    private void setupViewPager() {
        // There are only three pages, so a limit of 3 keeps every fragment alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new PersonalPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager builds the tabs from the adapter, so the custom tab layouts can only
        // be set after that call. initTabs needs those custom views.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(R.layout.item_ucenter_personal_tab);
        }
        initTabs();
    }

    private void setupLayoutListener() {
        // One-shot listener: it removes itself on the first layout pass. It then sizes the pager
        // to the content bottom minus dp47, the title bar and the tab strip. For example, 2000 -
        // 141 - 150 - 120 = 1589px.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                int rectHeight = findViewById(android.R.id.content).getBottom() - getResources().getDimensionPixelSize(R.dimen.dp47) - getUiHelper().titleLayout.getHeight() - tabLayout.getHeight();
                params.height = rectHeight;
            }
        });
    }

    private void initTabs() {
        // Every badge starts at 0 and is therefore hidden until updateTabCount reports a total.
        tabHolders = new TabHolder[]{
                new TabHolder(tabLayout.getTabAt(0).getCustomView(), "玩过", 0),
                new TabHolder(tabLayout.getTabAt(1).getCustomView(), "点评", 0),
                new TabHolder(tabLayout.getTabAt(2).getCustomView(), "交易", 0)
        };
    }

    private void requestUserInfo() {
        // The result is delivered asynchronously to the callback named "infoSuccess", or to
        // "infoError" on failure.
        UserGameService.getInstance(this).loadPersonalInfo(this, uid, "infoSuccess", "infoError");
    }

    @CallbackMethod(id = "infoSuccess")
    private void bindUserInfo(PersonalInfoModel model) {
        setLoading(false);
        this.personalInfo = model;
        getUiHelper().titleText.setText(model.nickname);
        nicknameText.setText(model.nickname);
        ImageLoader.loadGif(this).load(model.userIcon).into(avatarImage);
        //判断是否认证
        certifiedIcon.setVisibility(model.certification ? View.VISIBLE : View.GONE);
        // A null or empty introduction shows placeholder text instead.
        introduceText.setText(TextUtils.isEmpty(model.introduce) ? "简介：这个人很懒，什么也没留下" : model.introduce);
        idText.setText("ID：" + model.outUserId);
        // The certification line is left empty for uncertified users.
        certificationText.setText(model.certification ? ("认证：" + model.officialDescription) : "");
        levelText.setText("LV." + model.expLevel);
        vipText.setText("VIP" + model.vipLevel);
        fansText.setText("" + model.fansNums);
        followText.setText("" + model.followNums);
        guestText.setText("" + model.guestNums);
        followed = model.isFollowed;
        refreshFollowButton();
        // A background thread polls every 20ms until the played fragment reports that its view is
        // created, so the main thread is not blocked while waiting. The reload is then posted back
        // to the main thread, 20ms later, for all three fragments.
        CallbackDispatcher.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                // 等待“玩过”页面就绪后再加载三个页面的数据
                while (true) {
                    if (playedFragment.isViewCreated()) {
                        break;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                CallbackDispatcher.getInstance().postOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playedFragment.setUserIdAndReload(personalInfo.userId);
                        reviewFragment.setGameId(personalInfo.userId);
                        tradeFragment.search(personalInfo.userId);
                    }
                }, 20);
            }
        });
    }


    @CallbackMethod(id = "tabTotalCount")
    public void updateTabCount(int index, int totalCount) {
        // Fragments report their totals here by tab index. For example, index 1 with total 12
        // redraws the reviews tab and shows its badge.
        tabHolders[index].bindTab(tabTitles[index], totalCount);
    }


    /**
     * 判断是否关注， 修改关注状态
     */
    private void refreshFollowButton() {
        // The logged-in user is fetched again on each call. On the viewer's own page the button
        // becomes an edit-profile entry regardless of follow state.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        boolean isMyPage = userInfo.uid.equals(uid);
        if (isMyPage) {
            followButton.setBackgroundResource(R.drawable.btn_care);
            followButton.setText("编辑资料");
        } else {
            followButton.setBackgroundResource(followed ? R.drawable.btn_cared : R.drawable.btn_care);
            followButton.setText(followed ? "已关注" : "关注");
        }
    }

    /**
     * 请求用户信息失败
     */
    @CallbackMethod(id = "infoError")
    private void onInfoError(Object... args) {
        setLoading(false);
        // The second callback argument is taken as the error message to display.
        showProgress((args[1].toString()));
    }

    @Override
    public void onNavClick() {
        // Navigation click retries the profile load.
        setLoading(true);
        requestUserInfo();
    }

    @CallbackMethod(id = "updateUserInfo")
    private void onUserInfoUpdated() {
        // Refreshes the header from the cached logged-in user rather than from personalInfo, whose
        // nickname and intro stay unchanged.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        getUiHelper().titleText.setText(userInfo.nickname);
        nicknameText.setText(userInfo.nickname);
        introduceText.setText(TextUtils.isEmpty(userInfo.introduce) ? "简介：这个人很懒，什么也没留下" : userInfo.introduce);

        ImageLoader.loadGif(this).load(userInfo.usericon).into(avatarImage);
    }

    @ViewClick(values = {R.id.ll_fans, R.id.ll_attention, R.id.ll_guest, R.id.tv_follow})
    private void onClick4(View v) {
        Intent intent;
        // The fans, following and guests views open the same activity for this uid, selecting page
        // 0, 1 or 2 through "curPager".
        switch (v.getId()) {
            case R.id.ll_fans:
                intent = new Intent(PersonalPageActivity.this, PersonGuestPagerActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("curPager", 0);
                startActivity(intent);
                break;
            case R.id.ll_attention:
                intent = new Intent(PersonalPageActivity.this, PersonGuestPagerActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("curPager", 1);
                startActivity(intent);
                break;
            case R.id.ll_guest:
                intent = new Intent(PersonalPageActivity.this, PersonGuestPagerActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("curPager", 2);
                startActivity(intent);
                break;
            //     关注/编辑 资料
            case R.id.tv_follow:
                // On the viewer's own page the button opens account editing at page 1 instead of
                // changing follow state.
                if (userInfo.uid.equals(uid)) {
                    intent = new Intent(PersonalPageActivity.this, PersonalAccountPagerActivity.class);
                    intent.putExtra("curPager", 1);
                    startActivity(intent);
                } else {
                    // Operation code 1 unfollows and 0 follows. The code comes back to
                    // "successFollow" as its method argument.
                    if (followed) {
                        showProgressDialog("正在取消关注");
                        UserGameService.getInstance(this).updateAttention(this, 1, uid, "successFollow", "errorOpt");
                    } else {
                        showProgressDialog("正在关注");
                        UserGameService.getInstance(this).updateAttention(this, 0, uid, "successFollow", "errorOpt");
                    }
                }
                break;
        }
    }

    /**
     * 关注页面成功返回
     */
    @CallbackMethod(id = "successFollow")
    private void onFollowResult(int method) {
        dismissProgressDialog();
        // Method 0 means the follow succeeded, and any other value means an unfollow. For example,
        // a follow at 10 fans shows 11; an unfollow shows 9.
        followed = (method == 0);
        refreshFollowButton();
        if (method == 0) {
            personalInfo.fansNums++;
        } else {
            personalInfo.fansNums--;
        }
        fansText.setText("" + personalInfo.fansNums);
    }

    /**
     * 关注页面失败返回
     */
    @CallbackMethod(id = "errorOpt")
    private void onFollowError(int errorCode, String msg) {
        // The failure leaves followed and the fan count unchanged.
        dismissProgressDialog();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // FragmentPagerAdapter reuses fragments it finds under its position tags instead of
        // calling getItem. The fields are rebound to those restored instances, replacing the fresh
        // ones made in onCreate, so the reload in bindUserInfo reaches the fragments actually
        // displayed.
        super.onRestoreInstanceState(savedInstanceState);

        Fragment playedFragment = getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
        if (playedFragment != null) {
            this.playedFragment = (PlayingGamesFragment) playedFragment;
        }

        Fragment reviewFragment = getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(viewPager.getId(), 1));
        if (reviewFragment != null) {
            this.reviewFragment = (GameCommentFragment3) reviewFragment;
        }

        Fragment tradeFragment = getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(viewPager.getId(), 2));
        if (tradeFragment != null) {
            this.tradeFragment = (GoodsListFragment2) tradeFragment;
        }

    }

    private String getFragmentTag(int viewId, long id) {
        // Builds the tag FragmentPagerAdapter gives each page, for example
        // "android:switcher:<pagerId>:0". The position serves as the item id, because the adapter
        // does not override getItemId.
        return ("android:switcher:" + viewId + ":" + id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the dispatcher no longer delivers callbacks to this destroyed activity.
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "个人主页页面";
    }
}
