/*
 * Shows the user's collected information items as a paged, pull-to-refresh list, with an edit mode
 * for deleting several items at once. Pages come from UserGameService, and the replies reach the
 * methods tagged "success" and "error" through CallbackDispatcher, so the fragment registers
 * before its first request. The isRefresh flag decides whether a reply replaces or extends items,
 * and pageIndex is rolled back when a page fails. The host turns edit mode on and off through
 * SelectionBarListener, and the adapter reports ticks through onSelectionChanged. selectedItems
 * then feeds both the delete button label and the delete request.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.InformationListParse;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.usercenter.mine.MyCollectActivity;

/**
 * @description 收藏列表
 *
 */
public class CollectListFragment extends BaseListFragment implements InformationAdapter2.SelectionListener,SelectionBarListener {
    /**
     * True when the next reply should replace the list rather than append to it; onLoadMore clears
     * it and the refresh paths set it again.
     */
    private boolean isRefresh=true;
    private List<InformationModel> items;
    private InformationAdapter2 adapter;
    /**
     * Read from ARG_ACTION; only the three-argument newInstance stores that key, so the
     * two-argument one leaves it 0 and the adapter gets no selection listener.
     */
    private int actionType;
    private List<InformationModel> selectedItems; //选中的收藏
    /**
     * Set in onCreate, it makes visibility hints that arrive before onCreate do nothing.
     */
    private boolean isViewCreated;
    /**
     * Cleared by every requestCollects call, so the visibility hint can trigger a load only until
     * the first request has gone out.
     */
    private boolean isFirstLoad=true;

    //编辑状态相关控件
    //编辑栏
    @ViewInject(R.id.editBar)
    private RelativeLayout editBar;
    @ViewInject(R.id.deleteButton)
    private TextView deleteButton;
    @ViewInject(R.id.selectAllBox)
    private CheckBox selectAllBox;

    public static CollectListFragment newInstance(int action, String from) {
        CollectListFragment fragment = new CollectListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, action);
        fragment.setArguments(args);
        return fragment;
    }

    public static CollectListFragment newInstance(int action, String from, int type) {
        CollectListFragment fragment = new CollectListFragment();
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

        // Loads only when the fragment becomes visible and nothing has been requested yet; since
        // onCreateView also requests, this fires only for a hint arriving between onCreate and
        // onCreateView.
        if (isVisibleToUser && isFirstLoad) {
            setContentState(true);
            requestCollects();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registering first lets the replies to the request made at the end of this method reach
        // the fragment.
        CallbackDispatcher.getInstance().register(this);
        View root=View.inflate(getActivity(),R.layout.fragment_collect_list,null);
        ViewInjector.inject(this,root);
        setupStatusView(root);
        initViews(savedInstanceState, root);
        // Must be read before initView, which uses it to decide whether the adapter reports
        // selection changes here.
        actionType=getArguments().getInt(ARG_ACTION,0);
        initView();

        setContentState(true);
        requestCollects();
        return root;
    }

    private void initView() {
        selectedItems=new ArrayList<>();
        items = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new InformationAdapter2(getActivity(), recycler, items);
        recycler.setAdapter(adapter);
        // With actionType 1 the adapter calls back onSelectionChanged; with any other value
        // nothing here fills selectedItems, so the delete button stays disabled.
        if (actionType==1){
            adapter.setListener(this);
        }
    }

    /**
     * 刷新收藏列表
     */
    private void requestCollects() {
        // The last two arguments name the callback ids that receive the reply.
        UserGameService.getInstance(getActivity()).loadCollectionList(this,pageSize,pageIndex,"success","error");
        isFirstLoad=false;
    }

    /**
     * Any sender of "refreshData" reloads page 1 this way without showing the swipe indicator,
     * unlike reloadFirstPage.
     */
    @CallbackMethod(id = "refreshData")
    private void onRefreshData(){
        isRefresh=true;
        pageIndex=1;
        requestCollects();
    }

    @CallbackMethod(id = "success")
    private void onCollectsLoaded(InformationListParse model){
        setContentState(false);
        refreshLayout.setRefreshing(false);

        // A first-page reply wipes both the items and any ticks, and resets select mode 0 and the
        // select-all box, so old selections do not outlive a reload.
        if (isRefresh){
            items.clear();
            selectedItems.clear();
            selectAllBox.setChecked(false);
            adapter.setSelectMode(0);
            updateDeleteButton();
        }
        List<InformationModel> informationModels = model.getItemList();
        if (informationModels!=null&& informationModels.size()>0){
            items.addAll(informationModels);
            adapter.applySelectAll();
            recycler.setLoadingMore(false);
            // isPageNext from the reply decides whether scrolling to the end may request another
            // page.
            recycler.setCanLoadMore(model.isPageNext());
        }else {
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(false);
            // The empty state shows only when nothing at all is loaded; an empty later page just
            // stops paging.
            if (items.size()==0){
                //您还没收藏资讯哦~
                showEmptyState(R.drawable.img_placeholder_6, "您还没收藏资讯哦~", false);
            }
        }
        // The host activity must be a MyCollectActivity, since updateCollectCount casts it.
        updateCollectCount();
    }

    @CallbackMethod(id = "error")
    private void onRequestError(Object... objs){
        updateCollectCount();
        setContentState(false);
        refreshLayout.setRefreshing(false);
        // The loading-more footer is cleared and the list redrawn one second later.
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Hands back the failed index, e.g. page 3 failing returns pageIndex to 2, so the next
        // load-more asks for 3 again; page 1 is never lowered.
        if (pageIndex>1) pageIndex--;
        // objs[1] is taken as the error text, so the error callback must pass at least two values.
        if (items.size()==0){
            //加载失败
            showRefreshError(objs[1].toString());
        }
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        requestCollects();
    }

    @Override
    protected void reloadFirstPage() {
        // Unlike the refreshData callback, this also shows the swipe indicator before asking for
        // page 1.
        refreshLayout.setRefreshing(true);
        pageIndex=1;
        isRefresh=true;
        requestCollects();
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        pageIndex++;
        isRefresh=false;
        requestCollects();
    }

    /**
     * 显示编辑栏
     */
    @Override
    public void showEditBar() {
        editBar.setVisibility(View.VISIBLE);
        adapter.setEditMode(true);
        adapter.applySelectAll();
    }

    /**
     * 隐藏编辑栏
     */
    @Override
    public void hideEditBar() {
        // Returning early when the bar is already hidden keeps repeated calls from resetting the
        // select mode and box again.
        if (editBar.getVisibility()==View.GONE){
            return;
        }
        editBar.setVisibility(View.GONE);
        adapter.setEditMode(false);
        // Mode 0 and an unticked box match the state a fresh first page sets in onCollectsLoaded.
        adapter.setSelectMode(0);
        selectAllBox.setChecked(false);
        adapter.applySelectAll();
    }

    @Override
    public int getItemCount(){
        // Guards calls made before initView has created the list.
        return items==null?0:items.size();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @ViewClick(values = {R.id.deleteButton,R.id.selectAllLayout})
    private void onEditClick(View view){
        switch (view.getId()){
            // The joined ids end with a trailing comma, e.g. ids 3 and 7 give "3,7,";
            // updateDeleteButton disables this button while nothing is selected.
            case R.id.deleteButton:
                showLoading("正在删除");
                StringBuffer stringBuffer=new StringBuffer();
                for (InformationModel model:selectedItems){
                    stringBuffer.append(model.informId+",");
                }
                UserGameService.getInstance(getActivity()).deleteCollection(this,stringBuffer.toString(),"deleteSuccess","deleteError");
                break;
            case R.id.selectAllLayout:
                // The row flips the box itself, then sets select mode 1 if the box is now ticked
                // or 2 if it is now cleared.
                selectAllBox.setChecked(!selectAllBox.isChecked());
                adapter.setSelectMode(selectAllBox.isChecked()?1:2);
                adapter.applySelectAll();
                break;
        }
    }

    @CallbackMethod(id = "deleteSuccess")
    private void onDeleteSuccess(){
        hideLoading();
        ((MyCollectActivity)getActivity()).setCountText("编辑");
        // Removes exactly the rows that were ticked when delete was pressed; hideEditBar then
        // resets the select mode and box.
        items.removeAll(selectedItems);
        hideEditBar();
        if (items.size()==0){
            //您还没收藏资讯哦~
            showEmptyState(R.drawable.img_placeholder_6, "您还没收藏资讯哦~", false);
        }
    }

    @CallbackMethod(id = "deleteError")
    private void onDeleteError(Object... args){
        hideLoading();
        // As with load errors, args[1] carries the message shown.
        Toast.makeText(getActivity(),args[1].toString(),Toast.LENGTH_SHORT).show();
    }

    /**
     * 更新收藏数量
     */
    private void updateCollectCount() {
        ((MyCollectActivity) getActivity()).setCountVisibility(items.size());
    }

    /**
     * 更新删除键
     */
    private void updateDeleteButton() {
        // Disabled and grey with no count when nothing is ticked; otherwise red with the count,
        // e.g. two ticked rows give "删除(2)".
        if (selectedItems==null||selectedItems.size()==0){
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(getResources().getColor(R.color.font_gray));
            deleteButton.setText("删除");
        }else {
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(getResources().getColor(R.color.color_EA4C4C));
            deleteButton.setText("删除("+selectedItems.size()+")");
        }
    }

    @Override
    public void onSelectionChanged() {
        // Rebuilt from each item's isSelect flag on every change, so the order in which rows were
        // ticked does not matter.
        selectedItems.clear();
        if (items!=null){
            //选中的个数
            int count=0;
            for (InformationModel item:items){
                if (item.isSelect){
                    count++;
                    selectedItems.add(item);
                }
            }
            // The box is ticked only when every loaded item is selected, e.g. 4 of 5 leaves it
            // clear; an empty list counts as all selected.
            if (count==items.size()){
                selectAllBox.setChecked(true);
            }else {
                selectAllBox.setChecked(false);
            }
            updateDeleteButton();
        }
    }

    private static final String ARG_DATA = "data";
    private static final String ARG_ACTION = "action";
}
