/*
 * Shows one tab of the seller's own goods, filtered by the action code, as a paged list with
 * delete support. Loading goes through TransactionApi.manageCommodities, and its results come back
 * to the methods tagged "successLoad" and "errorLoad". pageIndex and replaceOnLoad decide whether
 * a result replaces the list or is appended to it. Deleting starts at the adapter's remove action,
 * passes through a confirm dialog to deleteGoods(), and on success updates the list and broadcasts
 * "upDeleteDataCallBack" so other registered screens reload. The fragment must be registered with
 * CallbackDispatcher, which onCreateView() does, before any tagged method can be reached.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

/******** 我的发布 */
public class GoodsManageFragment extends BaseListFragment {



    /**
     * Tab index of this instance; onCreateView() compares it with titleStyle to decide whether to
     * load at once.
     */
    private int columnCount;

    /**
     *  0、所有商品
     *  1、未上架的商品
     *  2、出售中的商品
     *  3、已售出的商品
     * */
    private String action;
    /**
     * Numeric string holding the index of the tab that should load first.
     */
    private String titleStyle;

    private boolean initialized;

    /**
     * Built on the first remove request and reused for every later one.
     */
    private Dialog deleteDialog;


    public static final int DEFAULT_DELAY = 1500;
    /**
     * Only columnCount, action and titleStyle are stored; onCreateView() reads them back by these exact keys.
     */
    public static GoodsManageFragment newInstance(int columnCount, String transfer_str, String action, String titleStyle) {
        GoodsManageFragment fragment = new GoodsManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putInt("columnCount", columnCount);
        args.putString("action", action);
        args.putString("titleStyle", titleStyle);
        return fragment;
    }

    // 可见时是否需要自动加载
    private boolean canAutoLoad = true;
    /**
     * Runs at most one automatic load per visible spell. Calls before onCreate() are ignored, and
     * canAutoLoad stays false after loadGoods() until onDestroyView() sets it back.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!initialized) {
            return;
        }
        if (isVisibleToUser && canAutoLoad) {
            setContentState(true);
            // Forces a fresh first page that replaces whatever the list held from an earlier view.
            pageIndex = 1;
            replaceOnLoad = true;
            loadGoods();
        }
    }

    /**
     * Until this flag is set, setUserVisibleHint() ignores visibility changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = true;
    }

    /**
     * titleStyle must be a numeric string or Integer.parseInt throws. Only the tab whose
     * columnCount equals it loads here; the others wait for setUserVisibleHint(). This registration is paired with
     * the unregister in onDestroy().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.activity_goods_manage, null);
        columnCount = (int) getArguments().get("columnCount");
        action = (String) getArguments().get("action");
        titleStyle = (String) getArguments().get("titleStyle");

        setupStatusView(view);
        initViews(savedInstanceState, view);
        setupAdapter();
        if (columnCount == Integer.parseInt(titleStyle)) {
            setContentState(true);  // 显示 加载框
            loadGoods();
        }
        return view;
    }



    private List<GoodsInfo> goodsList = new ArrayList<>();


    private SellerGoodsAdapter goodsAdapter;
    private void setupAdapter() {
        // A new list is created here and handed to the adapter; loads and deletes change this
        // field and then call notifyDataSetChanged().
        goodsList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        goodsAdapter = new SellerGoodsAdapter(getActivity(), recycler, goodsList, 8);
        goodsAdapter.setActionListener(new GoodsAdapter2.GoodsActionListener() {
            @Override
            public void onRemove(GoodsInfo goods) {
                // The dialog's listener reads selectedGoods when confirm is pressed, so the reused
                // dialog deletes the item from the latest onRemove call, not the one it was built
                // for.
                selectedGoods = goods;
                if (deleteDialog == null) {
                    deleteDialog = DialogUtils.createDefaultDialog(getActivity(), "您确定要删除此商品吗？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                // delete this goods
                                deleteGoods(selectedGoods);
                            }
                        }
                    });
                }
                deleteDialog.show();
            }

            @Override
            public void onAction(final GoodsInfo goods, int type) {

            }
        });
        goodsAdapter.setRole(GoodsAdapter2.Role.SELLER);
        recycler.setAdapter(goodsAdapter);
    }

    /************************ 删除商品 *,00***********************************/

    public GoodsInfo selectedGoods;


    private void deleteGoods(GoodsInfo goodsInfo) {
        showLoading("正在删除");
        // The result is routed by name to the methods tagged "successDelete" and "errorDelete"
        // below, and both of them hide the loading box shown above.
        TransactionApi.getInstance(getActivity()).deleteGoods(this, goodsInfo.goodsId, "successDelete", "errorDelete");
    }

    @CallbackMethod(id = "upDeleteDataCallBack")
    private void onDeleteDataChanged(Object object) {
        // 接到其他界面的 删除事件 时， 所触发的动作
        if(object != this ){
            // object is compared with this so that the broadcast this fragment sends after its own
            // delete does not reload it again; its list has already been trimmed.
            reloadFirstPage();
        }
    }
    @CallbackMethod(id = "uploadSuccessCallBack")
    private void onUploadSuccess(Object object) {
        // Only the "1" payload reloads this list; SellerCenterFragment reacts to "0" instead.
        if("1".equals((String) object)){
            if(object != this){
                reloadFirstPage();
            }
        }

    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess(Object... params) {
        hideLoading();
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        // 根据后台返回的 结果
        goodsList.remove(selectedGoods);
        if (goodsList.size() == 0) {
            // 显示 无商品
            String style = action;
            switch (style) {
                case "0":
                    // Only the all-goods tab offers a publish button, whose action id is
                    // "publishGoods"; an action outside "0" to "3" shows no empty state at all.
                    showEmptyStateWithAction(R.drawable.no_data, "您还没有发布相关的商品", true, "发布商品", "publishGoods");
                    break;
                case "1":
                    showEmptyState(R.drawable.no_data, "暂无未上架商品", false);

                    break;
                case "2":
                    showEmptyState(R.drawable.no_data, "暂无出售中商品", false);

                    break;
                case "3":
                    showEmptyState(R.drawable.no_data, "暂无已卖出商品", false);
                    break;
            }

        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        
        // 通知其他 界面数据的更新
        CallbackDispatcher.getInstance().invokeCallbacksForTarget("upDeleteDataCallBack", true, this);
    }


    @CallbackMethod(id = "errorDelete")
    private void onDeleteError(Object... params) {
        hideLoading();
        // params[1] carries the message text, so the error callback must supply at least two
        // arguments.
        Toast.makeText(getActivity(), params[1].toString(), Toast.LENGTH_SHORT).show();
    }


    private void loadGoods() {
        TransactionApi.getInstance(getActivity()).manageCommodities(this, pageIndex, pageSize, action, "successLoad", "errorLoad");
        // Cleared so that later visibility changes do not fetch again until onDestroyView() runs.
        canAutoLoad = false;
    }

    /**
     * True for first-page loads, which replace the list, and false for load-more, which appends.
     */
    private boolean replaceOnLoad = true;

    @CallbackMethod(id = "successLoad")
    private void onLoadSuccess(Object... params) {
        setContentState(false);
        refreshLayout.setRefreshing(false);  // 停止 刷新控件
        if (replaceOnLoad) {
            // Example: reloadFirstPage() sets the flag, so page 1 replaces the list; onLoadMore()
            // clears it, so page 2's items are appended after page 1's.
            goodsList.clear();
        }
        GoodsListParse parse = (GoodsListParse) params[0];
        List<GoodsInfo> list = parse.itemList;
        if (list != null && list.size() > 0) {
            goodsList.addAll(list);
            recycler.setLoadingMore(false);
            // pageNext from the server decides whether reaching the end of the list triggers
            // onLoadMore() again.
            recycler.setCanLoadMore(parse.pageNext);
            goodsAdapter.notifyDataSetChanged();
        } else {
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(parse.pageNext);
            goodsAdapter.notifyDataSetChanged();
            // An empty page while items are already shown only stops loading more; only a list
            // that is empty overall switches to the empty state and turns off load-more.
            if (goodsList.size() == 0) {
                // 没有 商品 情况 显示 空页面
                recycler.setEnableLoad(false);
                String style = action;
                switch (style) {
                    case "0":
                        showEmptyState(R.drawable.no_data, "您还没有发布相关的商品", false);
                        break;
                    case "1":
                        showEmptyState(R.drawable.no_data, "暂无未上架商品", false);
                        break;
                    case "2":
                        showEmptyState(R.drawable.no_data, "暂无出售中商品", false);
                        break;
                    case "3":
                        showEmptyState(R.drawable.no_data, "暂无已卖出商品", false);
                        break;
                }

            }
        }

    }


    @CallbackMethod(id = "errorLoad")
    private void onLoadError(Object... params) {
        refreshLayout.setRefreshing(false);
        // The load-more indicator is cleared after a one-second delay instead of at once.
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000L);
        // Undoes the increment from onLoadMore(): if loading page 3 fails, pageIndex returns to 2,
        // so the next load-more asks for page 3 again; page 1 stays at 1.
        if (pageIndex > 1) {
            pageIndex--;
        }

        // The full error view appears only when there is nothing to show; otherwise the loaded
        // items stay and only the toast appears.
        if (goodsList.size() == 0) {
            showRefreshError(params[1].toString());
        }
        Toast.makeText(getActivity(), params[1].toString(), Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onRetry() {
        setContentState(true);
        loadGoods();
    }

    @Override
    protected void reloadFirstPage() {
        // Scrolls to the top before reloading so the replaced first page is seen from its start.
        recycler.smoothScrollToPosition(0);
        pageIndex = 1;
        replaceOnLoad = true;
        loadGoods();
    }

    @Override
    public void onLoadMore(CustomRecycler esRecyclerView) {
        pageIndex++;
        replaceOnLoad = false;
        loadGoods();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register() call in onCreateView().
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the next view of this fragment auto-load again once it becomes visible.
        canAutoLoad = true;
    }
}
