/*
 * Shows one tab of the user's coupons as a paged, pull-to-refresh list and sends all three tab
 * counts to the host MyCouponActivity. loadCoupons records whether a request is a first-page
 * reload. The "success" reply, routed back by CallbackDispatcher, then replaces or extends coupons
 * according to that flag. A failed request rolls pageIndex back and shows an error page only when
 * nothing is listed. The first load starts in onCreateView when ARG_DATA is 0, otherwise from
 * setUserVisibleHint.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;

import live.eyo.app.ui.home.usercenter.coupon.MyCouponActivity;
import live.eyo.app.ui.home.usercenter.model.CouponModel;
import live.eyo.app.ui.home.usercenter.model.CouponParse;

/**
 * @description 优惠券列表
 *
 */
public class CouponListFragment extends BaseListFragment {
    private boolean isRefresh;
    private ArrayList<CouponModel> coupons;
    private CouponAdapter adapter;
    /**
     * From ARG_DATA; 0 means the list loads as soon as its view is built.
     */
    private int dataType;
    /**
     * From ARG_ACTION and passed to fetchCoupons with each page request.
     */
    private int action;
    private boolean isViewCreated = false;
    private boolean isFirstLoad = true;

    public static CouponListFragment newInstance(int action, String from, int type) {
        CouponListFragment fragment = new CouponListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, action);
        args.putInt(ARG_ACTION, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isViewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isViewCreated) {
            return;
        }

        // Any hint change after onCreate, visible or not, starts the first load if none has been
        // made yet.
        if (isFirstLoad) {
            setContentState(true);
            loadCoupons(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_coupon_list, container, false);
        CallbackDispatcher.getInstance().register(this);
        setupStatusView(root);
        initViews(savedInstanceState, root);
        initView(root);
        dataType=getArguments().getInt(ARG_DATA);
        action=getArguments().getInt(ARG_ACTION);

        // Other data types wait for setUserVisibleHint to start their first load.
        if (dataType==0){
            setContentState(true);
            loadCoupons(true);
        }

        return root;
    }

    /**
     * 初始化
     */
    private void initView(View root) {
        coupons = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new CouponAdapter(getActivity(), recycler, coupons);
        recycler.setAdapter(adapter);
    }

    /**
     * 优惠券列表
     */
    private void loadCoupons(boolean isRefresh) {
        this.isRefresh=isRefresh;
        // A reload resets paging to page 1 and turns load-more back on, which an earlier empty
        // page may have turned off.
        if (isRefresh){
            recycler.setCanLoadMore(true);
            pageIndex=1;
        }
        recycler.setLoadingMore(true);
        //优惠券列表
        UserApiClient.getInstance(getActivity()).fetchCoupons(this,pageSize,pageIndex,action,"success","error");
        // Any request, first or later, stops setUserVisibleHint from loading again.
        isFirstLoad=false;
    }

    @CallbackMethod(id = "success")
    private void onCouponsLoaded(CouponParse model){
        setContentState(false);
        refreshLayout.setRefreshing(false);
        // The flag set by loadCoupons at request time decides whether this reply replaces the
        // list; the host must be a MyCouponActivity for the tab count casts below.
        if (isRefresh){
            coupons.clear();
        }

        //更新Tab数量
        ((MyCouponActivity) getActivity()).updateTabCount(0, model.noUseAmount);
        ((MyCouponActivity) getActivity()).updateTabCount(1, model.usedAmount);
        ((MyCouponActivity) getActivity()).updateTabCount(2, model.pastAmount);

        if (model.itemList!=null&& model.itemList.size()>0){
            coupons.addAll(model.itemList);
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            // pageNext from the reply decides whether another page may be requested.
            recycler.setCanLoadMore(model.pageNext);
        }else {
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(false);
            if (coupons.size()==0){
                //暂无优惠券
                showEmptyState(R.drawable.img_placeholder_6, "暂无优惠券", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onLoadError(int code,String msg){
        setContentState(false);
        refreshLayout.setRefreshing(false);
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Hands back the index raised by onLoadMore, so the same page is asked for next time; page
        // 1 is kept.
        if (pageIndex>1) pageIndex--;
        //加载失败
        if (coupons.size()==0){
            showRefreshError(msg);
        }
        // The toast appears on every failure, besides the error page shown when the list is empty.
        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        loadCoupons(true);
    }

    @Override
    protected void reloadFirstPage() {
        // loadCoupons(true) sets pageIndex to 1 itself after the base call.
        super.reloadFirstPage();
        loadCoupons(true);
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        // The index is raised here, and loadCoupons(false) leaves it unchanged.
        pageIndex++;
        loadCoupons(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }


    private static final String ARG_DATA = "data";
    private static final String ARG_ACTION = "action";
}
