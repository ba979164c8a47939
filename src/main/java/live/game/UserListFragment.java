/*
 * Shows one tab of a user list, with listType picking the myFans, myFollower or myGuest path, and
 * lets a logged-in user follow or unfollow an entry. Only the tab matching curPager loads when its
 * view is created; another tab loads the first time it becomes visible. Requests go through
 * UserGameService, and replies arrive through CallbackDispatcher at the methods tagged success,
 * error, successFollow and errorOpt, while updateLoginState reloads the first page. Pages count
 * from 1, and a fresh load resets the count and turns load-more back on.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfoModel;
import live.eyo.app.ui.home.usercenter.model.UserListParse;

public class UserListFragment extends BaseListFragment implements UserListAdapter.UserClickListener {

    private static final String ARG_INDEX = "index";
    private static final String ARG_CUR_PAGER = "curPager";
    private static final String ARG_USER_ID = "userId";


    private UserListAdapter adapter;
    private List<UserInfoModel> users;
    /**
     * Set on each click by a logged-in user and read by onFollowSuccess, which flips this entry's
     * isFollowed.
     */
    private UserInfoModel pendingUser;
    private Dialog loginDialog;

    /**
     * Guards setUserVisibleHint, which can be called before onCreate.
     */
    private boolean created;

    /**
     * Cleared by the first loadUsers call, so becoming visible starts a load only if no load has
     * started yet.
     */
    private boolean firstLoad = true;
    private String userId;
    private int listType;

    /**
     * curPager is compared with index in onCreateView(), so only the matching tab loads at creation. Other
     * tabs wait for h.
     */
    public static UserListFragment newInstance(int index, String typeId, int curPager, String userId) {
        UserListFragment lf = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_CUR_PAGER, curPager);
        args.putString(ARG_USER_ID, userId);
        lf.setArguments(args);
        return lf;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before onCreate are ignored; such a tab loads on a later hint or at
        // view creation.
        if (!created) return;
        if (isVisibleToUser && firstLoad) {
            setContentState(true);
            loadUsers(true);
        }
    }

    private void loadUsers(boolean clear) {
        if (clear) {
            // A fresh load also turns load-more back on if an earlier last page turned it off.
            pageIndex = 1;
            recycler.setCanLoadMore(true);
        }
        recycler.setLoadingMore(true);
        String path = "";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("pageSize", pageSize + "");
        params.put("pageNumber", pageIndex + "");
        // 0, 1 and 2 select the myFans, myFollower and myGuest paths; any other value leaves path
        // empty.
        if (listType == 0) {
            path = "myFans";
        } else if (listType == 1) {
            path = "myFollower";
        } else if (listType == 2) {
            path = "myGuest";
        }
        // clear is passed with the request; onUsersLoaded receives its own isRefresh flag to
        // decide whether to drop the existing rows.
        UserGameService.getInstance(getActivity()).loadUserInfo(this, path, params, clear, "success", "error");
        firstLoad = false;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.include_recycler_view, null);
        setupStatusView(view);
        initViews(savedInstanceState, view);

        initRecycler();

        // Arguments are read after the views exist but before loadUsers, which needs userId and
        // listType.
        int curPager = getArguments().getInt(ARG_CUR_PAGER, 0);
        listType = getArguments().getInt(ARG_INDEX, 0);
        userId = getArguments().getString(ARG_USER_ID);
        // Only the tab the pager starts on loads here; the rest load through setUserVisibleHint.
        if (curPager == listType) {
            setContentState(true);
            loadUsers(true);
        }

        return view;
    }

    private void initRecycler() {
        users = new ArrayList<>();
        // Unlike the goods list, pull-to-refresh stays enabled here.
        refreshLayout.setEnabled(true);
        adapter = new UserListAdapter(getActivity(), recycler, users);
        adapter.setListener(this);
        recycler.setAdapter(adapter);
    }

    @Override
    public void onUserClick(final UserInfoModel user) {
        if (isLoggedIn()) {
            pendingUser = user;
            // Operation code 1 cancels an existing follow and 0 adds one; both kinds of reply land
            // in the same callbacks.
            if (user.isFollowed) {
                showLoading("正在取消关注");
                UserGameService.getInstance(getActivity()).updateAttention(this, 1, user.userId, "successFollow", "errorOpt");
            } else {
                showLoading("正在关注");
                UserGameService.getInstance(getActivity()).updateAttention(this, 0, user.userId, "successFollow", "errorOpt");
            }
        } else {
            // Logged-out users get the login prompt and no request is sent.
            showLoginDialog();
        }
    }

    /**
     * @param state 0关注成功 1关注取消
     */
    @CallbackMethod(id = "successFollow")
    private void onFollowSuccess(int state) {
        hideLoading();
        // State 0 means now followed and any other value means not followed; the adapter then
        // redraws every row.
        pendingUser.isFollowed = state == 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves pendingUser unchanged, so the row keeps its previous follow state.
     */
    @CallbackMethod(id = "errorOpt")
    private void onFollowError(int state, String msg) {
        hideLoading();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }


    @CallbackMethod(id = "success")
    private void onUsersLoaded(UserListParse parse, boolean isRefresh) {
        setContentState(false);
        // A refresh reply replaces the rows; a later page appends to them.
        if (isRefresh) {
            users.clear();
        }
        if (parse.itemList != null && parse.itemList.size() > 0) {
            users.addAll(parse.itemList);
        }
        adapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        recycler.setCanLoadMore(parse.pageNext);
        // Receives both the whole list and just this page, after the adapter already holds the new
        // rows.
        super.showData(users, parse.itemList);
    }

    @CallbackMethod(id = "error")
    private void onUsersError(int state, String msg) {
        setContentState(false);
        // Hands the current rows and the reply message to the base class to show.
        super.showMoreData(users, msg);
    }

    @Override
    protected void reloadFirstPage() {
        super.reloadFirstPage();
        // The base reset runs first, then the first page is requested again with clear set.
        loadUsers(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        // Advanced before the request, so the request asks for the next page.
        pageIndex++;
        loadUsers(false);
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        loadUsers(true);
    }

    private void showLoginDialog() {
        // Built on the first prompt and reused on later ones.
        if (loginDialog == null) {
            loginDialog = DialogUtils.createDefaultDialog(getActivity(), "需要登录才能操作哦", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the confirm button opens LoginActivity; other buttons start nothing.
                    if (which == DialogUtils.CONFIRM) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                }
            });
        }
        loginDialog.show();
    }


    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... args) {
        // Each invocation of this id while registered restarts the list from page 1.
        loadUsers(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        CallbackDispatcher.getInstance().unregister(this);
    }
}
