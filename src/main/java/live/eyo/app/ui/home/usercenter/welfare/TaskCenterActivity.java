/*
 * Task center screen. It shows the user's level card from the cached UserInfo and a tabbed list of
 * task groups loaded through UserGameService. Each load rebuilds one tab per group, reorders every
 * group's items in place by status, and shows the selected group's items through one shared
 * adapter list. Tapping a task claims its reward through UserApiClient, reports it as already
 * claimed, or opens the screen where it can be done; a successful claim refreshes the card and
 * re-sorts. Tasks stay locked until a phone number is bound, and the updateAccountUI and ExpUpdate
 * events refresh from the cache.
 */
package live.eyo.app.ui.home.usercenter.welfare;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.CircleImageView;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.usercenter.model.TaskCenterParse;
import live.eyo.app.ui.home.usercenter.model.TaskItemModel;
import live.eyo.app.ui.home.usercenter.model.TaskModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;
import live.eyo.app.ui.home.usercenter.personalaccount.PersonalAccountPagerActivity;
import live.eyo.app.ui.home.usercenter.wallet.WalletActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.AppConstants;
import live.game.UserApiClient;
import live.game.UserGameService;
import live.game.TaskAdapter;
import live.game.ClickThrottle;
import live.game.ImageLoader;

/**
 * 任务中心
 */
@ContentView(R.layout.activity_task_center)
public class TaskCenterActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TaskAdapter.TaskClickListener {

    /**
     * A pull triggers onRefresh, and both load callbacks stop the spinner.
     */
    @ViewInject(R.id.refresh_layout)
    private SwipeRefreshLayout refreshLayout;

    // 未绑定手机号
    @ViewInject(R.id.unbound_layout)
    private ConstraintLayout unboundLayout;
    @ViewInject(R.id.login_nickname_view)
    private TextView loginNicknameView;

    @ViewInject(R.id.bound_layout)
    private ConstraintLayout boundLayout;
    @ViewInject(R.id.nickname_view)
    private TextView nicknameView;
    @ViewInject(R.id.level_view)
    private TextView levelView;
    @ViewInject(R.id.next_level_view)
    private TextView nextLevelView;
    @ViewInject(R.id.next_dif_view)
    private TextView nextDifView;
    @ViewInject(R.id.exp_progress)
    private ProgressBar expProgress;
    @ViewInject(R.id.level_view_bottom)
    private TextView levelViewBottom;
    @ViewInject(R.id.exp_title_view)
    private TextView expTitleView;
    @ViewInject(R.id.points_view)
    private TextView pointsView;
    @ViewInject(R.id.avatar_view)
    private ImageView avatarView;
    @ViewInject(R.id.vip_icon)
    private ImageView vipIconView;

    // tab
    @ViewInject(R.id.tab_container)
    private LinearLayout tabContainer;
    /**
     * Tab title and red-dot views, indexed by task group position. Both arrays are recreated on
     * every non-empty load, and sortTaskItems and selectTab index into them, so they must be
     * filled before either runs.
     */
    private TextView tabTextViews[];
    private ImageView tabDotViews[];

    // 任务
    @ViewInject(R.id.task_recycler)
    private RecyclerView taskRecycler;

    /**
     * Groups from the latest load; sortTaskItems reorders each group's taskItemList in place.
     */
    private List<TaskModel> taskGroups;
    /**
     * Backing list handed to the adapter once. showTasks replaces its contents rather than the
     * list itself, so the adapter keeps seeing the same instance.
     */
    private List<TaskItemModel> taskItems;
    private TaskAdapter taskAdapter;

    /**
     * Index of the group being shown. It survives reloads and is reset to 0 when a new load brings
     * fewer groups.
     */
    private int selectedTab;

    /**
     * Last UserInfo read from DataCache. refreshUserInfo, onTaskClick and onExpUpdate read it
     * again, so changes made by other screens are picked up.
     */
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallbackDispatcher.getInstance().register(this);

        showMessage("任务中心", 1);

        // The order matters. initTaskList creates taskItems and the adapter before loading starts,
        // and refreshUserInfo sets userInfo before loadTasks so the red dots in sortTaskItems can
        // check the bound phone.
        setupUi();
        initTaskList();
        refreshUserInfo();
        setLoading(true);
        loadTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
    }

    private void initTaskList() {

        taskItems = new ArrayList<>();

        // 初始化刷新控件
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.main_bg);

        // 初始化布局
        taskRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        taskAdapter = new TaskAdapter(this, taskItems);
        taskAdapter.setListener(this);
        taskRecycler.setAdapter(taskAdapter);
    }

    /**
     * The two strings are the dispatcher ids of onTaskCenterLoaded and onTaskCenterError, which
     * receive the result.
     */
    private void loadTasks() {

        // 加载列表
        UserGameService.getInstance(this).loadTaskCenter(this, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onTaskCenterLoaded(TaskCenterParse taskCenterParse) {

        // Both the swipe spinner and the page loading state are cleared, whichever of them started
        // the load.
        refreshLayout.setRefreshing(false);

        setLoading(false);
        taskGroups = taskCenterParse.taskList;

        // A null or empty task list hides the tabs and the list entirely; the earlier tab arrays
        // and items are left as they were.
        if (taskGroups != null && taskGroups.size() > 0) {

            tabContainer.setVisibility(View.VISIBLE);
            taskRecycler.setVisibility(View.VISIBLE);

            // Old tab views are removed so that a reload does not append duplicate tabs.
            tabContainer.removeAllViews();
            tabTextViews = new TextView[taskGroups.size()];
            tabDotViews = new ImageView[taskGroups.size()];

            for (int i = 0; i < taskGroups.size(); i++) {

                TaskModel taskModel = taskGroups.get(i);
                // Each tab shows the group title followed by finished/total in brackets. For
                // example, a group with finishCount 2 and taskCount 5 gets (2/5).
                addTabView(i, taskModel.taskTitle + "(" + taskModel.finishCount + "/" + taskModel.taskCount + ")");
            }

            // Sorting runs after the tabs exist because it sets each group's dot visibility
            // through tabDotViews.
            sortTaskItems();

            // Keeps the previous tab across reloads. If selectedTab was 3 and only two groups come
            // back, it falls back to 0 instead of indexing past the arrays.
            if (selectedTab >= taskGroups.size()) {
                selectedTab = 0;
            }
            selectTab(selectedTab);
        } else {

            tabContainer.setVisibility(View.GONE);
            taskRecycler.setVisibility(View.GONE);
        }
    }

    @CallbackMethod(id = "error")
    private void onTaskCenterError(int code, String msg) {

        refreshLayout.setRefreshing(false);

        setLoading(false);
        // The error message goes to showProgress; tabs from any earlier load stay in place.
        showProgress(msg);
    }

    @Override
    public void onNavClick() {
        super.onNavClick();

        // A navigation click reloads the task list with the loading state shown.
        setLoading(true);
        loadTasks();
    }

    private void addTabView(int index, String title) {

        // 添加容器
        FrameLayout containerLayout = new FrameLayout(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Tabs get 12 dp on each side. The text inside has its own 8 dp side margins, and the dot
        // sits over the right one.
        params.leftMargin = params.rightMargin = DensityUtils.dpToPx(this, 12);

        containerLayout.setLayoutParams(params);

        // 添加文字
        TextView tabView = new TextView(this);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = textParams.rightMargin = DensityUtils.dpToPx(this, 8);

        tabView.setLayoutParams(textParams);
        tabView.setText(title);

        // 添加小点
        ImageView dotView = new CircleImageView(this);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(DensityUtils.dpToPx(this, 8), DensityUtils.dpToPx(this, 8));
        imageParams.gravity = Gravity.RIGHT;
        dotView.setLayoutParams(imageParams);
        dotView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.red)));

        containerLayout.addView(tabView);
        containerLayout.addView(dotView);

        tabContainer.addView(containerLayout);

        tabTextViews[index] = tabView;
        tabDotViews[index] = dotView;

        // The index is stored as the tag so that the click listener can recover which tab was
        // tapped and remember it in selectedTab.
        containerLayout.setTag(index);
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedTab = (int) v.getTag();
                selectTab(selectedTab);
            }
        });
    }

    private void refreshUserInfo() {

        // The cached UserInfo must be present, because its fields are used here without a null
        // check.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");

        ImageLoader.loadGif(this).load(userInfo.usericon).into(avatarView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        RelativeLayout.LayoutParams vipParams = (RelativeLayout.LayoutParams) vipIconView.getLayoutParams();

        // Without a bound phone, the compact card is shown and the avatar and VIP icon are
        // centered horizontally. The else branch removes that rule again, since the layout params
        // persist between calls.
        if (TextUtils.isEmpty(userInfo.phone)) {

            unboundLayout.setVisibility(View.VISIBLE);
            boundLayout.setVisibility(View.GONE);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            vipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            loginNicknameView.setText(userInfo.nickname);
        } else {

            unboundLayout.setVisibility(View.GONE);
            boundLayout.setVisibility(View.VISIBLE);

            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            vipParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

            nicknameView.setText(userInfo.nickname);
            // convertExpLevel is called on the cached object before the level fields below are
            // read.
            userInfo.convertExpLevel();
            levelView.setText("LV." + userInfo.expLevel);
            // A nextLevel of -1 shows the max-level text instead of a level number.
            nextLevelView.setText(userInfo.nextLevel == -1 ? "已满级" : ("LV." + userInfo.nextLevel));
            nextDifView.setText(userInfo.nextDifValue);
            expProgress.setProgress(userInfo.expPercent);
            levelViewBottom.setText("LV." + userInfo.expLevel);
            // Concatenating with an empty string turns pointsValue into a String for setText.
            pointsView.setText("" + userInfo.pointsValue);
            expTitleView.setText(userInfo.curExpTitle);
        }
    }

    @ViewClick(values = {R.id.bind_phone_view, R.id.level_qs, R.id.level_btn2})
    private void onViewClick(View view) {

        switch (view.getId()) {

            case R.id.bind_phone_view:
                Intent intent = new Intent(this, BindPhoneActivity.class);
                intent.putExtra("type", 21);
                startActivity(intent);
                break;

            // Both level entry points open the same level description page in ShowH5Activity.
            case R.id.level_qs:
            case R.id.level_btn2:

                Intent levelDesIntent = new Intent(this, ShowH5Activity.class);
                levelDesIntent.putExtra("url", "http://docs.example/doc/level.html");
                levelDesIntent.putExtra("title", "等级介绍");

                startActivity(levelDesIntent);

                break;
        }
    }

    private void selectTab(int tabIndex) {

        // Every tab is first reset to gray at 16sp, and only then is the chosen one set to the
        // main color at 18sp, so exactly one tab looks selected.
        for (TextView tabView : tabTextViews) {

            tabView.setTextColor(getResources().getColor(R.color.gray_9));
            tabView.setTextSize(16f);
        }

        tabTextViews[tabIndex].setTextColor(getResources().getColor(R.color.main_color));
        tabTextViews[tabIndex].setTextSize(18f);

        // 显示对应的任务列表
        showTasks(tabIndex);
    }

    // 显示任务
    private void showTasks(int tabIndex) {

        // Needs taskGroups loaded and tabIndex in range. The chosen group's items are copied into
        // the adapter list and the whole list is redrawn.
        taskItems.clear();
        taskItems.addAll(taskGroups.get(tabIndex).taskItemList);

        taskAdapter.notifyDataSetChanged();
    }

    // 排序
    // 可领取 进行中 已领取
    private void sortTaskItems() {

        // In each group, status 1 items move to the front and status 2 items to the back, each set
        // keeping its relative order, while items with any other status stay in the middle. For
        // example, A(0), B(1), C(2), D(1) becomes B, D, A, C: B, C and D are removed, leaving A,
        // then B and D are inserted at index 0 and C is appended.
        for (int i = 0; i < taskGroups.size(); i++) {

            TaskModel model = taskGroups.get(i);

            List<TaskItemModel> unFinishList = new ArrayList<>();
            List<TaskItemModel> finishList = new ArrayList<>();

            // The iterator's remove is used so that items can be taken out while walking the same
            // list.
            for (Iterator<TaskItemModel> iterator = model.taskItemList.iterator(); iterator.hasNext(); ) {

                TaskItemModel item = iterator.next();
                if (item.taskStatus == 1) {

                    unFinishList.add(item);
                    iterator.remove();
                } else if (item.taskStatus == 2) {

                    finishList.add(item);
                    iterator.remove();
                }
            }

            model.taskItemList.addAll(0, unFinishList);
            model.taskItemList.addAll(finishList);

            // A group's dot shows only when the phone is bound and the group has at least one
            // status 1 item, the status that can be claimed.
            tabDotViews[i].setVisibility(userInfo != null && !TextUtils.isEmpty(userInfo.phone) && unFinishList.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTaskClick(TaskItemModel taskItemModel) {

        // ClickThrottle gates repeated taps; a rejected tap does nothing.
        if (ClickThrottle.allowClick()) {

            // UserInfo is read again so that a phone bound on another screen unlocks tasks without
            // reloading this one.
            userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");

            if (TextUtils.isEmpty(userInfo.phone)) {

                // 需要绑定手机号
                Toast.makeText(this, "请先绑定手机解锁任务哦", Toast.LENGTH_SHORT).show();
            } else {

                if (taskItemModel.taskStatus == 1) {

                    // 领取
                    showProgressDialog("正在领取");
                    // receiveSuccess and receiveError are the ids of the handlers below, and both
                    // dismiss the progress dialog shown here.
                    UserApiClient.getInstance(this).receiveTaskPoints(this, taskItemModel, "receiveSuccess", "receiveError");
                } else if (taskItemModel.taskStatus == 2) {

                    // 已经领取了
                    Toast.makeText(this, "您已领取过奖励哦", Toast.LENGTH_SHORT).show();
                } else {

                    // Any status other than 1 or 2 leads to the screen where the task can be done.
                    handleTaskClick(taskItemModel);
                }
            }
        }
    }

    @CallbackMethod(id = "receiveSuccess")
    private void onReceiveSuccess(TaskItemModel taskItemModel) {

        // The user card is refreshed first, from whatever UserInfo the cache now holds.
        refreshUserInfo();

        // The item is marked as claimed locally instead of reloading the list. Re-sorting then
        // moves it to the end of its group and updates the dot, and the current tab is redrawn.
        taskItemModel.taskStatus = 2;
        sortTaskItems();
        showTasks(selectedTab);

        dismissProgressDialog();
        Toast.makeText(this, "领取成功，积分+" + taskItemModel.pointsValue + ",经验+" + taskItemModel.expValue, Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "receiveError")
    private void onReceiveError(Object... args) {

        dismissProgressDialog();
        // The second callback argument is shown as the message, so the error event must carry at
        // least two arguments.
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "updateAccountUI")
    private void onAccountUpdated() {

        refreshUserInfo();
        // Tabs are re-sorted and redrawn only after a load has produced groups, because
        // sortTaskItems and selectTab need the tab arrays.
        if (taskGroups != null && taskGroups.size() > 0) {
            sortTaskItems();
            selectTab(selectedTab);
        }
    }

    @CallbackMethod(id = "ExpUpdate")
    private void onExpUpdate() {

        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        // Only shows the new level in a toast; the card itself is not redrawn here.
        Toast.makeText(this, "恭喜您升级到 LV." + userInfo.expLevel, Toast.LENGTH_SHORT).show();
    }

    // 处理点击跳转
    private void handleTaskClick(TaskItemModel taskItemModel) {
        // The destination is picked by taskType 0 or 1 and then by serialNumber; any pair not
        // listed does nothing.
        if (taskItemModel.taskType == 0) {

            switch (taskItemModel.serialNumber) {
                case 0:
                case 1:
                case 2:
                    openHomePager(0, 0);
                    break;

                case 3:
                    openHomePager(1, 1);
                    break;

                case 4:
                    openHomePager(1, 0);
                    break;
            }
        } else if (taskItemModel.taskType == 1) {

            switch (taskItemModel.serialNumber) {

                case 0:
                case 1:

                    Intent intent = new Intent(this, PersonalAccountPagerActivity.class);
                    // serialNumber 0 and 1 open the account pager on page 1, and serialNumber 2
                    // opens it on page 0.
                    intent.putExtra("curPager", 1);
                    startActivity(intent);
                    break;

                case 2:

                    Intent securityIntent = new Intent(this, PersonalAccountPagerActivity.class);
                    securityIntent.putExtra("curPager", 0);
                    startActivity(securityIntent);
                    break;

                case 3:
                    openHomePager(2, 0);
                    break;

                case 4:
                    openHomePager(2, 1);
                    break;

                case 5:
                    // VipCenterActivity receives its title and the welfare URL as extras.
                    Intent vipIntent = new Intent(this, VipCenterActivity.class);
                    vipIntent.putExtra("title", "VIP福利");
                    vipIntent.putExtra("url", AppConstants.WELFARE_URL);
                    startActivity(vipIntent);
                    break;

                case 6:
                    Intent walletIntent = new Intent(this, WalletActivity.class);
                    walletIntent.putExtra("jump", 1);
                    startActivity(walletIntent);
                    break;
            }
        }
    }

    // 打开首页分页
    private void openHomePager(int pagerIndex, int pagerType) {

        HomeActivity.TabPayload payload = new HomeActivity.TabPayload();
        payload.tabIndex = pagerIndex;
        payload.reservedFlag = pagerType;
        // The wanted tab is sent as a setCurrentPager event before HomeActivity is started, and
        // the Intent itself carries no extras.
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("setCurrentPager", true, payload);

        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout already shows its spinner on a pull, so only the request is sent; the
        // load callbacks stop the spinner.
        loadTasks();
    }

    @Override
    public String getPageName() {
        return "任务中心页面";
    }
}
