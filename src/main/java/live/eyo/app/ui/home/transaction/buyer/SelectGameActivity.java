/*
 * Lets the user pick a game for a transaction, either from a full alphabetical index or by keyword
 * search. On start it loads every game, sorts them, pads each letter group to an even count, and
 * shows them in resultRecycler with section headers, an index bar and a header of past searches.
 * Typing asks for suggestions, while the search button (or IME search, or a tag or suggestion tap)
 * runs a paged search into recyclerView. switchState shows only one of the home, suggestion,
 * result or empty views at a time. Picking a game sends it to the "selectedGame" callback for
 * TransactionBuyFragment and closes the screen.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.search.model.WordParse;
import live.eyo.app.ui.home.transaction.model.GameIndexInfo;
import live.eyo.app.ui.home.transaction.model.GameIndexListParse;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.KeyboardUtils;
import live.game.LogUtils;
import live.game.DensityUtils;
import live.game.GameIndexSorter;
import live.game.SearchService;
import live.game.TransactionApi;
import live.game.DividerDecoration;
import live.game.GameIndexSectionAdapter;
import live.game.TextListAdapter;
import live.game.HistoryTagAdapter;
import live.game.GameIndexAdapter;
import live.game.ClickThrottle;

@ContentView(R.layout.activity_select_game)
public class SelectGameActivity extends RefreshLimitActivity implements TextListAdapter.OnItemClickListener, GameIndexAdapter.GameSelectListener {

    public static final int REQUEST_SELECT_GAME = 2345;
    /**
     * DataCache key for the search history, a LinkedList of at most 10 keywords with the newest
     * first.
     */
    public static final String HISTORY_KEY = "goodsHistory";
    /**
     * The four view states handled by switchState; currentState keeps the last one so back can
     * undo it.
     */
    private static final int STATE_HOME = 0x111;
    private static final int STATE_SUGGEST = 0x112;
    private static final int STATE_EMPTY = 0x113;
    private static final int STATE_RESULT = 0x114;
    @ViewInject(R.id.rv_suggest)
    private CustomRecycler suggestRecycler;
    @ViewInject(R.id.rv_result)
    private CustomRecycler resultRecycler;
    @ViewInject(R.id.flt_empty)
    private FrameLayout emptyContainer;
    @ViewInject(R.id.indexBar)
    private IndexBar indexBar;
    @ViewInject(R.id.tvSideBarHint)
    private TextView floatingTitleView;
    private List<GameIndexInfo> gameList;
    private List<String> suggestList;
    private TextListAdapter suggestAdapter;
    private HistoryTagAdapter resultAdapter;
    private GameIndexSectionAdapter headerDecoration;
    /**
     * True when the next search reply should replace gameList (new search or pull-to-refresh);
     * false when it should be appended (load more).
     */
    private boolean isRefresh = true;
    /**
     * Turned off while code sets the search text, so the watcher does not fire a suggestion
     * request for text the user did not type.
     */
    private boolean textWatchEnabled = true;
    /**
     * Also decides what onNavClick retries: 0 reloads all games, 1 reruns the current search, and
     * -1 means nothing is pending.
     */
    private int state = -1;//0=打开页面  1=点击搜索
    private int currentState = STATE_HOME;
    private GameIndexAdapter gameAdapter;
    /**
     * The padded full index; resultAdapter, headerDecoration and indexBar all read this same list,
     * so it is cleared and refilled in place.
     */
    private List<GameIndexInfo> allGames;
    private LinkedList<String> historyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallbackDispatcher.getInstance().register(this);
        showMessageWithTitle("", "", 13);
        getUiHelper().searchInput.setHint("搜索游戏");
        initViews(savedInstanceState);
        setupUi();
        // pageSize must be set before any search runs, because searchGames sends it and
        // onSearchSuccess compares against it.
        pageSize = 20;
        // Must run before loadAllGames, since the reply writes into the lists and adapters made
        // here.
        initViews();
        setLoading(true);
        loadAllGames();
        getUiHelper().searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME search goes through the right button's click, so throttling, the empty check
                // and history saving happen the same as for a tap.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(SelectGameActivity.this, getUiHelper().searchInput);
                    getUiHelper().rightButton.performClick();
                    return true;
                }
                return false;
            }
        });
        getUiHelper().searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatchEnabled) {
                    String word = s.toString().trim();
                    // Clearing the box returns to the home view; any other change sends one
                    // suggestion request.
                    if (TextUtils.isEmpty(word)) {
                        switchState(STATE_HOME);
                    } else {
                        requestSuggestions(word);
                    }
                }
            }
        });
    }

    /**
     * 初始化页面、列表等
     */
    private void initViews() {
        gameList = new ArrayList<>();
        suggestList = new ArrayList<>();
        allGames = new ArrayList<>();
        refreshLayout.setEnabled(true);
        // The search results go to recyclerView through gameAdapter, which is separate from the
        // full index in resultRecycler.
        gameAdapter = new GameIndexAdapter(this, recyclerView, gameList);
        recyclerView.setAdapter(gameAdapter);
        gameAdapter.setListener(this);
        suggestRecycler.addItemDecoration(new DividerDecoration(this, 0, 1, DensityUtils.dpToPx(this, 15.0F), getResources().getColor(R.color.line_color)));
        suggestRecycler.setLayoutManager(new LinearLayoutManager(this));
        suggestAdapter = new TextListAdapter(this, suggestList);
        suggestRecycler.setAdapter(suggestAdapter);
        suggestAdapter.setOnItemClickListener(this);
        resultAdapter = new HistoryTagAdapter(this, resultRecycler, allGames);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultRecycler.setLayoutManager(layoutManager);
        // Header count 1 here and on the index bar allows for the history header row at position 0
        // of resultRecycler.
        resultRecycler.addItemDecoration(headerDecoration = new GameIndexSectionAdapter(this, allGames).setHeaderCount(1));
        resultRecycler.setAdapter(resultAdapter);
        resultAdapter.setListener(this);
        // The index bar shares resultRecycler's layout manager, so tapping a letter scrolls that
        // list, and the floating hint shows the letter pressed.
        indexBar.setmPressedShowTextView(floatingTitleView).setNeedRealIndex(false).setHeaderViewCount(1).setmLayoutManager(layoutManager);
        loadHistory();
    }

    /**
     * 联想搜索
     */
    private void requestSuggestions(String word) {
        // The keyword is filtered first, so input made only of symbols or spaces sends an empty
        // keyword.
        String keyword = sanitizeKeyword(word);
        SearchService.getInstance(this).searchWords(this, keyword, "successWord", "errorWord");
    }

    /**
     * 搜索结果
     */
    private void searchGames(String word) {
        String keyword = sanitizeKeyword(word);
        // pageIndex comes from the base class; stopRefreshing sets it to 1 and onLoadMore raises
        // it.
        SearchService.getInstance(this).searchGameIndex(this, keyword, pageSize, pageIndex, "successSearch", "errorSearch");
    }

    /**
     * 获取全部游戏索引
     */
    private void loadAllGames() {
        TransactionApi.getInstance(this).fetchGameIndex(this, "successAllGames", "errorAllGames");
    }

    @NonNull
    private String sanitizeKeyword(String word) {
        LogUtils.debug("搜索框：" + word);
        char[] oc = word.toCharArray();
        char[] ch = new char[oc.length];
        int count = 0;
        for (int i = 0; i < oc.length; i++) {
            // Keeps CJK ideographs from U+4E00 to U+9FA5, ASCII digits and ASCII letters, and
            // drops everything else. For example, "abc-12 !" becomes "abc12". count is the write
            // position, so the result is never longer than the input.
            if ((oc[i] >= 0x4E00 && oc[i] <= 0X9FA5) || (oc[i] >= '0' && oc[i] <= '9') || (oc[i] >= 'A' && oc[i] <= 'Z') || (oc[i] >= 'a' && oc[i] <= 'z')) {
                ch[count] = oc[i];
                count++;
            }
        }
        String key = new String(ch, 0, count);
        LogUtils.debug("最终搜索词：" + key);
        return key;
    }

    /**
     * Groups items by index tag in the order each tag first appears, and adds one blank item with
     * the same tag to any group with an odd count. For example, tags A,A,A,B give A,A,A,(blank
     * A),B,(blank B).
     */
    private List<GameIndexInfo> buildIndexList(List<GameIndexInfo> list) {//处理成1/2形式的数据
        List<GameIndexInfo> newList = new ArrayList<>();
        StringBuffer stringBuffer = new StringBuffer();
        for (GameIndexInfo item : list) {
            String tag = item.getBaseIndexTag();
            // The buffer holds every tag already grouped, so each later item with one of those
            // tags is skipped.
            if (stringBuffer.toString().contains(tag)) continue;
            List<GameIndexInfo> tagList = new ArrayList<>();
            for (GameIndexInfo one : list) {
                if (one.getBaseIndexTag().equals(tag)) {
                    tagList.add(one);
                }
            }
            stringBuffer.append(tag);
            if (tagList.size() % 2 != 0) {
                GameIndexInfo last = tagList.get(tagList.size() - 1);
                GameIndexInfo lastNew = new GameIndexInfo();
                lastNew.setBaseIndexTag(last.getBaseIndexTag());
                tagList.add(lastNew);
            }
            newList.addAll(tagList);
        }
        return newList;
    }

    @CallbackMethod(id = "successAllGames")
    private void onAllGamesSuccess(GameIndexListParse parse) {
        setLoading(false);
        List<GameIndexInfo> list = parse.itemList;
        if (list != null && list.size() > 0) {
            switchState(STATE_HOME);
            allGames.clear();
            // Sorting comes first because buildIndexList keeps first-appearance order, and that
            // order becomes the order of the sections and the index bar.
            new GameIndexSorter().sort(list);
            allGames.addAll(buildIndexList(list));//处理成1/2形式的数据
            resultAdapter.notifyDataSetChanged();
            // The index bar and section decoration are given the refilled list so their letters
            // match the rows.
            indexBar.setmSourceDatas(allGames).invalidate();
            headerDecoration.setData(allGames);
        } else if (gameList.size() == 0) switchState(STATE_EMPTY);
        resultRecycler.setLoadingMore(false);
        // The full index arrives in one reply, so paging is turned off for this list.
        resultRecycler.setCanLoadMore(false);
    }

    @CallbackMethod(id = "errorAllGames")
    private void onAllGamesError(Object... params) {
        setLoading(false);
        showProgress(params[1].toString());
        // Marks the full index for reloading when the user retries.
        state = 0;
    }

    @CallbackMethod(id = "successWord")
    private void onWordSuccess(Object... params) {
        WordParse parse = (WordParse) params[0];
        // Cleared first so an empty reply leaves no old suggestions behind.
        suggestList.clear();
        if (parse.itemList != null && parse.itemList.size() > 0) {
            suggestList.addAll(parse.itemList);
            suggestAdapter.notifyDataSetChanged();
            switchState(STATE_SUGGEST);
        } else {
            switchState(STATE_HOME);
        }
    }

    @CallbackMethod(id = "errorWord")
    private void onWordError(Object... params) {
        switchState(STATE_HOME);
    }

    @CallbackMethod(id = "successSearch")
    private void onSearchSuccess(GameIndexListParse parse) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // Only a new search or refresh drops the old rows; load more keeps them and appends.
        if (isRefresh)
            gameList.clear();
        List<GameIndexInfo> list = parse.itemList;
        if (list != null && list.size() > 0) {
            switchState(STATE_RESULT);
            gameList.addAll(list);
            gameAdapter.notifyDataSetChanged();
        } else if (gameList.size() == 0) switchState(STATE_EMPTY);
        recyclerView.setLoadingMore(false);
        // Paging goes on while a page comes back full: with pageSize 20, a page of 20 allows
        // another load, and a page of 7 stops it.
        recyclerView.setCanLoadMore(list == null || list.size() >= pageSize);
    }

    @CallbackMethod(id = "errorSearch")
    private void onSearchError(Object... params) {
        setLoading(false);
        // The footer is reset after 1000 ms instead of at once.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000L);
        // Undoes the increment from onLoadMore, so the next attempt asks for the same page again.
        if (pageIndex > 1) pageIndex--;
        // Only a failed first page shows the error page and marks the search for retry; a failed
        // load more keeps the rows already shown.
        if (isRefresh) {
            state = 1;
            showProgress(params[1].toString());
        }
    }

    public void tagClick(View v) {
        String text = (String) v.getTag();
        // The text is set with the watcher off, so no suggestion request goes out, and the search
        // then runs through the right button.
        textWatchEnabled = false;
        getUiHelper().searchInput.setText(text);
        getUiHelper().searchInput.setSelection(text.length());
        textWatchEnabled = true;
        getUiHelper().rightButton.performClick();
    }

    @Override
    public void onItemClick(String data) {
        textWatchEnabled = false;
        getUiHelper().searchInput.setText(data);
        getUiHelper().searchInput.setSelection(data.length());
        textWatchEnabled = true;
        getUiHelper().rightButton.performClick();
    }

    @Override
    public void onNavClick() {
        setLoading(true);
        // Retries whichever request failed last and then clears the mark, so a second tap does
        // nothing until something fails again.
        if (state == 0) loadAllGames();
        else if (state == 1) searchGames(getUiHelper().searchInput.getEditableText().toString().trim());
        state = -1;
    }

    @Override
    public void stopRefreshing() {
        pageIndex = 1;
        isRefresh = true;
        recyclerView.scrollToPosition(0);
        searchGames(getUiHelper().searchInput.getEditableText().toString().trim());
    }

    @Override
    public void onLoadMore(CustomRecycler recyclerView) {
        // The page is raised before the request; onSearchError lowers it again if the request
        // fails.
        pageIndex++;
        isRefresh = false;
        searchGames(getUiHelper().searchInput.getEditableText().toString().trim());
    }

    @Override
    public void onGameSelected(GameInfo gameInfo) {
        // The chosen game is sent to the callback for TransactionBuyFragment, and this screen
        // closes at once.
        CallbackDispatcher.getInstance().invokeCallbacks("selectedGame", "TransactionBuyFragment", true, gameInfo);
        finish();
    }

    /**
     * All three containers are hidden first, and then the branch shows at most one; STATE_EMPTY
     * shows a not-found dialog and no container.
     */
    private void switchState(int state) {
        currentState = state;
        setLoadingState(false);
        refreshLayout.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        suggestRecycler.setVisibility(View.GONE);
        switch (state) {
            case STATE_HOME:
                // When the full index has failed before (state 0), going home also tries to load
                // it again.
                if (this.state == 0) {
                    this.state = -1;
                    setLoading(true);
                    loadAllGames();
                }
                emptyContainer.setVisibility(View.VISIBLE);
                break;
            case STATE_SUGGEST:
                suggestRecycler.setVisibility(View.VISIBLE);
                break;
            case STATE_RESULT:
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_EMPTY:
                showDialogWithText(R.drawable.ic_not_found, "没有找到相关游戏，建议您更换关键字", false);
                break;
        }
    }

    @Override
    public void onViewClickListener(View viewId) {
        super.onViewClickListener(viewId);
        switch (viewId.getId()) {
            case R.id.clear_text:
                getUiHelper().searchInput.setText("");
                switchState(STATE_HOME);
                break;
            case R.id.button_right:
                // A non-empty keyword shows the spinner, starts a search from page 1 and saves the
                // keyword to history; an empty one only shows a toast.
                if (ClickThrottle.allowClick()) {
                    String keyword = getUiHelper().searchInput.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        setLoading(true);//先显示转圈，没有处理成功再显示没有找到
                        stopRefreshing();
                        saveHistory(keyword);
                    } else Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves suggestions or results for the home view; only a back press from home
        // closes the screen.
        if (currentState != STATE_HOME) {
            getUiHelper().searchInput.setText("");
            switchState(STATE_HOME);
        } else {
            super.onBackPressed();
        }
    }

    private void saveHistory(String history) {
        // History is read fresh from DataCache before each change and written back after it.
        historyList = (LinkedList<String>) DataCache.getInstance().get(HISTORY_KEY);
        addToHistory(history);
        DataCache.getInstance().put(HISTORY_KEY, historyList);
        loadHistory();
    }

    private void loadHistory() {
        historyList = (LinkedList<String>) DataCache.getInstance().get(HISTORY_KEY);
        resultAdapter.setHistoryTags(historyList);
    }

    private void addToHistory(String data) {
        if (historyList == null) historyList = new LinkedList<>();
        // A repeated keyword moves to the front instead of appearing twice. When an 11th entry
        // comes in, the oldest one is dropped.
        historyList.remove(data);//删除相同的
        historyList.addFirst(data);
        if (historyList.size() > 10) historyList.removeLast();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down, the keyboard is hidden if an EditText has focus and the touch lands
        // outside it; all other events skip that check.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isTouchOutsideEditText(v, ev)) {
                KeyboardUtils.hideKeyboard(this, v);
            }

            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 焦点在输入框上且触摸点在输入框之外时返回true
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        // The box comes from the view's position in the window and its size. The comparisons are
        // strict, so a touch exactly on an edge counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so callbacks stop reaching this screen once it is
        // destroyed.
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "选择游戏页面";
    }


}
