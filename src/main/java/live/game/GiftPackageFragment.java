/*
 * Shows the current sub-account's gift list in a pull-to-refresh ListView and lets the user claim
 * gifts and copy their codes. Requests go through GiftManager with callback ids such as
 * "getSuccess" or "receiveSuccess". Replies arrive in the private method whose @CallbackMethad id
 * matches, so a renamed id breaks that link. The adapter is built over the gifts field, and that
 * same list is edited in place and then shown with notifyDataSetChanged or a single-row rebind.
 * The loading and refreshing flags carry state from a fetch request to its callback.
 */
package live.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import live.eyo.app.ui.home.game.model.GiftCode;
import cn.zalvatra.gamesdk.home.model.GiftModel;
import cn.zalvatra.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的礼包列表
 */
public class GiftPackageFragment extends BaseDialog implements AdapterView.OnItemClickListener, GiftAdapter2.OnGiftClickListener {

    /**
     * Set while a fetch is outstanding; a pull that starts while it is set is ignored.
     */
    boolean loading = false;
    private int frameLayoutId;

    private ImageView iconView;
    private TextView nameView;
    private TextView discountView;
    private ListView listView;
    PullToRefreshLayout pullToRefreshLayout;
    private GiftAdapter2 adapter;
    private List<GiftModel> gifts;

    /**
     * True only between the start of a pull and the layout's finish; it tells the success callback
     * to replace the list rather than append to it.
     */
    private boolean refreshing = false;
    private boolean autoLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_fragment_gift_list"), container, false);
        setupView(rootView);
        frameLayoutId = ResourceUtils.getIdResId(getActivity(), "eyo_warfare_framelayout");
        //加载数据
        initViews(inflater.getContext());
        return rootView;
    }

    /**
     * The span covers exactly the appended text: with "ab" already in the builder and "cd"
     * appended, the span runs from 2 to 4.
     */
    public static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, CharSequence text, Object what, int flags) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(what, start, builder.length(), flags);
        return builder;
    }

    private void initViews(Context context) {
        iconView = (ImageView) findViewByName("eyo_iv_icon");
        nameView = (TextView) findViewByName("eyo_tv_name");
        discountView = (TextView) findViewByName("eyo_tv_discount");
        listView = (ListView) findViewByName("eyo_listview");

        initDefaults();

        pullToRefreshLayout = (PullToRefreshLayout) findViewByName("eyo_pr_layout");
        pullToRefreshLayout.setCanLoadMore(false);
        pullToRefreshLayout.setRefreshListener(new PayStateListener() {
            @Override
            public void onStarted() {
                if (loading) return;
                loading = true;
                // Marks this fetch as a refresh, so onCloseAll clears the old items before it adds
                // the new ones.
                refreshing = true;
                loadGifts();
            }

            @Override
            public void onFinished() {
                refreshing = false;
            }
        });
        gifts = new ArrayList<>();
        // The adapter keeps this list, so later edits to gifts appear after notifyDataSetChanged
        // without a new adapter.
        adapter = new GiftAdapter2(context, gifts);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        // The first load shows the progress indicator, and each fetch callback hides it.
        showProgress();
        listView.setOnItemClickListener(this);
        loadGifts();

    }

    private void loadGifts() {
        // With no current sub-account nothing is fetched and no callback follows, so the loading
        // flag, the progress indicator and the refresh are reset here.
        if (getUserInfo().getCurrentSubAccount() != null) {
            loading = true;
            GiftManager.getInstance(activity).fetchGifts(getPageTag(), getUserInfo().getCurrentSubAccount().id,
                    "getSuccess", "getError");
        } else {
            loading = false;
            hideProgress();
            pullToRefreshLayout.finishRefresh();
        }
    }

    @CallbackMethad(id = "getSuccess")
    private void onCloseAll(Object... objs) {
        loading = false;
        hideProgress();
        pullToRefreshLayout.finishRefresh();
        // objs[0] carries the fetched page and may be null or empty, which the branches below
        // handle.
        List<GiftModel> loadedGifts = (List<GiftModel>) objs[0];
        if (loadedGifts != null && loadedGifts.size() > 0) {
            if (refreshing) {
                gifts.clear();
            }
            gifts.addAll(loadedGifts);
            // Rows slide in from the right edge: each starts at the list's width and moves to 0
            // over 150 ms, and each row is delayed by 0.3 of that duration, about 45 ms.
            TranslateAnimation animation = new TranslateAnimation(listView.getWidth(), 0, 0, 0);
            animation.setDuration(150);

            LayoutAnimationController controller = new LayoutAnimationController(animation, 0.3f);

            controller.setOrder(LayoutAnimationController.ORDER_NORMAL);

            listView.setLayoutAnimation(controller);

            adapter.notifyDataSetChanged();
        } else if (gifts.size() == 0) {
            pullToRefreshLayout.showView(2);
        } else {
            if (loadedGifts == null || loadedGifts.size() == 0) {
                Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
            }
        }

        LogUtils.error("getSuccess");
    }

    @CallbackMethad(id = "getError")
    private void onGiftsLoadError(Object... objs) {
        loading = false;
        hideProgress();
        pullToRefreshLayout.finishRefresh();
        if (gifts.size() == 0) {
            pullToRefreshLayout.showView(3);
            // Tapping state view 3 hides it, fetches again and shows the progress indicator.
            pullToRefreshLayout.getView(3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    loadGifts();
                    showProgress();
                }
            });
        }
        // objs[1] is read as the error message, so the error callback must pass at least two
        // values.
        showToast(objs[1].toString());
    }

    @CallbackMethad(id = "receiveGift")
    private void onReceiveGift(Object... objs) {
        int i = 0;
        GiftModel gift = (GiftModel) objs[0];
        // Every gift with the same giftId is updated, and i tracks its position so that
        // refreshItem can rebind that row.
        for (GiftModel g : gifts) {
            if (g.giftId.equals(gift.giftId)) {
                g.isReceive = true;
                g.giftCode = gift.giftCode;
                g.giftRemain = gift.giftRemain;
                refreshItem(i);
            }
            i++;
        }
    }

    @CallbackMethad(id = "receiveSuccess")
    private void onGiftReceived(GiftCode giftCode, int index) {
        hideLoadingDialog();
        // index is the position that onGiftClick passed to receiveGift. The item is found by
        // position, so it points at the right gift only while the list order stays unchanged.
        gifts.get(index).isReceive = true;
        gifts.get(index).giftCode = giftCode.giftCode;
        // The remaining count drops by one here rather than being fetched again.
        gifts.get(index).giftRemain--;
        refreshItem(index);
        showToast("领取礼包成功");
        copyGiftCode(activity, gifts.get(index));
    }

    @CallbackMethad(id = "receiveError")
    private void onReceiveError(Object... objs) {
        hideLoadingDialog();
        hideProgress();
        showToast(objs[1].toString());
    }

    private void refreshItem(int index) {
        int firstIndex = listView.getFirstVisiblePosition();
        // Converts an adapter position to a child of the visible rows: position 7 with first
        // visible 5 gives child 2. Rows scrolled above the screen give a negative value and are
        // skipped; they are bound again when they scroll back into view.
        int childIndex = index - firstIndex;
        if (childIndex >= 0) {
            View view = listView.getChildAt(childIndex);
            adapter.bindView(view, index);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked gift is handed to the detail dialog through the shared cache under "GIFT",
        // which also writes it to the database.
        PublicCacheManager.getInstanceIfCreated().put("GIFT", parent.getAdapter().getItem(position));
        new GiftDetailDialog().show(getFragmentManager(), "GiftDetailFragment");
    }

    @Override
    public void onGiftClick(GiftModel gift, int position) {
        // A claimed gift already has a code, so it is only copied. An unclaimed one starts a claim
        // whose reply goes to receiveSuccess or receiveError with this position.
        if (gift.isReceive) {
            copyGiftCode(activity, gift);
        } else {
            // 领取礼包
            GiftManager.getInstance(activity).receiveGift(getPageTag(), gift.giftId,
                    getUserInfo().getCurrentSubAccount().id, position, "receiveSuccess", "receiveError");
            showLoadingDialog("领取中...");
        }
    }

    public static void copyGiftCode(Context context, GiftModel giftModel) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("礼包", giftModel.giftCode);
        manager.setPrimaryClip(data);
        Toast.makeText(context, "复制礼包成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }


    /**
     * initViews also runs this directly; its body is empty.
     */
    @CallbackMethad(id = "setBalanceViewData")
    private void initDefaults() {
    }

    @Override
    public String getPageTag() {
        return "GiftPackageFragment";
    }


}
