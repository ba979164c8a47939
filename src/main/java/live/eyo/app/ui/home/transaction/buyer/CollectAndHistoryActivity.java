/*
 * Lists goods from either the browsing history (type 0) or favourites (any other type), with paged
 * loading, pull-to-refresh and an edit mode for batch deletion. Requests go through TransactionApi
 * and return by string id to the CallbackMethod handlers, which is why the activity registers with
 * the dispatcher on create and unregisters on destroy. The isRefresh flag decides whether a
 * successful page replaces or appends to goodsList. The adapter reports selection changes through
 * onSelectionChanged, which rebuilds selectedIds for the delete request.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;
import live.game.CallbackDispatcher;
import live.game.TransactionApi;
import live.game.GoodsAdapter2;
import live.game.ClickThrottle;

@ContentView(R.layout.activity_collect_and_history)
public class CollectAndHistoryActivity extends RefreshLimitActivity implements GoodsAdapter2.GoodsSelectionListener {

    @ViewInject(R.id.deleteButton)
    private TextView deleteButton;

    @ViewInject(R.id.bottomBar)
    private RelativeLayout bottomBar;

    @ViewInject(R.id.selectAllBox)
    private CheckBox selectAllBox;

    private int type;
    private GoodsAdapter2 goodsAdapter;
    private List<GoodsInfo> goodsList = new ArrayList<>();
    private List<String> selectedIds;
    /**
     * True for a first load or pull-to-refresh, false for load-more; it starts true so the first
     * page replaces the empty list.
     */
    private boolean isRefresh = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        this.type = getIntent().getIntExtra("type", 0);
        // The subtitle text "编辑" doubles as the edit-mode toggle that onViewClickListener compares
        // against.
        showMessageFull(type == 0 ? "商品浏览记录" : "商品收藏", "", "编辑", 65);

        setupUi();
        initViews(savedInstanceState);
        initList();

        setLoading(true);
        loadGoods();
    }

    private void initList() {
        selectedIds = new ArrayList<>();
        // goodsAdapter is given this list instance, and later loads clear and refill it in place
        // rather than replacing it.
        goodsList = new ArrayList<>();
        refreshLayout.setEnabled(true);

        goodsAdapter = new GoodsAdapter2(this, recyclerView, goodsList, 1);
        goodsAdapter.setSelectionListener(this);
        recyclerView.setAdapter(goodsAdapter);
    }

    private void loadGoods() {
        // pageIndex and pageSize come from the base class; stopRefreshing and onLoadMore set
        // pageIndex before calling this.
        TransactionApi.getInstance(this).fetchBuyerLikedGoods(
                this,
                pageIndex,
                pageSize,
                type,
                "successLoad",
                "errorLoad"
        );
    }

    @CallbackMethod(id = "successLoad")
    private void onLoadSuccess(GoodsListParse response) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        setLoadingState(false);

        // On refresh the old items and any selection are dropped, so stale selected ids are not
        // carried into a later delete request.
        if (isRefresh) {
            goodsList.clear();
            selectedIds.clear();
            selectAllBox.setChecked(false);
            goodsAdapter.setSelectAllState(0);
            updateDeleteButton();
        }

        List<GoodsInfo> items = response.itemList;
        // An empty page after load-more keeps the items already shown. The empty dialog appears
        // only when nothing has been loaded at all, and an empty page turns load-more off.
        if (items != null && items.size() > 0) {
            goodsList.addAll(items);
            goodsAdapter.applySelection();
            recyclerView.setLoadingMore(false);
            // The response's pageNext flag decides whether further load-more is allowed.
            recyclerView.setCanLoadMore(response.pageNext);
        } else {
            onDataLoadedWithEmptyText(goodsList, items, "暂无商品");
        }

        updateEmptyView();
    }

    @CallbackMethod(id = "errorLoad")
    private void onLoadError(final Object... args) {
        updateEmptyView();
        setLoading(false);
        refreshLayout.setRefreshing(false);

        // Clears the load-more footer after a one-second delay and redraws the list.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000L);

        // Undoes the increment made by onLoadMore so the next attempt retries the same page; page
        // 1 is never stepped below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }

        if (goodsList.size() == 0) {
            // args[1] is read as the error message; when nothing is loaded it is also passed to
            // showProgress, besides the toast.
            showProgress(args[1].toString());
        }

        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The edit toggle is shown only when there are goods to edit.
     */
    private void updateEmptyView() {
        if (goodsList != null && goodsList.size() > 0) {
            getUiHelper().subtitleText.setVisibility(View.VISIBLE);
        } else {
            getUiHelper().subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with 3 selected ids the button is enabled, red and reads "删除(3)"; with none it is
     * disabled, uses color33 and reads "删除".
     */
    private void updateDeleteButton() {
        if (selectedIds == null || selectedIds.size() == 0) {
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(getResources().getColor(R.color.color33));
            deleteButton.setText("删除");
        } else {
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(getResources().getColor(R.color.red));
            deleteButton.setText("删除(" + selectedIds.size() + ")");
        }
    }

    @ViewClick(values = {R.id.deleteButton, R.id.selectAllLayout})
    private void onBottomBarClick(View view) {
        switch (view.getId()) {
            case R.id.selectAllLayout:
                selectAllBox.setChecked(!selectAllBox.isChecked());
                // The box is toggled first so its new state picks the value: 1 when now checked, 2
                // when unchecked; 0 is the value set on refresh, on leaving edit mode and after a
                // delete.
                goodsAdapter.setSelectAllState(selectAllBox.isChecked() ? 1 : 2);
                goodsAdapter.applySelection();
                break;

            case R.id.deleteButton:
                showProgressDialog("正在删除");
                // Each id is followed by a comma, so ids a and b become "a,b," with a trailing
                // comma.
                StringBuffer buffer = new StringBuffer();
                for (String id : selectedIds) {
                    buffer.append(id + ",");
                }
                // type is passed so the removal targets the same list, history or favourites, that
                // was loaded.
                TransactionApi.getInstance(this).removeInterestedGoods(
                        this,
                        type,
                        buffer.toString(),
                        "deleteSuccess",
                        "deleteError"
                );
                break;
        }
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        // Acts only on the subtitle toggle, and only when the click throttle allows the click.
        if (view.getId() == R.id.subtitle_text && ClickThrottle.allowClick()) {
            // The subtitle text itself holds the mode: "编辑" means not editing, so a tap enters
            // edit mode and relabels it "取消"; any other text leaves edit mode and resets the
            // selection.
            if ("编辑".equals(getUiHelper().subtitleText.getText())) {
                bottomBar.setVisibility(View.VISIBLE);
                getUiHelper().subtitleText.setText("取消");
                goodsAdapter.setSelectMode(true);
                goodsAdapter.applySelection();
            } else {
                bottomBar.setVisibility(View.GONE);
                getUiHelper().subtitleText.setText("编辑");
                goodsAdapter.setSelectMode(false);
                goodsAdapter.setSelectAllState(0);
                selectAllBox.setChecked(false);
                goodsAdapter.applySelection();
            }
        }
    }

    @Override
    public void onSelectionChanged() {
        // Rebuilds selectedIds from each item's isSelect flag instead of tracking single changes,
        // so it always matches the list.
        selectedIds.clear();
        if (goodsList != null) {
            int selectCount = 0;
            for (GoodsInfo item : goodsList) {
                if (item.isSelect) {
                    selectCount++;
                    selectedIds.add(item.goodsId);
                }
            }
            // With an empty list, selectCount 0 equals size 0, so the select-all box becomes
            // checked.
            if (selectCount == goodsList.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
            updateDeleteButton();
        }
    }

    @CallbackMethod(id = "deleteSuccess")
    private void onDeleteSuccess() {
        dismissProgressDialog();
        // Leaves edit mode the same way the cancel toggle does, then reloads page 1 through
        // stopRefreshing so the deleted goods disappear.
        bottomBar.setVisibility(View.GONE);
        getUiHelper().subtitleText.setText("编辑");
        goodsAdapter.setSelectMode(false);
        goodsAdapter.setSelectAllState(0);
        selectAllBox.setChecked(false);
        stopRefreshing();
    }

    @CallbackMethod(id = "deleteError")
    private void onDeleteError(final Object... args) {
        dismissProgressDialog();
        // args[1] is read as the error message, as in onLoadError.
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        // Retries the current page with the full-screen loading state.
        setLoadingState(false);
        setLoading(true);
        loadGoods();
    }

    @Override
    public void stopRefreshing() {
        // Starts a full reload: shows the refresh spinner, resets to page 1 and sets isRefresh so
        // the result replaces the list; onLoadSuccess or onLoadError stops the spinner.
        refreshLayout.setRefreshing(true);
        pageIndex = 1;
        isRefresh = true;
        loadGoods();
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        // Advances the page before loading; onLoadError steps it back if the request fails.
        pageIndex++;
        isRefresh = false;
        loadGoods();
    }

    @Override
    public String getPageName() {
        return this.type == 0 ? "商品浏览记录页面" : "商品收藏页面";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
