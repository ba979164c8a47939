/*
 * Hosts the main four-tab screen. A bottom navigation bar drives a ViewPager of fragments held by
 * TabPagerAdapter, and onTabSelected keeps currentTab, page statistics and the pager in step.
 * onCreate registers the activity with CallbackDispatcher and then fires asynchronous requests: a
 * version check, a local download check, a delayed splash-ad fetch and a game-tag load. Their
 * results come back to the @CallbackMethod methods whose id strings match. Incoming intents, both
 * at creation and through onNewIntent, go through handleQuickJump and handleShareIntent. The
 * mine-tab dot is recomputed by updateMineBadge, and onDestroy undoes the registrations and clears
 * session caches.
 */
package live.eyo.app.ui.home;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.ShapeBadgeItem;
import com.drararia.custom_library.callback.CallbackMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import live.game.BaseFragment;
import live.game.AppMetaData;
import live.game.AppStorage;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.CallbackDispatcher;
import live.game.ConfigService;
import live.game.DataCache;
import live.game.DeepLinkRouter;
import live.game.DensityUtils;
import live.game.DialogUtils;
import live.game.FileUtils;
import androidx.fragment.app.FragmentManager;
import live.game.GameDownloadManager;
import live.game.GameFragment;
import live.game.GameTabFragment;
import live.game.LogUtils;
import live.game.R;
import live.game.SearchService;
import live.game.SharedPrefs;
import live.game.StatsReporter;
import live.game.TradeTabFragment;
import live.game.UserCenterFragment;
import live.game.VideoPlayerManager;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.datamanager.PackageListener;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.SplashADModel;
import live.eyo.app.ui.home.search.model.GameTagParse;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.VersionModel;
import live.eyo.app.ui.home.usercenter.setting.NewVersionActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;

public class HomeActivity extends BaseActivity implements BottomNavigationBar.OnTabSelectedListener {

    /**
     * Tab index 3 is the mine tab, matching its position in setupTabItems and in TabPagerAdapter.
     * TAB_COUNT is used as the pager's offscreen limit, which keeps all four fragments alive.
     */
    public static final int TAB_INDEX_MINE             = 3;
    public static final int TAB_COUNT                  = 4;
    
    /** 快捷跳转标识 值*/
    public static final int QUICK_JUMP_GAME_DETAIL = 20;
    // 快捷跳转-钱包
    public static final int QUICK_JUMP_WALLET = 30;
    public static final int QUICK_JUMP_RESERVED_31 = 31;
    // 快捷跳转-交易切换
    public static final int QUICK_JUMP_SWITCH_TAB = 32;
    // 快捷跳转-提现
    public static final int QUICK_JUMP_WITHDRAW = 33;
     // 快捷跳转-任务
    public static final int QUICK_JUMP_TASK_CENTER = 34;

    public static final int CODE_5                     = 5;
    public static final int CODE_6                     = 6;
    public static final int CODE_7                     = 7;
    public static final int CODE_8                     = 8;

    private BottomNavigationBar      bottomBar;
    private ShapeBadgeItem           badgeItem;
    private TabPagerAdapter pagerAdapter;
    private String[]                 tabTitles;
    private ViewPager viewPager;
    private GameFragment             gameFragment;
    private GameTabFragment discoverFragment;
    private TradeTabFragment         tradeFragment;
    private UserCenterFragment           mineFragment;
    /**
     * The tab last passed to onTabSelected. It decides which page's statistics to end on the next
     * switch, and it is saved in onSaveInstanceState.
     */
    private int                      currentTab        = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private PackageListener packageReceiver;
    
	@Override
	public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because handleQuickJump and handleShareIntent read
        // getIntent(); without it they would see the intent that first created the activity.
        setIntent(intent);
		handleQuickJump();
        handleShareIntent();
	}

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration comes before the requests below, so that their result ids can reach this
        // instance's callback methods.
        CallbackDispatcher.getInstance().register(this);
        setContentView(R.layout.activity_home);
        
        // Must be loaded before setupViews, because setupTabItems indexes tabTitles 0 to 3.
        tabTitles = getResources().getStringArray(R.array.tab_titles);

        // Creates viewPager and bottomBar. handleQuickJump, onTabSelected and the delayed ad
        // runnable all use them, so this has to run before those calls.
        setupViews();
        registerPackageReceiver();
        createNotificationChannels();
        handleQuickJump();
        handleShareIntent();
        // Tab切换
        onTabSelected(currentTab);

        // The result arrives at successCheck or errorCheck, and either one updates the
        // "versionUpdate" flag and the badge.
        requestVersionCheck();
        // 检查本地下载数据
        ConfigService.getInstance(this).checkGameUpdates(this, 505,
                "successLocalCheck", "error");

        // 加载开屏广告
        final Runnable loadGameAdListener = new Runnable() {
            @Override
            public void run() {
                ConfigService.getInstance(HomeActivity.this).loadSplashAd(HomeActivity.this, "successSplashAD", "error");
            }
        };
        // Fetched 5 s (5 * 1000 ms) after home opens. onSplashAdLoaded caches the result under
        // "SplashAD", which SplashActivity reads on a later launch.
        viewPager.postDelayed(loadGameAdListener, 5 * 1000);

        // 加载游戏标签信息
        SearchService.getInstance(this).loadGameTags(this, "successGameTag", "error");
    }

    /**
     * Handles the "quickJump" extra. When the extra is absent the default -1 matches no case and
     * nothing opens. Wallet and task center need isLoggedIn() to be true; otherwise the login
     * screen opens instead.
     */
    private void handleQuickJump() {
        //点击消息，进行页面跳转
        int quickJump = getIntent().getIntExtra("quickJump",-1);
        LogUtils.info("quickJump = " + quickJump);
        if (quickJump == QUICK_JUMP_GAME_DETAIL) {
            startActivity(new Intent(this, GameDetailActivity.class));
        } else if (quickJump  == QUICK_JUMP_TASK_CENTER) {
            if (isLoggedIn()) {
                startActivity(new Intent(this, TaskCenterActivity.class));
            } else {
                startActivity(new Intent(this,LoginActivity.class));
            }
        } else if (quickJump == QUICK_JUMP_WALLET) {
            if (isLoggedIn()) {
                Intent intent = new Intent(this, WalletActivity.class);
                intent.putExtra("jump", 1);
                startActivity(intent);
            } else {
                startActivity(new Intent(this,LoginActivity.class));
            }
        } else if (quickJump == QUICK_JUMP_WITHDRAW) {
            // This case only shows a toast; nothing is opened.
            Toast.makeText(this, "提现功能即将开放，敬请期待", Toast.LENGTH_SHORT).show();
         } else if (quickJump == QUICK_JUMP_SWITCH_TAB) {
             final Runnable switchTabDelayRunnable = new Runnable() {
                 @Override
                 public void run() {
                     // 交易
                     bottomBar.selectTab(2, true);
                 }
             };
             // selectTab(2, true) notifies the tab listener, so onTabSelected also moves the pager
             // to index 2 and updates statistics.
             viewPager.postDelayed(switchTabDelayRunnable,100);
        }
    }

    /**
     * Only a data URI whose path is exactly "/share" is routed. Intents with any other path, or
     * with no data, are ignored.
     */
    private void handleShareIntent() {
        final Uri intentData = getIntent().getData();
        if (intentData != null) {
            if ("/share".equals(intentData.getPath())) {
                DeepLinkRouter.route(this, intentData);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment may not exist yet, so the null check is needed. On resume it is told its
        // current visibility again.
        if (mineFragment != null) {
            mineFragment.onUserVisibleChanged(mineFragment.isUserVisible());
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // 首页被取消显示的时候暂停视频播放
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Pairs with registerPackageReceiver; unregistering a receiver that was never registered
        // would throw.
        unregisterReceiver(packageReceiver);
        // Group 505 is the id passed to checkGameUpdates in onCreate.
        GameDownloadManager.getInstance(this).removeGroup(505);
        GameDownloadManager.release();
        // 清空版本更新标识
        SharedPrefs.getInstance(this).putBoolean("versionUpdate", false);
        // 退出App的时候清除提示相关的缓存
        DataCache.getInstance().remove("taskTip");
        // These keys feed the badge rule in updateMineBadge(). Once removed, its defaults apply: no task
        // tip, signed in, no VIP tip.
        DataCache.getInstance().remove("isSign");
        DataCache.getInstance().remove("vipTip");

        // 退出App的时候删除应用缓存文件夹
        FileUtils.deleteRecursively(AppStorage.getTempDir(this), false);
        // 退出App的时候清除其余缓存
        DataCache.getInstance().remove("isFirstOpen");
        // Together with the removals above, this leaves no session flags in DataCache for the next
        // launch.
        DataCache.getInstance().remove("serviceModel");
    }

    @CallbackMethod(id = "successGameTag")
    private void onGameTagLoaded(final GameTagParse gameTagMode ) {
        // An empty tag list does not overwrite the cache, so any previously stored "GameTagList"
        // remains.
        if (gameTagMode.tagList.size()>0) {
            DataCache.getInstance().put("GameTagList",gameTagMode.tagList);
        }
    }

    /**
     * addDataScheme("package") is required: package broadcasts carry package: URIs, and a filter
     * that has actions but no scheme does not match intents that carry data.
     */
    private void registerPackageReceiver() {
        packageReceiver = new PackageListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
    }

    private void createNotificationChannels() {
        // Notification channels exist only on API 26 and above; on older devices the whole block
        // is skipped. Re-creating a channel with an existing id on every launch keeps the settings
        // the user has already chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chatId= "InteractionNotification";
            String chatName= "互动通知";
            int chatImportance= NotificationManager.IMPORTANCE_HIGH;
            createChannel(chatId,chatName,chatImportance);
            
            String id= "gameNotification";
            String name= "游戏通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            createChannel(id,name,importance);

            String noticeId = "systemNotification";
            String noticeName = "系统通知";
            int noticeImportance = NotificationManager.IMPORTANCE_HIGH;
            createChannel(noticeId, noticeName, noticeImportance);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private void setupViews() {

        // The adapter constructor fills the four fragment fields if they are still null. Restore
        // later swaps in the fragments that FragmentManager recreated.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.id_vp);
        viewPager.setAdapter(pagerAdapter);
        // 必须设置预加载坐标，否则ViewPage会不停生成和销毁Item
        viewPager.setOffscreenPageLimit(TAB_COUNT);

        // badgeItem must exist before setupTabItems attaches it to the mine tab; updateMineBadge()
        // returns early while it is null.
        badgeItem = new ShapeBadgeItem()
                .setShape(ShapeBadgeItem.SHAPE_OVAL)
                .setShapeColorResource(R.color.shape_msg_new)
                .setGravity(Gravity.END | Gravity.TOP)
                .setSizeInPixels(DensityUtils.dipToPx(this, 8.0F), DensityUtils.dipToPx(this, 8.0F))
                .setHideOnSelect(false)
                .hide(false);

        // badgeItem is built above, before setupTabItems attaches it to the mine tab.
        bottomBar = findViewById(R.id.bottom_navigation_bar);
        bottomBar.setAnimationDuration(100);
        bottomBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        setupTabItems();
        // The listener is attached after initialise. The first onTabSelected call for tab 0 is
        // made directly from onCreate.
        bottomBar.setTabSelectedListener(this);

    }

    /**
     * The order in which items are added fixes the tab indices 0 to 3. These must match tabTitles,
     * the fragments list, and the 0 and 3 cases in onTabSelected. clearAll lets the bar be rebuilt
     * without duplicate items.
     */
    private void setupTabItems() {
        bottomBar.clearAll();
        bottomBar
            .addItem(new BottomNavigationItem(R.mipmap.tab_icon_game_selected, tabTitles[0])
            .setInactiveIconResource(R.mipmap.tab_icon_game_unselected)
            .setActiveColorResource(R.color.browser_navbar_color)
            .setInActiveColorResource(R.color.color_262626))
            .addItem(new BottomNavigationItem(R.mipmap.tab_icon_icon_discover_selected, tabTitles[1])
            .setInactiveIconResource(R.mipmap.tab_icon_icon_discover_unselected)
            .setActiveColorResource(R.color.browser_navbar_color)
            .setInActiveColorResource(R.color.color_262626))
            .addItem(new BottomNavigationItem(R.mipmap.tab_icon_icon_trade_selected, tabTitles[2])
            .setInactiveIconResource(R.mipmap.tab_icon_icon_trade_unselected)
            .setActiveColorResource(R.color.browser_navbar_color)
            .setInActiveColorResource(R.color.color_262626))
            .addItem(new BottomNavigationItem(R.mipmap.tab_icon_mine_selected, tabTitles[3])
            .setInactiveIconResource(R.mipmap.tab_icon_mine_unselected)
            .setActiveColorResource(R.color.browser_navbar_color)
            .setInActiveColorResource(R.color.color_262626).setBadgeItem(badgeItem))
            .setFirstSelectedPosition(0);
        // Applies the items added above; the chained addItem calls alone do not build the bar.
        bottomBar.initialise();
    }

    @CallbackMethod(id = "successSplashAD")
    private void onSplashAdLoaded(SplashADModel splashADModel) {
        // A null result clears the cached ad, so SplashActivity shows none on its next launch.
        if (splashADModel != null) {
            DataCache.getInstance().put("SplashAD",splashADModel);
        } else {
            // 删除缓存广告
            DataCache.getInstance().remove("SplashAD");
        }
    }

    @CallbackMethod(id = "successLocalCheck")
    private void onLocalCheckSuccess(Object... args) {
        // Re-counts downloads and broadcasts the number to any "setDownCount" listeners.
        int count = GameDownloadManager.getInstance(this).getDownloadCount();
        CallbackDispatcher.getInstance().invokeCallbacks("setDownCount", true, count);
    }

    /**
     * Two presses within 1500 ms exit the app.
     */
    long backPressInterval = 1500;

    @Override
    public void onBackPressed() {
        // Checks run in order: the video player may consume the press, then a hidden bar is shown
        // again, and only then does the double-press rule apply. Example: a press at 10000 ms
        // shows the hint and stores the time; a press at 11200 ms (1200 < 1500) exits, while one
        // at 11600 ms (1600) shows the hint again and resets the time.
        if (VideoPlayerManager.getInstance().consumeBackPress()) {
            return;
        }
        if (bottomBar.isHidden()) {
            bottomBar.show();
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackTime < backPressInterval) {
                GameDownloadManager.getInstance(this).destroy();
                StatsReporter.flush(this);
                super.onBackPressed();
            } else {
                showSnackbar("再按一次退出");
                lastBackTime = currentTime;
            }
        }
    }

    /**
     * Starts at 0, so the first press is always compared against 0 and only shows the hint.
     */
    long lastBackTime;

    private void requestVersionCheck() {
        // The version code is sent as a string along with the literal "2". The reply comes to
        // successCheck or errorCheck.
        int versionCode = AppMetaData.getVersionCode(this);
        // 进入首页的时候执行检查版本更新
        ConfigService.getInstance(this).checkVersion(this,
                "2", String.valueOf(versionCode),"successCheck", "errorCheck");
    }

    @CallbackMethod(id = "successCheck")
    private void onVersionCheckSuccess(Object... args) {
        SharedPrefs.getInstance(this).putBoolean("versionUpdate", true);
        updateMineBadge();
        // args[0] is cast to VersionModel, so a success reply with no arguments or another type
        // would throw here.
        VersionModel versionModel = (VersionModel) args[0];

        Intent intent = new Intent(this, NewVersionActivity.class);
        intent.putExtra("versionModel", versionModel);
        startActivity(intent);
    }

    @CallbackMethod(id = "errorCheck")
    private void onVersionCheckError(Object... args) {
        // A failed check clears the flag, so a stale update does not keep the dot lit.
        SharedPrefs.getInstance(this).putBoolean("versionUpdate", false);
        updateMineBadge();
    }

    // 显示小红点的各种逻辑
    public void updateMineBadge() {

        // All values are read with defaults, so a missing key counts as quiet: no update, no
        // messages, no task tip, signed in, and no VIP tip.
        boolean value = SharedPrefs.getInstance(this).getBoolean("versionUpdate", false);
        Integer msgCount = (Integer) DataCache.getInstance().get("msgCount",0);
        boolean task = (Boolean) DataCache.getInstance().get("taskTip",false);
        boolean isSign = (Boolean) DataCache.getInstance().get("isSign",true);
        boolean vipTip = (Boolean) DataCache.getInstance().get("vipTip",false);
        if (badgeItem == null) {
            return;
        }

        // The dot hides only when all five values are quiet. Example: msgCount 2 with every other
        // value at its default fails msgCount <= 0, so the dot shows.
        if (!value  && msgCount <=0 && !task && isSign && !vipTip) {
            badgeItem.hide(false);
        } else {
            // 有版本更新、消息、任务等提示时显示小红点
            badgeItem.show(false);
        }
    }

    /**
     * Only tabs 0 and 3 are tracked. Statistics for the old tab end only when the tab actually
     * changes, and the new tab's statistics start on every call. Example: switching from 0 to 2
     * ends the game page and starts nothing; calling again with 3 while already on 3 starts the
     * mine page again without ending it.
     */
    @Override
    public void onTabSelected(int position) {
        LogUtils.debug("onTabSelected:" + position);
        // 切换Tab的时候暂停视频播放
        VideoPlayerManager.getInstance().pause();

        if (currentTab != position) {
            switch (currentTab) {
                case 0:
                    StatsReporter.pageEnd(this, "游戏页面");
                    break;
                case 3:
                    StatsReporter.pageEnd(this, "我的页面");
                    break;
                default:
                    break;
            }
        }

        switch (position) {
            case 0:
                StatsReporter.pageStart(this, "游戏页面");
                break;
            case 3:
                StatsReporter.pageStart(this, "我的页面");
                break;
            default:
                break;
        }

        currentTab = position;
        StatsReporter.reportTabSwitch(this);
        // The pager jumps straight to the page, with no swipe animation.
        viewPager.setCurrentItem(currentTab, false);

    }

    @Override
    public void onTabUnselected(int position) {
        LogUtils.debug("onTabUnselected:" + position);
    }

    @Override
    public void onTabReselected(int position) {
        LogUtils.debug("onTabReselected:" + position);

        // A tab tapped while already selected sends "smoothToStart" with that tab's fragment and a
        // payload naming its index.
        TabPayload tabPayload = new TabPayload();
        tabPayload.tabIndex = position;
        CallbackDispatcher.getInstance().invokeCallbacks(
                "smoothToStart",pagerAdapter.getItem(position), true, tabPayload);
    }
    
    /**
     * Carries a tab index both out through "smoothToStart" and in through "setCurrentPager".
     */
    public static class TabPayload {
        public int       tabIndex;
        public int reservedFlag;
    }

    /**
     * Exposes the base class install step under the callback id "checkPackageInstalls".
     */
    @CallbackMethod(id = "checkPackageInstalls")
    @Override
    public void installApk(final String filePath) {
        super.installApk(filePath);
    }

    @CallbackMethod(id = "setCurrentPager")
    private void onSetCurrentPager(final Object... args) {
        TabPayload payload = (TabPayload) args[0];
        // Selecting with the listener enabled means onTabSelected moves the pager and updates
        // statistics.
        bottomBar.selectTab(payload.tabIndex, true);
    }

    @CallbackMethod(id = "resumeAllAndAlert")
    private void showMobileDataDialog(Object... args) {
        DialogUtils.createDefaultDialog(this, "当前为移动数据流量，继续下载将消耗流量,是否要继续下载?", true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button resumes downloads; dismissing the dialog or pressing any
                // other button leaves them as they are.
                if (which == DialogUtils.CONFIRM) {
                    final GameDownloadManager manager = GameDownloadManager.getInstance(getApplicationContext());
                    manager.resumeAll();
                }
            }
        }).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState; 0 is used there if the key is missing.
        outState.putInt("currentPosition", currentTab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //从FragmentManager中找回已保存的Fragment
        Fragment savedGameTab = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 0L));
        if (savedGameTab != null){
            gameFragment = (GameFragment) savedGameTab;
        }
        Fragment savedDiscoverTab = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 1L));
        if (savedDiscoverTab != null){
            discoverFragment =(GameTabFragment) savedDiscoverTab;
        }
        Fragment savedTradeTab = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 2L));
        if (savedTradeTab != null){
            tradeFragment =(TradeTabFragment) savedTradeTab;
        }
        Fragment savedMineTab = getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 3L));
        if (savedMineTab!= null){
            mineFragment = (UserCenterFragment) savedMineTab;
        }
        // The adapter was built in onCreate, before these fields were restored; it must serve the
        // restored fragments, which are the ones shown and registered.
        pagerAdapter.fragments = Arrays.<BaseFragment>asList(gameFragment, discoverFragment, tradeFragment, mineFragment);
        final Bundle savedState = savedInstanceState;
        int position = savedState.getInt("currentPosition",0);
        // Restores the bar to the saved tab, or to tab 0 when nothing was saved.
        bottomBar.selectTab(position);        
    }
    
    private String makeFragmentTag(int viewId, long id) {
        // Mirrors FragmentPagerAdapter's tag format, "android:switcher:<viewId>:<itemId>". If the
        // format differs, the lookups find nothing and the fields keep the fragments created in
        // onCreate.
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * 首页各Tab的Fragment适配器
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * The list position is the tab index, so getItem(i) and the bottom bar must agree on the
         * order.
         */
        public List<BaseFragment> fragments = new ArrayList<>();

        /**
         * Existing fields are reused, and the new ones are written back into the activity's
         * fields. onResume, onTabReselected and restore all depend on the adapter and the activity
         * sharing the same instances.
         */
        public TabPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);

            if (gameFragment == null){
                gameFragment = GameFragment.newInstance(0, "游戏");
            }
            if (discoverFragment == null){
                discoverFragment = GameTabFragment.newInstance(1, "发现");
            }
            if(tradeFragment  == null){
                tradeFragment = TradeTabFragment.newInstance(2, "交易");
            }
            if (mineFragment == null) {
                mineFragment = UserCenterFragment.newInstance(3, "我的");
            }

            fragments.add(gameFragment);
            fragments.add(discoverFragment);
            fragments.add(tradeFragment);
            fragments.add(mineFragment);

        }

        @Override
        public Fragment getItem(final int i) {
            // FragmentPagerAdapter calls this only when no fragment is already stored under that
            // position's tag.
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @CallbackMethod(id = "error")
    private void onRequestError(final Object... args) {
    }

    @Override
    public String getPageName() {
        return "主页";
    }
}
