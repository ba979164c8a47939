/*
 * Shows a seller one of their own goods listings and lets them delete or edit it. onCreate reads
 * the goods id from the Intent and asks TransactionApi for the detail. The reply comes back
 * through CallbackDispatcher to the method whose @CallbackMethod id matches the string passed with
 * the request, so the activity registers in onCreate and unregisters in onDestroy. bindGoodsInfo
 * then fills every view from the loaded GoodsInfo, choosing labels and visibility from its status
 * code. The delete and edit buttons, the picture taps and the nav click all act on that stored
 * goodsInfo.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.game.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.ImageRequest;
import live.game.TransactionApi;
import live.game.DialogUtils;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import live.game.DateUtils;
import androidx.core.app.ActivityOptionsCompat;
import live.game.ActivityLauncher;
import live.game.TransitionNameUtils;

@ContentView(R.layout.activity_goods_detail_seller)
public class GoodsDetailSellerActivity extends BaseActivity {

    @ViewInject(R.id.iv_game_icon)
    private ImageView gameIconView;
    @ViewInject(R.id.tv_game_name)
    private TextView gameNameView;
    @ViewInject(R.id.tv_son_info)
    private TextView sonInfoView;
    @ViewInject(R.id.tv_son_days)
    private TextView sonDaysView;
    @ViewInject(R.id.tv_goods_title)
    private TextView goodsTitleView;
    @ViewInject(R.id.tv_goods_desc)
    private TextView goodsDescView;
    @ViewInject(R.id.ll_pic_container)
    private LinearLayout picContainer;
    @ViewInject(R.id.tv_status)
    private TextView statusView;
    @ViewInject(R.id.tv_time_label)
    private TextView timeLabelView;
    @ViewInject(R.id.tv_time_value)
    private TextView timeValueView;

    // 审核失败或已卖出的结果
    @ViewInject(R.id.ll_result_container)
    private LinearLayout resultContainer;
    @ViewInject(R.id.tv_result_time)
    private TextView resultTimeView;
    @ViewInject(R.id.tv_result_status)
    private TextView resultStatusView;

    // 反馈
    @ViewInject(R.id.ll_feedback_container)
    private LinearLayout feedbackContainer;
    @ViewInject(R.id.tv_feedback)
    private TextView feedbackView;

    @ViewInject(R.id.tv_price)
    private TextView priceView;
    @ViewInject(R.id.tv_service_charge)
    private TextView serviceChargeView;
    @ViewInject(R.id.tv_income)
    private TextView incomeView;
    @ViewInject(R.id.ll_password_container)
    private LinearLayout passwordContainer;
    @ViewInject(R.id.tv_password)
    private TextView passwordView;
    @ViewInject(R.id.ll_buyer_container)
    private LinearLayout buyerContainer;
    @ViewInject(R.id.tv_buyer)
    private TextView buyerView;
    @ViewInject(R.id.rl_action_bar)
    private RelativeLayout actionBar;
    @ViewInject(R.id.tv_delete)
    private TextView deleteButton;
    @ViewInject(R.id.tv_edit)
    private TextView editButton;

    /**
     * Id read from the Intent; every detail and reload request uses it.
     */
    private String goodsId;
    private ImageRequest<Drawable> gameIconRequest;
    private ImageRequest<Drawable> picRequest;
    /**
     * Built on the first delete tap and reused for later taps.
     */
    private Dialog deleteDialog;
    /**
     * Kept index-aligned with goodsInfo.picPaths, so a picture's load callback can find its
     * ImageView by position.
     */
    private List<ImageView> picViews = new ArrayList<>();
    /**
     * Null until onDetailLoaded runs; the buttons and picture taps read it.
     */
    private GoodsInfo goodsInfo;
    private int picMargin;
    /**
     * Width and starting height of each picture view: screen width minus 15dp of padding on each
     * side. On a 1080-pixel screen where 15dp is 45 pixels, picSize is 1080 - 90 = 990.
     */
    private int picSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must come before any request, because the detail and delete results arrive
        // only at registered objects, through their @CallbackMethod ids.
        CallbackDispatcher.getInstance().register(this);

        showMessage("商品详情", 1);
        setupUi();

        goodsId = getIntent().getStringExtra("goodsId");
        // With no id the page shows an error toast and returns early, so the image requests and
        // sizes are never set up and no detail is requested.
        if (TextUtils.isEmpty(goodsId)) {
            showToast("参数错误");
            return;
        }

        gameIconRequest = ImageLoader.loadRounded(this);
        picRequest = ImageLoader.loadPlain(this);
        picMargin = DensityUtils.dp2px(this, 10.0F);
        int screenWidth = DensityUtils.getScreenWidth(this);
        int padding = DensityUtils.dp2px(this, 15.0F);
        picSize = screenWidth - padding * 2;

        setLoading(true);
        loadDetail();
    }

    /**
     * The two strings name the callbacks: "successDetail" runs onDetailLoaded and "errorDetail"
     * runs onDetailError.
     */
    private void loadDetail() {
        TransactionApi.getInstance(this).fetchSellerGoodsDetail(this, goodsId, "successDetail", "errorDetail");
    }

    @CallbackMethod(id = "successDetail")
    private void onDetailLoaded(GoodsInfo goodsInfo) {
        setLoading(false);
        this.goodsInfo = goodsInfo;
        bindGoodsInfo();
    }

    @CallbackMethod(id = "errorDetail")
    private void onDetailError(Object... params) {
        setLoading(false);
        setLoadingState(true);
        showToast(params[1].toString());
    }

    /**
     * Can run more than once when onNavClick reloads, so the picture container and picViews are
     * emptied before they are rebuilt.
     */
    private void bindGoodsInfo() {
        gameIconRequest.load(goodsInfo.gameIcon).into(gameIconView);
        gameNameView.setText(goodsInfo.gameName);
        sonInfoView.setText("小号：" + goodsInfo.sonNickname + " | 区服：" + goodsInfo.txService);
        sonDaysView.setText("此小号已创建" + goodsInfo.sonExistDays + "天，累计充值" + NumberFormatter.formatMoney(goodsInfo.totalRechargeMoney) + "元");
        goodsTitleView.setText(goodsInfo.goodsTitle);
        goodsDescView.setText(goodsInfo.goodsDesc);
        goodsDescView.setVisibility(TextUtils.isEmpty(goodsInfo.goodsDesc) ? View.GONE : View.VISIBLE);
        // Only null hides the container; an empty list leaves it visible with no pictures in it.
        if (goodsInfo.picPaths != null) {
            picContainer.setVisibility(View.VISIBLE);
            picContainer.removeAllViews();
            picViews.clear();
            // All placeholders go into the container and picViews before any load starts, so each
            // load callback can look up its index even if an image arrives at once.
            for (int i = 0; i < goodsInfo.picPaths.size(); i++) {
                ImageView imageView = createPicView();
                picContainer.addView(imageView);
                picViews.add(imageView);
            }
            for (int i = 0; i < goodsInfo.picPaths.size(); i++) {
                loadPic(goodsInfo.picPaths.get(i), i);
            }
        } else {
            picContainer.setVisibility(View.GONE);
        }
        // Status 0 is pending review, 1 under review, 2 review failed, 3 listed, 5 in trade and 6
        // sold; 4 and any other value show as delisted.
        statusView.setText(goodsInfo.status == 0 ? "待审核" : goodsInfo.status == 1 ? "审核中" : goodsInfo.status == 2 ? "审核失败" : goodsInfo.status == 3 ? "已上架" : goodsInfo.status == 5 ? "交易中" : goodsInfo.status == 6 ? "已卖出" : "下架");
        // Status 3 and above shows the listing time (onSaleTime); lower states show createTime.
        // For example, status 2 shows the creation time.
        timeLabelView.setText(goodsInfo.status >= 3 ? "上架时间" : "创建时间");
        timeValueView.setText(DateUtils.formatDateMinutes(goodsInfo.status >= 3 ? goodsInfo.onSaleTime : goodsInfo.createTime));
        priceView.setText("¥" + NumberFormatter.formatMoneyWhole(goodsInfo.goodsPrice));
        serviceChargeView.setText("¥" + NumberFormatter.formatMoney(goodsInfo.serviceCharge));
        incomeView.setText("¥" + NumberFormatter.formatMoney(goodsInfo.income));
        passwordView.setText(goodsInfo.password);
        passwordContainer.setVisibility(TextUtils.isEmpty(goodsInfo.password) ? View.GONE : View.VISIBLE);
        // The buyer row's visibility depends on buyerId, while its text uses the nickname and
        // buyerOutId.
        buyerView.setText(goodsInfo.buyerNickname + " (ID：" + goodsInfo.buyerOutId + ")");
        buyerContainer.setVisibility(TextUtils.isEmpty(goodsInfo.buyerId) ? View.GONE : View.VISIBLE);

        // The result block appears only for review failed (2) or sold (6). It shows updateTime for
        // 2 and payTime for 6; other states format 0 but stay hidden.
        resultStatusView.setText(
                goodsInfo.status == 2 ? "审核失败" :
                        goodsInfo.status == 6 ? "已卖出" : "");
        resultTimeView.setText(
                DateUtils.formatDateMinutes(goodsInfo.status == 2 ? goodsInfo.updateTime :
                        goodsInfo.status == 6 ? goodsInfo.payTime : 0));
        resultContainer.setVisibility(
                goodsInfo.status == 2 || goodsInfo.status == 6 ? View.VISIBLE : View.GONE
        );

        feedbackView.setText(goodsInfo.feedback);
        // Feedback is shown only when review failed.
        feedbackContainer.setVisibility(goodsInfo.status == 2 ? View.VISIBLE : View.GONE);

        // No actions while under review, in trade or sold (1, 5, 6). Delete is offered for 0, 2, 3
        // and 4, and edit only for 0, 2 and 4, so a listed item (3) can be deleted but not edited.
        // Any other status shows an empty action bar.
        actionBar.setVisibility(
                goodsInfo.status == 1 || goodsInfo.status == 5 || goodsInfo.status == 6 ?
                        View.GONE : View.VISIBLE);
        deleteButton.setVisibility(
                goodsInfo.status == 0 || goodsInfo.status == 2 || goodsInfo.status == 3 || goodsInfo.status == 4 ?
                        View.VISIBLE : View.GONE);
        editButton.setVisibility(
                goodsInfo.status == 0 || goodsInfo.status == 2 || goodsInfo.status == 4 ?
                        View.VISIBLE : View.GONE);
    }

    /**
     * Each picture starts as a picSize by picSize placeholder with a top margin; loadPic later
     * replaces its height.
     */
    private ImageView createPicView() {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picSize, picSize);
        params.topMargin = picMargin;
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.color.placeholder_bg);
        return imageView;
    }

    /**
     * Sets the view's height so the image fills picSize in width and keeps its aspect ratio. For a
     * 500 by 250 image with picSize 990, scale is 1.98 and the height becomes 495. The tap
     * listener is attached only after loading, so tapping a placeholder does nothing.
     */
    private void loadPic(String path, final int index) {
        picRequest.load(path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                ImageView imageView = picViews.get(index);
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                float scale = (float) picSize * 1.0f / width;
                int scaledHeight = (int) (scale * height);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                params.height = scaledHeight;
                imageView.setImageDrawable(drawable);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScreenShot(index, imageView);
                    }
                });
            }
        });
    }

    /**
     * Passes the whole path list and the tapped position through DataCache under fixed keys rather
     * than the Intent. It then starts ScreenShotsActivity with a shared-element transition from
     * the tapped view. The guard returns when there are no paths or the index is out of range.
     */
    private void openScreenShot(int position, ImageView view) {
        if (goodsInfo.picPaths == null || goodsInfo.picPaths.size() <= 0 ||
                position >= goodsInfo.picPaths.size()) {
            return;
        }
        DataCache.getInstance().put("screenShotData", goodsInfo.picPaths);
        DataCache.getInstance().put("screenShotPosition", position);
        ActivityLauncher.startActivity(this, new Intent(this, ScreenShotsActivity.class), ActivityOptionsCompat.makeSceneTransitionAnimation(this, TransitionNameUtils.create(view, "screenshot")).toBundle());
    }

    @ViewClick(values = {R.id.tv_delete, R.id.tv_edit})
    private void onActionClick(View view) {
        switch (view.getId()) {
            case R.id.tv_delete:
                if (deleteDialog == null) {
                    deleteDialog = DialogUtils.createDefaultDialog(this, "您确定要删除此商品吗？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                deleteGoods();
                            }
                        }
                    });
                }
                deleteDialog.show();
                break;

            case R.id.tv_edit:
                Intent intent = new Intent(this, GoodsInformationActivity.class);
                intent.putExtra("action", "1");
                intent.putExtra("goodsId", goodsInfo.goodsId);
                intent.putExtra("modify", true);
                startActivity(intent);
                onBackPressed();
                break;
        }
    }

    /**
     * The progress dialog opened here is dismissed by both onDeleteSuccess and onDeleteError.
     */
    private void deleteGoods() {
        showProgressDialog("正在删除");
        TransactionApi.getInstance(this).deleteGoods(this, goodsInfo.goodsId, "successDelete", "errorDelete");
    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess(Object... params) {
        dismissProgressDialog();
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        onBackPressed();
        CallbackDispatcher.getInstance().notifyTarget("upDeleteDataCallBack", true, this);
    }

    @CallbackMethod(id = "upDeleteDataCallBack")
    private void onUpDeleteData(Object target) {
        if (this == target) {
            return;
        }
        onBackPressed();
    }

    @CallbackMethod(id = "errorDelete")
    private void onDeleteError(Object... params) {
        dismissProgressDialog();
        Toast.makeText(this, params[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        super.onNavClick();
        setLoading(true);
        loadDetail();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
    @Override
    public String getPageName() {
        return "卖家商品详情页面";
    }
}
