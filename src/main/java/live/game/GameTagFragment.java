/*
 * Shows a game list filtered by a tag, with a row of tag chips above it. Its setup does not come
 * from the fragment arguments: initView reads a TagParams object from DataCache under PARAMS_KEY,
 * which names the API module and method and holds the request map, including "tagId". The first
 * response that carries tags is drawn as chips, with the current tag moved to the front. Tapping
 * another chip writes its id into that request map and reloads from page 1. After the chips are
 * laid out, a one-shot layout listener decides whether the row folds to a fixed height with an
 * expand button.
 */
package live.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.customview.WrapLinearLayout;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;

public class GameTagFragment extends BaseListFragment implements View.OnClickListener{

    public static final String PARAMS_KEY = "params";
    @ViewInject(R.id.game_list_tag)
    private WrapLinearLayout tagLayout;
    @ViewInject(R.id.btn_expand_tag)
    private ImageView expandButton;
    @ViewInject(R.id.tag_container)
    private RelativeLayout tagContainer;
    private List<GameInfo> gameList;
    private GameListAdapter adapter;
    /**
     * One id covers every load made by this fragment and the download group removed in onDestroy.
     */
    private final int TAG_REQUEST_ID = 1652;
    private TagParams params;
    private String selectedTagId;
    private List<GameInfo.GameTag> tagList;
    /**
     * Starts as the tag the screen opened with and, after a chip tap, holds the tapped tag;
     * renderTags moves it to the front.
     */
    private GameInfo.GameTag allTag;
    /**
     * expanded true means the row is at WRAP_CONTENT. expandedHeight is the height used when the
     * row is folded: 92dp when the chips need more than two lines, WRAP_CONTENT otherwise.
     */
    private boolean expanded;
    private int expandedHeight;
    private String activityName;

    public static GameTagFragment newInstance(int index, String tagName){
        return newInstance(index, tagName, null);
    }

    /**
     * activityName is the only argument stored; a null or empty value makes initView fall back to
     * the host activity's page name.
     */
    public static GameTagFragment newInstance(int index, String tagName, String activityName){
        GameTagFragment fragment = new GameTagFragment();
        Bundle args = new Bundle();
        args.putString("activityName", activityName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before any request is sent, so the "success" and "error" callbacks for
        // loadData reach this instance; onDestroy unregisters.
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_game_list_tag, container, false);
        initView(savedInstanceState, view);
        // params is set inside initView; without it no tag row is built and nothing is loaded.
        if(params != null){
            setupTagFilter(view);
        }
        return view;
    }

    public void initView(Bundle savedInstanceState, View rootView) {
        ViewInjector.inject(this, rootView);
        initViews(savedInstanceState, rootView);
        setupStatusView(rootView);

        activityName = getArguments().getString("activityName");
        if(TextUtils.isEmpty(activityName)){
            // This fallback needs the host activity to be a BaseActivity.
            activityName = ((BaseActivity)getActivity()).getPageName();
        }

        // The caller must put a TagParams into DataCache under PARAMS_KEY before this view is
        // created.
        params = (TagParams) DataCache.getInstance().get(PARAMS_KEY);
        if(params != null){
            initRecycler(rootView);
        }else{
            // 参数有误
            onError("", "参数有误");
        }
    }

    private void initRecycler(View rootView) {
        gameList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        int paddingV = DensityUtils.dip2px(getContext(), -1.0F);
        recycler.setPadding(0, paddingV, 0, 0);
        adapter = new GameListAdapter(getActivity(), recycler, gameList);
        // Downloads and clicks from this list report the activity name resolved in initView as
        // their referer.
        adapter.setReferer(activityName);
        recycler.setAdapter(adapter);
    }

    private void setupTagFilter(View rootView) {
        // The row starts with no expand button until renderTags has measured it.
        setTagLayoutExpandable(false);
        tagList = new ArrayList<>();
        allTag = new GameInfo.GameTag();
        // The selection starts at the request's own tagId, and allTag gives that tag a chip
        // labelled with params.tagName.
        selectedTagId = params.tagParams.get("tagId");
        allTag.tagId = selectedTagId;
        allTag.tagName = params.tagName;

        setContentState(true);
        loadData(true);
    }

    private void setTagLayoutExpandable(boolean bool){
        if(bool){
            expandButton.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams)tagContainer.getLayoutParams()).topMargin = DensityUtils.dip2px(getActivity(), -8.0F);
            tagContainer.setPadding(DensityUtils.dip2px(getActivity(), 15.0F), 0, DensityUtils.dip2px(getActivity(), 15.0F), 0);
        }else{
            expandButton.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)tagContainer.getLayoutParams()).topMargin = 0;
            tagContainer.setPadding(0, 0, 0, 0);
        }
    }

    private void loadData(boolean isRefresh) {
        if(isRefresh){
            recycler.setCanLoadMore(true);
            pageIndex = 1;
            recycler.smoothScrollToPosition(0);
        }

        recycler.setLoadingMore(true);

        // The request map is params.tagParams itself, so a tagId written by onClick goes out with
        // every later request.
        ApiClient.getInstance(getActivity()).loadGameList(this, params.apiModule, params.apiMethod, params.tagParams, TAG_REQUEST_ID, isRefresh, "success", "error");
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        if (getActivity() == null) return;
        super.showMoreData(gameList, params[1].toString());
    }

    @CallbackMethod(id = "success")
    private void onSuccess(GameListParse result, boolean isRefresh) {
        if (getActivity() == null) return;

        if(isRefresh){
            gameList.clear();
        }

        // Chips are replaced only when the response carries tags; a response without tags keeps
        // the current chips.
        if(result.tagList != null && result.tagList.size() > 0){
            tagList = result.tagList;
            renderTags();
        }

        if(result.itemList != null && result.itemList.size() > 0){
            gameList.addAll(result.itemList);
            adapter.notifyDataSetChanged();
        }

        super.showData(gameList, result.itemList);
    }

    private void renderTags(){
        tagLayout.removeAllViews();
        // the current tag is always shown first
        tagList.remove(allTag);
        // Removing before inserting keeps the same tag object from appearing twice.
        tagList.add(0, allTag);
        for(int i = 0; i < tagList.size(); i++){
            View item = View.inflate(getActivity(), R.layout.game_tag_item, null);
            TextView tag = (TextView)item.findViewById(R.id.tag);
            tag.setText(tagList.get(i).tagName);
            // A chip is highlighted when its tagId equals selectedTagId; every tag in the list
            // needs a non-null tagId for this comparison.
            if(tagList.get(i).tagId.equals(selectedTagId)){
                tag.setBackgroundResource(R.drawable.corner_red_line_bg);
                tag.setTextColor(getResources().getColor(R.color.brand_red));
            }else{
                tag.setBackgroundResource(R.drawable.corner_black_line_bg);
                tag.setTextColor(getResources().getColor(R.color.black));
            }

            // The tag object travels on the chip view, and onClick reads it back from there.
            tag.setTag(tagList.get(i));
            tag.setOnClickListener(this);
            tagLayout.addView(item);
        }

        tagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The row's line count decides the fold: 0 to 2 lines keep WRAP_CONTENT and hide
                // the button, 3 or more fold to 92dp and show it.
                switch (tagLayout.getLine()){
                    case 0:
                    case 1:
                    case 2:
                        expandedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                        setTagLayoutExpandable(false);
                        break;
                    default:
                        expandedHeight = DensityUtils.dip2px(getActivity(), 92.0F);
                        setTagLayoutExpandable(true);
                        break;

                }
                // Removing the listener here makes it run once per renderTags call.
                tagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // marks the layout as expanded so the click below collapses it
                expanded = true;
                expandButton.performClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tapped tag becomes allTag, so the next renderTags puts it first.
        allTag = (GameInfo.GameTag)v.getTag();
        // Tapping the chip that is already selected sends no request.
        if(!selectedTagId.equals(allTag.tagId)){
            selectedTagId = allTag.tagId;
            // This edits the shared request map, so the reload below asks for the new tag.
            params.tagParams.put("tagId", selectedTagId);

            Map<String, Object> pex = new HashMap<>();
            pex.put("tagId", selectedTagId);
            // The tag choice is reported as a stats event carrying the new tagId before the
            // reload.
            StatsReporter.onEvent(getActivity(), "210", pex);

            refreshLayout.setRefreshing(true);
            loadData(true);
        }
    }

    @Override
    protected void onRetry() {
        setErrorState(false);
        setContentState(true);
        loadData(false);
    }

    @Override
    protected void reloadFirstPage() {
        loadData(true);
    }

    @Override
    public void onLoadMore(CustomRecycler refreshView) {
        pageIndex++;
        loadData(false);
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params){
        // A change in login state reloads the list from page 1 with the refresh spinner showing.
        refreshLayout.setRefreshing(true);
        loadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The group is removed only when params was found, the only case in which loads were sent.
        if(params != null) {
            GameDownloadManager.getInstance(getContext()).removeGroup(TAG_REQUEST_ID);
        }
        CallbackDispatcher.getInstance().unregister(this);
    }

    @ViewClick(values = R.id.btn_expand_tag)
    private void onExpandClick(View v){
        if(v.getId() == R.id.btn_expand_tag){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tagLayout.getLayoutParams();

            // Each tap toggles the row: while expanded it folds to expandedHeight and shows the
            // unfold icon; otherwise it grows to WRAP_CONTENT and shows the fold-up icon.
            if(expanded){
                lp.height = expandedHeight;
                expandButton.setImageResource(R.drawable.icon_unfold);
                expanded = false;
            }else{
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                expandButton.setImageResource(R.drawable.icon_fold_up);
                expanded = true;
            }
            tagLayout.requestLayout();
        }
    }

    /**
     * Put into DataCache under PARAMS_KEY by the caller. apiModule and apiMethod name the list
     * call, tagParams is the request map and must contain "tagId", and tagName labels the starting
     * chip.
     */
    public static class TagParams implements Serializable{
        public String tagName;
        public String apiModule;
        public String apiMethod;
        public Map<String, String> tagParams;
    }
}
