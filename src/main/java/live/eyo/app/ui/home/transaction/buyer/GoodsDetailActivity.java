/*
 * Shows one goods listing from the trading section. It takes a GoodsInfo left in DataCache under
 * goodsInfoKey, asks TransactionApi for the full detail, and fills the page in bindViews once the
 * result comes back. Each network result is delivered to the @CallbackMethod method whose id was
 * passed with the request, so the activity registers with CallbackDispatcher in onCreate before
 * making any request. The goodsInfo field is shared state: each detail load replaces it, and the
 * click handlers, the share menu and the collect, like and order callbacks read or patch it. Taps
 * lead to login prompts, collect and like requests, a purchase popup, the seller, buyer and game
 * pages, a screenshot viewer, and further detail pages opened by putting the chosen goods back
 * into DataCache.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.CircleImageView;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.h5.WebViewDialog;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.StatsReporter;
import live.game.ReportManager;
import live.game.AppConstants;
import live.game.ImageRequest;
import live.game.TransactionApi;
import live.game.DialogUtils;
import live.game.MenuDialog;
import live.game.ClickThrottle;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import live.game.ShareChannel;
import live.game.ShareHelper;
import live.game.DateUtils;
import androidx.core.app.ActivityOptionsCompat;
import live.game.ActivityLauncher;
import live.game.TransitionNameUtils;

/**
 * 商品详情
 */
@ContentView(R.layout.activity_goods_detail)
public class GoodsDetailActivity extends BaseActivity {

    /**
     * DataCache key for the goods to show. Callers leave the goods here, onCreate and onNewIntent
     * read it, related rows write it before opening another detail page, and onDestroy removes it.
     */
    public static final String goodsInfoKey = "goodsInfo";

    @ViewInject(R.id.detail_time)
    private TextView       timeText;
    @ViewInject(R.id.goods_price)
    private TextView       priceText;
    @ViewInject(R.id.game_icon)
    private ImageView      gameIcon;
    @ViewInject(R.id.game_title)
    private TextView       gameNameText;
    @ViewInject(R.id.server_content)
    private TextView       serverText;
    @ViewInject(R.id.recharge)
    private TextView       rechargeText;
    @ViewInject(R.id.buyer_layout)
    private LinearLayout   buyerLayout;
    @ViewInject(R.id.buyer_account)
    private TextView       buyerText;
    @ViewInject(R.id.goods_title)
    private TextView       goodsTitleText;
    @ViewInject(R.id.goods_desc)
    private TextView       goodsDescText;
    @ViewInject(R.id.screenshot_layout)
    private LinearLayout   screenshotLayout;
    @ViewInject(R.id.like_image1)
    private CircleImageView likeAvatar1;
    @ViewInject(R.id.like_image2)
    private CircleImageView likeAvatar2;
    @ViewInject(R.id.like_image3)
    private CircleImageView likeAvatar3;
    @ViewInject(R.id.like_text)
    private TextView       likeCountText;
    @ViewInject(R.id.showbrowse_text)
    private TextView       showCountText;
    @ViewInject(R.id.seller_image)
    private CircleImageView sellerAvatar;
    @ViewInject(R.id.seller_name)
    private TextView       sellerNameText;
    @ViewInject(R.id.seller_text2)
    private TextView       registerDaysText;
    @ViewInject(R.id.seller_text3)
    private TextView       onSaleCountText;
    @ViewInject(R.id.seller_text1)
    private TextView       soldCountText;
    @ViewInject(R.id.activity_goods_detail_related_layout)
    private LinearLayout   relatedLayout;
    @ViewInject(R.id.activity_goods_detail_related_title)
    private TextView       relatedTitleText;
    @ViewInject(R.id.activity_goods_detail_related_list)
    private LinearLayout   relatedListLayout;
    @ViewInject(R.id.collect_img)
    private ImageView      collectIcon;
    @ViewInject(R.id.like_img)
    private ImageView      likeIcon;
    @ViewInject(R.id.buy_text)
    private TextView       buyButton;

    /**
     * Starts as the cached summary, which only needs a goodsId, and is replaced by the full detail
     * in onDetailLoaded. Every handler below reads this field at the moment it runs.
     */
    private GoodsInfo        goodsInfo;
    private ImageRequest<Drawable>  gameIconLoader;
    private ImageRequest<Drawable>  goodsPicLoader;
    private ImageRequest<Drawable>  avatarLoader;
    /**
     * Holds the three like avatars in display order, so bindViews can index them by position in
     * likeList.
     */
    private CircleImageView[] avatarViews;
    /**
     * One ImageView per entry of picPaths at the same index, rebuilt on each bind. loadScreenshot
     * finds its view by that index.
     */
    private List<ImageView>  screenshotViews = new ArrayList<>();
    /**
     * Side length in pixels of each screenshot placeholder: the screen width less 15 dp on each
     * side. For example, a 1080 px screen at density 3 gives 1080 − 45 × 2 = 990.
     */
    private int              screenshotSize;
    private int              screenshotMargin;
    /**
     * Built on first use and reused afterwards, as are the two dialogs below, except that
     * shareDialog is rebuilt when the goods changes.
     */
    private Dialog           loginDialog;
    private Dialog           cancelCollectDialog;
    private MenuDialog       shareDialog;
    /**
     * The goods the current shareDialog was built for; showShareDialog compares it by reference.
     */
    private GoodsInfo        shareGoods;
    @ViewInject(R.id.activity_goods_detail_scroll)
    private NestedScrollView scrollView;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, not the intent that first created
        // this instance.
        this.setIntent(intent);
        // The goods comes from DataCache, not from the intent. The loaders and sizes set in
        // onCreate are reused, so onCreate must already have passed its goodsId check on this
        // instance.
        goodsInfo = (GoodsInfo) DataCache.getInstance().get(goodsInfoKey);
        if (goodsInfo != null && !TextUtils.isEmpty(goodsInfo.goodsId)) {
            // Stops any ongoing fling before scrolling back to the top, so the new goods is shown
            // from its start.
            scrollView.fling(0);
            scrollView.smoothScrollTo(0, 0);
            setLoading(true);
            loadGoodsDetail();
            reportPageView();
        } else {
            showToast("参数错误");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering first lets the dispatcher reach this instance's @CallbackMethod methods,
        // which every request below needs to deliver its result.
        CallbackDispatcher.getInstance().register(this);
        showMessage("商品详情", 9);
        getUiHelper().rightButton.setImageResource(R.mipmap.ic_share);
        // Share stays disabled until onDetailLoaded enables it, so showShareDialog only ever reads
        // the full detail.
        getUiHelper().rightButton.setEnabled(false);
        setupUi();
        goodsInfo = (GoodsInfo) DataCache.getInstance().get(goodsInfoKey);
        if (goodsInfo != null && !TextUtils.isEmpty(goodsInfo.goodsId)) {
            // Everything bindViews and loadScreenshot use is set up only here, and only when the
            // cached goods has a goodsId.
            avatarViews = new CircleImageView[]{likeAvatar1, likeAvatar2, likeAvatar3};
            gameIconLoader = ImageLoader.loadRounded(this);
            goodsPicLoader = ImageLoader.loadPlain(this);
            avatarLoader = ImageLoader.loadGif(this);
            screenshotMargin = DensityUtils.dp2px(this, 10.0F);
            screenshotSize = DensityUtils.screenWidth(this) - DensityUtils.dp2px(this, 15.0F) * 2;
            setLoading(true);
            loadGoodsDetail();
            reportPageView();
        } else {
            showToast("参数错误");
        }
    }

    /**
     * Reports a view of the current goodsId as event 560. It runs when the page opens or a new
     * intent arrives, but not on reloads from onNavClick or a login change.
     */
    private void reportPageView() {
        Map<String, Object> params = new HashMap<>();
        params.put("goodsId", goodsInfo.goodsId);
        StatsReporter.report(this, "560", params);
        ReportManager.getInstance(this).forceReport();
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        // The title bar's right button opens the share menu.
        if (view.getId() == R.id.button_right) {
            showShareDialog();
        }
    }

    /**
     * Builds the share title, text, link and image from goodsInfo and shows the menu. The menu and
     * its callback are rebuilt whenever goodsInfo differs from the one they were built for, so the
     * shared values always describe the current goods.
     */
    private void showShareDialog() {
        // The price is formatted with formatMoneyWhole and prefixed with ¥, then placed with the
        // game name into the fixed title template.
        final String title = String.format("%s 出售【%s】角色，无需换号，购买即玩！", "¥" + NumberFormatter.formatMoneyWhole(goodsInfo
                .goodsPrice), goodsInfo
                .gameName);
        final String url = goodsInfo.shareUrl;
        final String content = String.format("%s | 区服: %s \n充值: %s", "安卓", goodsInfo
                .txService, "¥" +
                NumberFormatter.formatMoneyPrecise(goodsInfo.totalRechargeMoney));
        // The first picture becomes the share image; a null or empty picPaths gives an empty
        // string.
        final String imageUrl = goodsInfo.picPaths != null && goodsInfo.picPaths.size() > 0 ? goodsInfo.picPaths.get(0) : "";
        // The reference comparison means a new goodsInfo object rebuilds the menu. Changes made in
        // place to the same object, as the like and collect callbacks make, keep the existing menu
        // and its captured strings.
        if (shareDialog == null || shareGoods != goodsInfo) {
            shareGoods = goodsInfo;
            // The callback captures title, content, url and imageUrl as they were when the menu
            // was built. Options 1 to 4 each pick one share channel, and any other value does
            // nothing.
            shareDialog = new MenuDialog(this, new MenuDialog.MenuCallback() {
                @Override
                public void onOption(MenuDialog dialog, int which) {
                    switch (which) {
                        case 1:
                            ShareHelper.startShare(GoodsDetailActivity.this, ShareChannel.WEIXIN, title, content, url, imageUrl);
                            break;
                        case 2:
                            ShareHelper.startShare(GoodsDetailActivity.this, ShareChannel.WEIXIN_FRIENDS, title, content, url, imageUrl);
                            break;
                        case 3:
                            ShareHelper.startShare(GoodsDetailActivity.this, ShareChannel.QQ, title, content, url, imageUrl);
                            break;
                        case 4:
                            ShareHelper.startShare(GoodsDetailActivity.this, ShareChannel.QQ_ZONE, title, content, url, imageUrl);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        shareDialog.show();

    }

    /**
     * 加载商品详细信息
     */
    private void loadGoodsDetail() {
        // The result returns through the dispatcher to the methods tagged successDetail and
        // errorDetail below, not as a return value.
        TransactionApi.getInstance(this)
                .fetchGoodsDetail(this, goodsInfo.goodsId, "successDetail", "errorDetail");
    }

    @CallbackMethod(id = "successDetail")
    private void onDetailLoaded(GoodsInfo goodsInfo) {
        // Replaces the cached summary with the full detail, enables sharing, then redraws the
        // whole page from the new object.
        setLoading(false);
        this.goodsInfo = goodsInfo;
        getUiHelper().rightButton.setEnabled(true);
        bindViews();
    }

    @CallbackMethod(id = "errorDetail")
    private void onDetailError(Object... params) {
        // params[1] carries the error message shown to the user.
        setLoading(false);
        showProgress(params[1].toString());
        showToast(params[1].toString());
    }

    /**
     * 显示商品信息
     */
    private void bindViews() {
        // 商品上架，或者存在，才进行显示，否则直接弹框通知
        if (goodsInfo.status == 3 ||
                goodsInfo.status == 5 ||
                goodsInfo.status == 6) {
            // 上架时间
            timeText.setText(DateUtils.formatSlashDayTime(goodsInfo.onSaleTime) + " 上架");
            // 商品价格
            priceText.setText(NumberFormatter.formatMoneyWhole(goodsInfo.goodsPrice));
            // 游戏头像
            gameIconLoader.load(goodsInfo.gameIcon).into(gameIcon);
            // 游戏名称
            gameNameText.setText(goodsInfo.gameName);
            // 区服信息
            serverText.setText("区服：" + goodsInfo.txService);
            // 创建时间
            // 总充值金额
            rechargeText.setText(
                    "此小号已创建" + goodsInfo.sonExistDays + "天，累计充值" + NumberFormatter
                            .formatMoneyPrecise(goodsInfo.totalRechargeMoney) + "元");
            // 购买者信息
            buyerLayout.setVisibility(TextUtils.isEmpty(goodsInfo.buyerId) ? View.GONE : View.VISIBLE);
            // The buyer text is filled on every bind, even when buyerLayout was just hidden for an
            // empty buyerId. buyerId also decides who may buy in the buy_text handler.
            buyerText.setText(goodsInfo.buyerNickname + " (ID：" + goodsInfo.buyerOutId + ")");
            // 商品标题
            goodsTitleText.setText(goodsInfo.goodsTitle);
            // 商品描述
            goodsDescText.setText(goodsInfo.goodsDesc);
            goodsDescText.setVisibility(TextUtils.isEmpty(goodsInfo.goodsDesc) ? View.GONE : View.VISIBLE);
            // 截图
            if (goodsInfo.picPaths != null) {
                // A non-null picPaths shows the section even when the list is empty; the section
                // then simply has no children.
                screenshotLayout.setVisibility(View.VISIBLE);
                // Clearing both the layout and screenshotViews keeps the indices matched to
                // picPaths on a rebind, such as the one after a like.
                screenshotLayout.removeAllViews();
                screenshotViews.clear();
                // 占位
                for (int i = 0; i < goodsInfo.picPaths.size(); i++) {
                    // All placeholders are added before any load starts, because loadScreenshot
                    // looks its view up by index in screenshotViews.
                    ImageView imageView = createScreenshotView();
                    screenshotLayout.addView(imageView);
                    screenshotViews.add(imageView);
                }
                for (int i = 0; i < goodsInfo.picPaths.size(); i++) {
                    final String purl = goodsInfo.picPaths.get(i);
                    // Each load resizes its own view on arrival. Pictures may appear in any order,
                    // while the layout keeps the order of picPaths.
                    loadScreenshot(purl, i);
                }
            } else {
                screenshotLayout.setVisibility(View.GONE);
            }
            // 点赞数和浏览数
            likeCountText.setText("点赞" + NumberFormatter.formatCountPlus(goodsInfo.likeCount));
            showCountText.setText("浏览" + NumberFormatter.formatCountPlus(goodsInfo.showCount));
            // All three avatars are hidden first, so a rebind with fewer likes leaves no stale
            // avatars visible.
            likeAvatar1.setVisibility(View.GONE);
            likeAvatar2.setVisibility(View.GONE);
            likeAvatar3.setVisibility(View.GONE);
            if (goodsInfo.likeList != null && goodsInfo.likeList.size() > 0) {
                // Shows at most three avatars. With a likeList of size 2, indices 0 and 1 become
                // visible and the third stays hidden.
                for (int i = 0; i < 3; i++) {
                    if (i < goodsInfo.likeList.size()) {
                        avatarViews[i].setVisibility(View.VISIBLE);
                        avatarLoader.load(goodsInfo.likeList.get(i)).into(avatarViews[i]);
                    }
                }
            }
            // 卖家信息
            avatarLoader.load(goodsInfo.sellerIcon).into(sellerAvatar);
            sellerNameText.setText(goodsInfo.sellerNickname);
            registerDaysText.setText("已注册" + goodsInfo.sellerExistDays + "天");
            onSaleCountText.setText("" + goodsInfo.onSale);
            soldCountText.setText("" + goodsInfo.isSaled);
            // The section is hidden first and shown again only when there are related goods, so a
            // null or empty list hides it on a rebind.
            relatedLayout.setVisibility(View.GONE);
            if (goodsInfo.relatedGoodsList != null && goodsInfo.relatedGoodsList.size() > 0) {
                relatedLayout.setVisibility(View.VISIBLE);
                // Old rows are removed so that a rebind does not append a second copy of the list.
                relatedListLayout.removeAllViews();
                relatedTitleText.setText(goodsInfo.gameName + "的其他商品");
                for (int i = 0; i < goodsInfo.relatedGoodsList.size(); i++) {
                    GoodsInfo relatedGoods = goodsInfo.relatedGoodsList.get(i);
                    // Only the final row is marked last, which hides its divider. With three
                    // related goods, index 2 gets true and indices 0 and 1 get false.
                    View relatedView = createRelatedGoodsView(relatedGoods,
                            i == (goodsInfo.relatedGoodsList.size() - 1));
                    relatedListLayout.addView(relatedView);
                }
            }
            // 收藏和点赞图标
            collectIcon.setImageResource(goodsInfo.isCollected ?
                    R.mipmap.ic_favor_on : R.mipmap.ic_favor_off);
            likeIcon.setImageResource(goodsInfo.isLiked ?
                    R.mipmap.ic_like_on : R.mipmap.ic_like_off);
            // Inside this branch the status is 3, 5 or 6, which map to the buy now, in trade and
            // sold texts.
            buyButton.setText(goodsInfo.status == 3 ?
                    "立即购买" : goodsInfo
                    .status == 5 ?
                    "商品交易中" : goodsInfo.status == 6 ?
                    "商品已卖出" : "");
            // Only status 3 enables the button; the other two show their text on a disabled
            // background.
            if (goodsInfo.status == 3) {
                buyButton.setEnabled(true);
                buyButton.setBackgroundResource(R.drawable.common_button_selector);
            } else {
                buyButton.setEnabled(false);
                buyButton.setBackgroundResource(R.drawable.common_button_disabled);
            }
        } else {
            // Any other status shows the empty-goods dialog instead of filling the page.
            showDialogWithText(R.mipmap.ic_goods_empty, "商品暂未上架或不存在", false);
        }
    }

    private View createRelatedGoodsView(GoodsInfo info, boolean last) {
        // Each row is inflated without a parent; bindViews adds it to relatedListLayout.
        final View itemView = View.inflate(this, R.layout.adapter_goods_related, null);
        ImageView goodsPic = itemView.findViewById(R.id.goods_pic);
        TextView goodsTitle = itemView.findViewById(R.id.goods_title);
        TextView server = itemView.findViewById(R.id.server_content);
        TextView price = itemView.findViewById(R.id.goods_price);
        View divider = itemView.findViewById(R.id.divider);
        goodsPicLoader.load(info.goodsPic).into(goodsPic);
        goodsTitle.setText(info.goodsTitle);
        server.setText("区服：" + info.txService);
        price.setText(NumberFormatter.formatMoneyWhole(info.goodsPrice));
        divider.setVisibility(last ? View.GONE : View.VISIBLE);
        // The row keeps its goods as a tag, which the click listener reads back.
        itemView.setTag(info);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoodsInfo tag = (GoodsInfo) view.getTag();
                // Puts the related goods under goodsInfoKey and starts this activity again.
                // onCreate or onNewIntent of the receiving instance then reads it from DataCache.
                DataCache.getInstance().put(goodsInfoKey, tag);
                startActivity(new Intent(GoodsDetailActivity.this, GoodsDetailActivity.class));
            }
        });
        return itemView;
    }

    private ImageView createScreenshotView() {
        ImageView imageView = new ImageView(this);
        // 设置共享动画名
        ViewCompat.setTransitionName(imageView, "screenshot");
        // Starts as a screenshotSize square with a top margin, showing the placeholder color until
        // its picture arrives.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenshotSize,
                screenshotSize);
        layoutParams.topMargin = screenshotMargin;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.color.placeholder_screenshot);
        return imageView;
    }

    private void loadScreenshot(String url, final int position) {
        // The view is looked up now, so this index must already exist in screenshotViews.
        final ImageView target = screenshotViews.get(position);
        goodsPicLoader.load(url).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                applyDrawable(resource, transition);
            }
            public void applyDrawable(Drawable resource, Transition<? super Drawable> transition) {
                // The view is taken when the load starts. A load from an earlier bind lands only
                // on the view created by that bind.
                final ImageView imageView = target;
                int w = resource.getIntrinsicWidth();
                int h = resource.getIntrinsicHeight();
                // 按图片宽高比计算显示高度
                int height = (int) (screenshotSize * 1f / w * h);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
                        .getLayoutParams();
                // Only the height changes; the width stays the screenshotSize set in
                // createScreenshotView.
                layoutParams.height = height;
                imageView.setImageDrawable(resource);
                // The click listener is attached only once the picture has loaded, so tapping a
                // placeholder does nothing.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScreenshot(position, imageView);
                    }
                });
            }
        });
    }

    private void openScreenshot(int position, ImageView imageView) {
        // position was fixed when the load started, but picPaths is read now. A null or empty
        // list, or a position past its end, returns without opening the viewer.
        if (goodsInfo.picPaths == null || goodsInfo.picPaths.size() <= 0 || position >= goodsInfo
                .picPaths.size()) {
            return;
        }

        // The viewer receives the whole list and the start index through DataCache, not through
        // the intent.
        DataCache.getInstance().put("screenShotData", goodsInfo.picPaths);
        DataCache.getInstance().put("screenShotPosition", position);
        Intent intent = new Intent(this, ScreenShotsActivity.class);
        ActivityLauncher.launch(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation
                (this, TransitionNameUtils.createPair(imageView, "screenshot")).toBundle());
    }

    /**
     * When isLoggedIn is false, a tap on collect or like falls through case by case to the else
     * branch of buy_text and shows the login dialog. The breaks sit inside the isLoggedIn blocks,
     * so moving them changes this.
     */
    @ViewClick(values = {R.id.game_layout, R.id.like_layout, R.id.seller_layout, R.id
            .activity_goods_detail_officer, R.id.activity_goods_detail_replace, R.id
            .activity_goods_detail_related_more, R.id.collect_layout, R.id.buy_text, R.id.buyer_layout})
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.buyer_layout:
                // Viewing the buyer's page needs a login; otherwise showLoginDialog is called with
                // this text.
                if (isLoggedIn()) {
                    Intent intent = new Intent(this, PersonalPageActivity.class);
                    intent.putExtra("uid", goodsInfo.buyerId);
                    startActivity(intent);
                } else {
                    showLoginDialog("需要登录账号后才能查看个人主页哦");
                }
                break;
            case R.id.collect_layout:
                if (isLoggedIn()) {
                    // Collecting starts at once, while removing a collection asks for confirmation
                    // first.
                    if (!goodsInfo.isCollected) {
                        showProgressDialog("正在收藏商品");
                        TransactionApi.getInstance(this)
                                .toggleCollection(this, goodsInfo.goodsId, "successCollect", "error");
                    } else {
                        // 是否取消收藏
                        if (cancelCollectDialog == null) {
                            // The confirm dialog is built once. Its listener reads goodsInfo when
                            // tapped, so after a new goods arrives in this instance it still sends
                            // the current goodsId.
                            cancelCollectDialog = DialogUtils.createDefaultDialog(this, "您确定要取消收藏此商品吗？", true, new
                                    DialogInterface
                                    .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogUtils.CONFIRM) {
                                                showProgressDialog("正在取消收藏商品");
                                                TransactionApi.getInstance(GoodsDetailActivity.this)
                                                        .removeInterestedGoods
                                                        (GoodsDetailActivity
                                                                .this, 1, goodsInfo.goodsId, "successCancelCollect", "error");
                                            }
                                        }
                                    });
                        }
                        cancelCollectDialog.show();
                    }
                    break;
                }
                // 未登录时继续向下，弹出登录提示
            case R.id.like_layout:
                if (isLoggedIn()) {
                    // An already liked goods ignores the tap; this handler only sends likes, never
                    // removes them.
                    if (!goodsInfo.isLiked) {
                        showProgressDialog("正在点赞商品");
                        TransactionApi.getInstance(this).toggleLike(this, goodsInfo.goodsId, "successLike", "error");
                    }
                    break;
                }
                // 未登录时继续向下，弹出登录提示
            case R.id.buy_text:
                if (isLoggedIn()) {
                    // Taps that the throttle rejects do nothing at all.
                    if (ClickThrottle.allowClick()) {
                        final UserInfo uInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                        // A goods with a buyerId can only be bought by the user whose uid matches
                        // it. An empty buyerId leaves the goods open to any logged-in user.
                        if (!TextUtils.isEmpty(goodsInfo.buyerId) && !uInfo.uid.equals(goodsInfo.buyerId)) {
                            showToast("该商品已设置指定买家，您暂无权限购买哦！");
                        } else {
                            // The purchase continues in a web popup. The order itself is placed in
                            // placeOrder when startPlaceOrder is dispatched to this instance.
                            WebViewDialog.newInstance(this, AppConstants.BUY_POP_URL).show(getSupportFragmentManager(), "TransactionBuyPopup");
                        }

                    }
                } else {
                    // The login dialog is created on first need and reused. Only the confirm
                    // button opens LoginActivity.
                    if (loginDialog == null){
                        loginDialog = DialogUtils.createDefaultDialog(this, "您还没有登录，是否立即去登录？", true, new
                                DialogInterface
                                .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogUtils.CONFIRM) {
                                            startActivity(new Intent(GoodsDetailActivity.this,
                                                    LoginActivity.class));
                                        }
                                    }
                                });
                    }
                    loginDialog.show();
                }
                break;
            case R.id.activity_goods_detail_related_more: {
                // Only gameId and gameName are filled in, and that is all the selectedGame
                // callback receives.
                GameInfo info = new GameInfo();
                info.gameId = goodsInfo.gameId;
                info.gameName = goodsInfo.gameName;
                // The chosen game goes out under selectedGame, aimed at TransactionBuyFragment,
                // and the tab payload under setCurrentPager. Both are sent before HomeActivity is
                // started.
                CallbackDispatcher.getInstance().invokeCallbacks("selectedGame",
                        "TransactionBuyFragment",
                        true, info);
                HomeActivity.TabPayload tabPayload = new HomeActivity.TabPayload();
                tabPayload.tabIndex = 2;
                tabPayload.reservedFlag = 0;
                CallbackDispatcher.getInstance().invokeCallbacksWithArgs("setCurrentPager", true, tabPayload);
                startActivity(new Intent(this, HomeActivity.class));
                break;
            }
            case R.id.game_layout: {
                Intent gameIntent = new Intent(this, GameDetailActivity.class);
                GameInfo gameInfo = new GameInfo();
                gameInfo.gameId = goodsInfo.gameId;
                // The game page receives only a gameId through DataCache. gameIcon is the shared
                // element, under the name shareAnim.
                DataCache.getInstance().put("DetailGameInfo", gameInfo);
                ActivityLauncher.launch(this, gameIntent, ActivityOptionsCompat.makeSceneTransitionAnimation
                        (this, TransitionNameUtils.createPair(gameIcon, "shareAnim")).toBundle());
                break;
            }
            case R.id.activity_goods_detail_officer: {
                Intent intent = new Intent(this, SellerTransPageActivity.class);
                // Both seller links open SellerTransPageActivity for the same sellerId. Only page
                // differs: 0 here and 1 in the next case.
                intent.putExtra("page", 0);
                intent.putExtra("sellerId", goodsInfo.sellerId);
                startActivity(intent);
                break;
            }
            case R.id.activity_goods_detail_replace: {
                Intent sellerPageIntent = new Intent(this, SellerTransPageActivity.class);
                sellerPageIntent.putExtra("page", 1);
                sellerPageIntent.putExtra("sellerId", goodsInfo.sellerId);
                startActivity(sellerPageIntent);
                break;
            }
            case R.id.seller_layout:
                // As with the buyer row, the seller's profile needs a login.
                if (isLoggedIn()) {
                    Intent profileIntent = new Intent(this, PersonalPageActivity.class);
                    profileIntent.putExtra("uid", goodsInfo.sellerId);
                    startActivity(profileIntent);
                } else {
                    showLoginDialog("需要登录账号后才能查看个人主页哦");
                }
                break;
            default:
                break;
        }
    }

    @CallbackMethod(id = "startPlaceOrder")
    private void placeOrder() {
        // The result returns to successPlace or errorPlace through the dispatcher.
        showProgressDialog("正在下单");
        TransactionApi.getInstance(this)
                .placeOrder(this, goodsInfo.goodsId, "successPlace", "errorPlace");
    }

    @CallbackMethod(id = "successPlace")
    private void onOrderPlaced(String orderId) {
        dismissProgressDialog();
        // The new order id is stored on goodsInfo, which is then handed to TransSureOrderActivity
        // through DataCache under sureOrder.
        goodsInfo.orderId = orderId;
        Intent intent = new Intent(this, TransSureOrderActivity.class);
        DataCache.getInstance().put("sureOrder", goodsInfo);
        startActivity(intent);
        // Listeners of refreshTransaction are notified after the order screen is started, and then
        // this page is left through onBackPressed.
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("refreshTransaction", true);
        onBackPressed();
    }

    @CallbackMethod(id = "errorPlace")
    private void onPlaceOrderError(Object... params) {
        dismissProgressDialog();
        // params[1] holds the message shown to the user.
        showToast(params[1].toString());
    }

    @CallbackMethod(id = "successCollect")
    private void onCollectSuccess(Object... params) {
        dismissProgressDialog();
        // Only the flag and the icon change. The page is not rebound, so every other view keeps
        // its current state.
        goodsInfo.isCollected = true;
        collectIcon.setImageResource(goodsInfo.isCollected ?
                R.mipmap.ic_favor_on : R.mipmap.ic_favor_off);
        showToast("收藏成功");
    }

    @CallbackMethod(id = "successCancelCollect")
    private void onCancelCollectSuccess(Object... params) {
        dismissProgressDialog();
        goodsInfo.isCollected = false;
        collectIcon.setImageResource(goodsInfo.isCollected ?
                R.mipmap.ic_favor_on : R.mipmap.ic_favor_off);
        showToast("取消收藏成功");
    }

    @CallbackMethod(id = "successLike")
    private void onLikeSuccess(Object... params) {
        dismissProgressDialog();
        goodsInfo.isLiked = true;
        // Count and avatar list are updated locally; a null likeList is replaced by a new list. The
        // full rebind also rebuilds the screenshots and related rows and reloads their images.
        goodsInfo.likeCount += 1;
        UserInfo info = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (goodsInfo.likeList == null) {
            goodsInfo.likeList = new ArrayList<>();
        }
        // Inserting at index 0 makes the current user's icon the first avatar that bindViews
        // draws.
        goodsInfo.likeList.add(0, info.usericon);
        bindViews();
        showToast("点赞成功");
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        // Shared error handler for the collect, cancel-collect and like requests, which all pass
        // error as their error id.
        dismissProgressDialog();
        showToast(params[1].toString());
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        // Reloads the detail after a login change, without setting the loading indicator as
        // onNavClick does.
        loadGoodsDetail();
    }

    @Override
    public void onNavClick() {
        super.onNavClick();
        // Reloads the same goodsId with the loading indicator shown; onDetailLoaded or
        // onDetailError turns it off again.
        setLoading(true);
        loadGoodsDetail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops dispatcher results from reaching this page after destruction. The
        // goodsInfoKey entry in DataCache is removed at the same time.
        CallbackDispatcher.getInstance().unregister(this);
        DataCache.getInstance().remove(goodsInfoKey);
    }

    @Override
    public String getPageName() {
        return "商品详情页面";
    }
}
