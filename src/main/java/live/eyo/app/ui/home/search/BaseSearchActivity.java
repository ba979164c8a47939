/*
 * Search screen base that switches one content area between three states: search history, live
 * keyword suggestions and paged results. Subclasses supply the actual search request, hint, title
 * and history key. Typed text drives suggestions through a TextWatcher, and SearchService requests
 * name callback ids that match the @CallbackMethod handlers, which are registered with
 * CallbackDispatcher in onCreate. Keyboard search, suggestion taps and history tags all fire a
 * click on the right button, and the button_right branch saves the keyword to history in
 * DataCache, resets paging and calls doSearch; load-more pages reuse doSearch without clearing.
 * The flags watchEnabled and suggestPending keep text set by code and late suggestion replies from
 * flipping the state.
 */
package live.eyo.app.ui.home.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.customview.WrapLinearLayout;
import live.eyo.app.ui.home.search.model.WordParse;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.LogUtils;
import live.game.StatsReporter;
import live.game.SearchService;
import live.game.DialogUtils;
import live.game.TextListAdapter;
import live.game.ClickThrottle;

/**
 * 搜索页面基类
 */
public abstract class BaseSearchActivity extends RefreshLimitActivity implements View.OnClickListener, TextListAdapter.OnItemClickListener {
    /**
     * Distinct ids for the three view states handled by switchState; any other value hides all
     * three areas.
     */
    protected static final int STATE_HISTORY = 273;
    protected static final int STATE_SUGGEST = 274;
    protected static final int STATE_RESULT = 275;
    /**
     * Tag under which GameSearchActivity registers and removes its download listener.
     */
    protected static final String REQUEST_TAG = "SearchActivity";
    private TextView titleView;// 标题
    private LinearLayout hotRefreshLayout;// 热门点击布局
    protected NestedScrollView historyScroll;// 历史滚动，中间一层
    protected LinearLayout historyLayout;// 历史布局
    protected RecyclerView hotRecycler;// 热门列表
    protected LinearLayout clearButton;// 清理历史
    protected WrapLinearLayout historyTags;// 历史标签
    protected LinearLayout hotLayout;// 热门布局
    protected RecyclerView suggestRecycler;// 联想列表


    /**
     * Current state; onBackPressed uses it to choose between returning to history and leaving the
     * screen.
     */
    private int viewState = STATE_HISTORY;
    /**
     * Text the user had typed before picking a suggestion; reportSearch sends it and then clears
     * it.
     */
    private String lastKeyword;// 搜索关键字
    /**
     * Suggestion the user tapped, reported alongside lastKeyword and cleared after each report.
     */
    private String contactWord;
    protected List<String> suggestions;// 联想关键字列表
    private TextListAdapter suggestAdapter;
    /**
     * Default history key; GameSearchActivity returns it from getHistoryKey.
     */
    protected String historyKey = "default_word_key";// 历史记录key
    /**
     * Turned off while applyKeyword sets the text, so the watcher doesn't request suggestions for
     * it.
     */
    private boolean watchEnabled = true;// 是否监听输入变化
    /**
     * True only while a suggestion reply is wanted; cleared on empty input and when a search
     * starts, so late replies are ignored.
     */
    private boolean suggestPending;// 是否等待联想结果
    /**
     * Created on first use and reused afterwards.
     */
    private Dialog clearDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initViews sends any requests, so the annotated handlers are in place
        // for their callback ids.
        CallbackDispatcher.getInstance().register(this);
        initViews(savedInstanceState);
        showMessageWithTitle("", "", 13);
        getUiHelper().searchInput.setHint(getHint());
        KeyboardUtils.showKeyboard(this, getUiHelper().searchInput);
        // Private no-argument overload, separate from the one-argument initViews above; it binds
        // the layout, then starts the history state and the hot-word load.
        initViews();
    }

    private void initViews() {
        historyScroll = (NestedScrollView) findViewById(R.id.historyScroll);
        hotLayout = (LinearLayout) findViewById(R.id.hotLayout);
        hotRefreshLayout = (LinearLayout) findViewById(R.id.hotRefreshLayout);
        hotRecycler = (RecyclerView) findViewById(R.id.hotRecycler);
        historyLayout = (LinearLayout) findViewById(R.id.historyLayout);
        historyTags = (WrapLinearLayout) findViewById(R.id.historyTags);
        clearButton = (LinearLayout) findViewById(R.id.clearButton);
        suggestRecycler = (CustomRecycler) findViewById(R.id.suggestRecycler);
        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(getTitleText());
        hotRefreshLayout.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The keyboard search key hides the keyboard and clicks the right button; returning true
        // consumes the action, while other actions fall through to default handling.
        getUiHelper().searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(BaseSearchActivity.this, getUiHelper().searchInput);
                    getUiHelper().rightButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Must follow the findViewById calls, since it uses suggestRecycler.
        initSuggestions();//初始化联想
        refreshHistory();//刷新历史数据
        setLoading(true);
        loadHotWords();
        // Starts in the history state; switchState also turns off the loading flag set just above.
        switchState(STATE_HISTORY);
    }

    /**
     * 初始化联想
     */
    private void initSuggestions() {
        // createConfig is overridable, so only a subclass that enables suggestions gets the
        // adapter and watcher; otherwise suggestions stays null and no watcher is attached.
        if (createConfig().suggestEnabled) {
            suggestions = new ArrayList<>();
            suggestRecycler.setLayoutManager(new LinearLayoutManager(this));
            suggestAdapter = new TextListAdapter(this, suggestions);
            suggestRecycler.setAdapter(suggestAdapter);
            suggestAdapter.setOnItemClickListener(this);
            getUiHelper().searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skips text set by applyKeyword. Trimmed empty text clears suggestPending and
                    // shows history; anything else, e.g. " ab ", requests suggestions for "ab".
                    if (watchEnabled) {
                        String keyword = s.toString().trim();
                        if (TextUtils.isEmpty(keyword)) {
                            suggestPending = false;
                            switchState(STATE_HISTORY);//为空展示历史记录
                        } else {
                            requestSuggestions(keyword);//请求联想
                        }
                    }
                }
            });
        }
    }

    /**
     * 刷新历史数据
     */
    private void refreshHistory() {
        // Rebuilds every tag from scratch on each call.
        historyTags.removeAllViews();
        LinkedHashSet<String> words = loadHistory();
        if (words == null || words.isEmpty()) {
            historyLayout.setVisibility(View.GONE);//隐藏布局
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            List<String> wordList = new ArrayList<>();//新的集合
            for (String word : words) {
                wordList.add(word);//填充集合
            }
            // The set is stored oldest first, because saveHistory moves a keyword to the end, so
            // reversing shows newest first: stored [a, b, c] displays c, b, a.
            Collections.reverse(wordList);//将指定的列表反转
            for (String word : wordList) {
                View tag = View.inflate(this, R.layout.item_search_history, null);
                TextView wordView = (TextView) tag.findViewById(R.id.historyWord);
                wordView.setText(word);//设置显示的关键字
                // tagClick reads the keyword back from the clicked view's tag.
                wordView.setTag(word);//设置数据关键字
                historyTags.addView(tag);//添加历史标签
            }
        }
    }

    /**
     * 请求输入框联想
     */
    private void requestSuggestions(String keyword) {
        // Suggestions are requested for the filtered keyword, and the reply is routed to the
        // successWord or errorWord handler.
        keyword = filterKeyword(keyword);
        suggestPending = true;
        SearchService.getInstance(this).searchWords(this, keyword, "successWord", "errorWord");
    }

    /**
     * 登录状态更新,刷新
     */
    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        // Shows the pull-refresh indicator and reruns the current search from page 1.
        refreshLayout.setRefreshing(true);
        stopRefreshing();
    }

    @Override
    public void onNavClick() {
        setLoading(true);
        stopRefreshing();
    }

    @Override
    public void stopRefreshing() {
        // Restarts paging: page 1, pending suggestions dropped, list scrolled to the top,
        // load-more re-enabled, and doSearch called with isClear true so old results are replaced.
        pageIndex = 1;
        suggestPending = false;
        recyclerView.scrollToPosition(0);
        recyclerView.setCanLoadMore(true);
        recyclerView.setLoadingMore(true);
        doSearch(getUiHelper().searchInput.getEditableText().toString().trim(), true);
    }

    @Override
    public void onLoadMore(CustomRecycler recyclerView) {
        // Next page of the same input text, with isClear false so the results are appended.
        pageIndex++;
        this.recyclerView.setLoadingMore(true);// 开始加载更多
        doSearch(getUiHelper().searchInput.getEditableText().toString().trim(), false);
    }

    /**
     * 执行搜索请求
     */
    protected abstract void doSearch(String keyword, boolean isClear);

    /**
     * 输入框提示文字
     */
    protected abstract String getHint();

    /**
     * 页面标题
     */
    protected abstract String getTitleText();

    /**
     * 记录历史key
     */
    protected abstract String getHistoryKey();

    /**
     * 获取热门数据
     */
    protected void loadHotWords() {
    }

    /**
     * 过滤只保留中文，字母，数字
     */
    @NonNull
    protected String filterKeyword(String keyword) {
        LogUtils.debug("搜索框：" + keyword);
        char[] chars = keyword.toCharArray();
        char[] temp = new char[chars.length];
        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            //中文
            if (chars[i] >= '\u4E00' && chars[i] <= '\u9FA5') {
                temp[count] = chars[i];
                count++;
            }
            //数字、大写字母、小写字母
            else if ((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z')) {
                temp[count] = chars[i];
                count++;
            }
        }
        // Empty input, or input made only of dropped characters, yields an empty string.
        keyword = new String(temp, 0, count);
        LogUtils.debug("最终搜索词：" + keyword);
        return keyword;
    }

    /**
     * 提交搜索状态
     */
    protected void reportSearch(int total) {
        Map<String, Object> params = new HashMap<>();
        // lastKeyword is set only by a suggestion tap, so a typed search falls back to the current
        // input. Example: typing "wz" and then tapping "王者荣耀" reports searchkey "wz" and
        // contactWords "王者荣耀".
        if (TextUtils.isEmpty(lastKeyword)) {
            lastKeyword = getUiHelper().searchInput.getEditableText().toString().trim();
        }
        params.put("searchkey", lastKeyword);
        params.put("contactWords", contactWord);
        params.put("resultnum", total);
        StatsReporter.report(this, "10", params);
        // Cleared so the next report doesn't reuse this search's words; contactWord is null before
        // the first report and empty after it.
        lastKeyword = "";
        contactWord = "";
    }

    @Override
    public void onItemClick(String keyword) {
        lastKeyword = getUiHelper().searchInput.getEditableText().toString().trim();
        contactWord = keyword;
        applyKeyword(keyword);
    }

    /**
     * 应用关键字，输入框赋值
     */
    private void applyKeyword(String keyword) {
        // With watchEnabled off during setText, the watcher doesn't request suggestions; the
        // cursor is then placed at the end of the text.
        watchEnabled = false;
        // 输入框赋值
        getUiHelper().searchInput.setText(keyword);
        getUiHelper().searchInput.setSelection(keyword.length());
        watchEnabled = true;
        // 以点击搜索按钮的方式来执行
        getUiHelper().rightButton.performClick();
    }

    public void tagClick(View view) {
        applyKeyword((String) view.getTag());
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        final int viewId = view.getId();
        switch (viewId) {
            // Clearing the input also returns to the history state.
            case R.id.clear_text: {
                getUiHelper().searchInput.setText("");
                switchState(STATE_HISTORY);
                break;
            }
            case R.id.button_right: {
                // Throttled. A non-empty trimmed keyword is saved first so the refreshed history
                // shows it, then paging is reset and the search runs; empty input only shows a
                // toast.
                if (ClickThrottle.allowClick()) {
                    String keyword = getUiHelper().searchInput.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        saveHistory(keyword);
                        refreshHistory();
                        setLoading(true);//显示加载
                        stopRefreshing();//重置页码并搜索
                    } else {
                        Toast.makeText(BaseSearchActivity.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            break;
        }
    }

    /**
     * 请求联想成功
     */
    @CallbackMethod(id = "successWord")
    private void onWordSuccess(Object... params) {
        // Ignores replies that arrive after the input was cleared or a search started.
        if (!suggestPending) {
            return;
        }
        WordParse response = (WordParse) params[0];
        suggestions.clear();//清空联想数据
        // The state switches before the data is added; an empty or missing list falls back to
        // history.
        if (response.itemList != null && response.itemList.size() > 0) 
        {
            switchState(STATE_SUGGEST);
            suggestions.addAll(response.itemList);
            suggestAdapter.notifyDataSetChanged();
        } else {
            switchState(STATE_HISTORY);
        }
    }

    /**
     * 请求联想失败
     */
    @CallbackMethod(id = "errorWord")
    private void onWordError(Object... params) {
        // Same guard as onWordSuccess; a failed suggestion request just returns to history.
        if (!suggestPending) {
            return;
        }
        switchState(STATE_HISTORY);
    }

    /**
     * Hides all three areas and then shows the one for the given state, also turning loading off;
     * e.g. STATE_RESULT shows only refreshLayout.
     */
    protected void switchState(int state) {
        viewState = state;
        setLoading(false);
        historyScroll.setVisibility(View.GONE);
        suggestRecycler.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        switch (state) {
            case STATE_HISTORY:// 历史数据
                historyScroll.setVisibility(View.VISIBLE);
                break;
            case STATE_SUGGEST:// 联想
                suggestRecycler.setVisibility(View.VISIBLE);
                break;
            case STATE_RESULT:
                refreshLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from suggestions or results clears the input and returns to history; the screen is
        // left only from the history state.
        if (viewState != STATE_HISTORY) {
            getUiHelper().searchInput.setText("");
            switchState(STATE_HISTORY);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 保存历史记录
     */
    protected void saveHistory(String keyword) {
        LinkedHashSet<String> words = loadHistory();//获取历史记录
        // Remove then add moves an existing keyword to the end: [a, b, c] with b searched again
        // becomes [a, c, b]. Because it is a set, a keyword is never stored twice.
        words.remove(keyword);//从历史记录中移除该关键字
        words.add(keyword);//将关键字加到末尾
        DataCache.getInstance().put(getHistoryKey(), words);//历史记录保存
    }

    /**
     * 显示清除历史记录的弹窗
     */
    protected void showClearDialog() {
        // The dialog is built once and reused; confirming deletes the stored history and rebuilds
        // the tags.
        if (clearDialog == null) {//弹窗未创建时创建
            clearDialog = DialogUtils.createDefaultDialog(this, "确定要清除所有记录吗？", true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogUtils.CONFIRM) {
                        DataCache.getInstance().remove(getHistoryKey());//删除历史记录
                        refreshHistory();//刷新历史记录
                    }
                }
            });
        }
        clearDialog.show();
    }

    /**
     * 加载历史记录
     */
    protected LinkedHashSet<String> loadHistory() {
        // An empty set is passed to DataCache as the fallback value; the unchecked cast assumes
        // the cached value is a LinkedHashSet.
        return (LinkedHashSet<String>) DataCache.getInstance().get(getHistoryKey(), new LinkedHashSet<String>());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hotRefreshLayout: {
                if (ClickThrottle.allowClick()) {
                    loadHotWords();
                }
                break;
            }
            case R.id.clearButton: {
                showClearDialog();
                break;
            }
        }
    }

    /**
     * The default config disables suggestions; initSuggestions reads it once during setup.
     */
    protected SearchConfig createConfig() {
        return new SearchConfig("", false);
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch-down, a tap outside the focused EditText hides the keyboard, and normal
        // dispatch then continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEdit(v, ev)) {
                KeyboardUtils.hideKeyboard(this, v);
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 判断触摸点是否在输入框之外
     */
    public boolean isTouchOutsideEdit(View v, MotionEvent event) {
        // Compares the touch point with the field's bounds from getLocationInWindow, using strict
        // checks, so the edges count as outside. Example: for a 300x48 field at (20, 100), touches
        // with 20 < x < 320 and 100 < y < 148 are inside, and a touch at (50, 200) returns true. A
        // null or non-EditText focus returns false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 获取输入框当前的位置
            v.getLocationInWindow(leftTop);//输入框位置放到leftTop
            int left = leftTop[0];// 输入框左
            int top = leftTop[1];// 输入框上
            int bottom = top + v.getHeight();// 输入框下
            int right = left + v.getWidth();// 输入框右
            // 点击的是输入框区域，保留点击EditText的事件
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public String getPageName() {
        return "搜索页面";
    }


    /**
     * Per-screen options returned by createConfig; suggestEnabled decides whether initSuggestions
     * sets up suggestions.
     */
    public static class SearchConfig {

        public String defaultText;

        public boolean suggestEnabled;

        public SearchConfig(String defaultText, boolean suggestEnabled) {
            this.defaultText = defaultText;
            this.suggestEnabled = suggestEnabled;
        }
    }
}
