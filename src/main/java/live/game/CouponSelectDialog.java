/*
 * Lists coupons usable for a given amount under a fixed "不使用代金券" header row. It sends the picked
 * coupon to "GameChargeDialog" through CallbackBus and then dismisses; picking the header sends a
 * model marked isNull instead. The list starts from the coupons passed in. The refresh listener's
 * callbacks call loadCoupons, which asks PayController2 for one page and names "getSuccess" and
 * "getError" as the reply methods matched by the @CallbackMethad ids below. The loading flag lets
 * only one query run at a time, page holds the page asked for, and refreshing decides whether a
 * reply replaces the list or is appended to it.
 */
package live.game;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.CouponModel;
import cn.zalvatra.gamesdk.home.model.CouponParser;
import cn.zalvatra.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CouponSelectDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private CouponAdapter2 adapter;
    private ListView listView;
    private List<CouponModel> coupons;
    /**
     * Amount sent with every coupon query; the dialog never changes it after construction.
     */
    private int amount;
    private PullToRefreshLayout refreshLayout;
    protected int pageSize = 100;
    protected int page = 1;
    private boolean refreshing = false;
    /**
     * True from the start of a query until either reply method runs; both refresh callbacks do
     * nothing while it is set.
     */
    boolean loading = false;

    public CouponSelectDialog(List<CouponModel> couponModels, int rmb) {
        coupons = couponModels;
        amount = rmb;
    }

    public static CouponSelectDialog newInstance(int initSelectId, List<CouponModel> mCoupons, int rmb) {
        CouponSelectDialog fragment = new CouponSelectDialog(mCoupons, rmb);
        Bundle args = new Bundle();
        // initSelectId is stored in the fragment arguments under argKey.
        args.putInt(argKey, initSelectId);
        fragment.setArguments(args);
        return fragment;
    }


    private static String argKey = "data1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_dialog_select_coupon"), null);
        setupView(rootView);
        setTitleText("选择代金券");
        setupViews(inflater.getContext());
        return rootView;
    }

    private void setupViews(Context context) {
        refreshLayout = (PullToRefreshLayout) findViewByName("eyo_refresh_layout");
        listView = (ListView) findViewByName("eyo_list_view");
        // In portrait the content view's height is set to 380 dp converted to pixels, by changing
        // its existing layout params in place.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            View content = findViewByName("eyo_content");
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.height = DensityUtils.toPx(activity, 380.0F);
        }
        refreshLayout.setRefreshListener(new PayStateListener() {
            @Override
            public void onStarted() {
                if (!loading) {
                    // Pull to refresh restarts at page 1, and refreshing makes the reply clear the
                    // old list before adding the new page.
                    loading = true;
                    page = 1;
                    loadCoupons();
                    refreshing = true;
                }
            }

            @Override
            public void onFinished() {
                if (!loading) {
                    // Next-page load: refreshing is cleared so the reply appends, and page moves
                    // on by one; load-more is switched off at the end of setup.
                    loading = true;
                    refreshing = false;
                    page++;
                    loadCoupons();
                }
            }
        });
        // A null list is replaced so the adapter and the later clear and addAll calls always have
        // a list; the adapter shares this same list, so changes show after notifyDataSetChanged.
        if (coupons == null) {
            coupons = new ArrayList<>();
        }
        adapter = new CouponAdapter2(context, coupons, 3);
        listView.setAdapter(adapter);
        TextView noSelectView = new TextView(activity);
        AbsListView.LayoutParams noSelectParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        FrameLayout noSelectLayout = new FrameLayout(activity);
        noSelectView.setLayoutParams(noSelectParams);
        noSelectView.setGravity(Gravity.CENTER);
        noSelectView.setPadding(DensityUtils.toPx(activity, 10.0F), DensityUtils.toPx(activity, 10.0F),
                DensityUtils.toPx(activity, 10.0F), DensityUtils.toPx(activity, 10.0F));
        noSelectView.setText("不使用代金券");
        noSelectView.setTextSize(14);
        noSelectView.setBackground(activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity, "eyo_coupon_no_select_bg")));
        noSelectLayout.addView(noSelectView);
        // The header takes position 0, so the coupon at index i shows at position i + 1.
        listView.addHeaderView(noSelectLayout);
        listView.setOnItemClickListener(this);
        refreshLayout.setCanLoadMore(false);
    }

    private void loadCoupons() {
        // Asks for pageSize coupons of the current page for amount; the reply arrives at the
        // method whose id matches one of the last two arguments.
        PayController2.getInstance(activity).queryCoupons(getPageTag(), 0, amount, pageSize, page, "getSuccess", "getError");
    }

    @CallbackMethad(id = "getSuccess")
    private void onCouponsLoaded(CouponParser parser) {
        // Reset first so another refresh can start whatever this reply held.
        loading = false;
        hideLoadingDialog();
        refreshLayout.finishRefresh();
        if (parser.couponList != null && parser.couponList.size() > 0) {
            // A refresh reply replaces the list; a next-page reply is appended.
            if (refreshing) {
                coupons.clear();
            }
            coupons.addAll(parser.couponList);

            //显示一个入场动画
            TranslateAnimation animation = new TranslateAnimation(listView.getWidth(), 0, 0, 0);
            // Rows slide in from the right edge, x going from the list width to 0, over 300 ms,
            // each row starting 0.3 of that duration after the one before.
            animation.setDuration(300);
            LayoutAnimationController controller = new LayoutAnimationController(animation, 0.3f);
            controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
            listView.setLayoutAnimation(controller);
            adapter.notifyDataSetChanged();
        } else {
            // An empty reply with nothing listed switches the refresh layout to its view 2; with
            // coupons already listed it only shows a toast.
            if (coupons.size() == 0) {
                refreshLayout.showView(2);
            } else if (parser.couponList == null || parser.couponList.size() == 0) {
                Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
            }
        }
        LogUtils.error("getSuccess");
    }

    @CallbackMethad(id = "getError")
    private void onCloseAll(Object... objects) {
        loading = false;
        hideLoadingDialog();
        refreshLayout.finishRefresh();
        // Roll back the page that failed so the next load asks for it again; page never drops
        // below 1 here.
        if (page > 1) page--;
        if (coupons.size() == 0) {
            refreshLayout.showView(3);
            View errorView = refreshLayout.getView(3);
            // The retry click restarts at page 1, hides the error view and shows a loading dialog
            // while the query runs.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 1;
                    loadCoupons();
                    v.setVisibility(View.GONE);
                    CouponSelectDialog.this.showLoadingDialog("加载数据中...");
                }
            });
        }
        // Expects at least two arguments with the message second; fewer throws
        // ArrayIndexOutOfBoundsException.
        showToast(objects[1].toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the "no coupon" header row
        if (position == 0) {
            // A new model with isNull set tells the receiver that no coupon is used.
            CouponModel model = new CouponModel();
            model.isNull = true;
            CallbackBus.getInstance().invokeCallbackTo("onCouponSelect", "GameChargeDialog", true, model);
        } else {
            // Subtract one for the header row to index into coupons.
            CallbackBus.getInstance().invokeCallbackTo("onCouponSelect", "GameChargeDialog", true, coupons.get(position - 1));
        }
        dismiss();
    }

    @Override
    public String getPageTag() {
        return "SelectCouponListDialog";
    }

}
