/*
 * Robolectric tests that drive the seller side of the account market through its real screens.
 * Each test seeds the stub server through TestState, opens the seller center from HomeActivity,
 * taps views, and reads back both the shown text and the server's records. Screens started for a
 * result are built by hand from the recorded intent, and their results are fed back with
 * receiveResult, so each step must wait until the previous screen has finished. Taps go through a
 * helper that resets the app's click throttle, and waits poll until asynchronous loads land.
 */
package live.eyo.app.ui.home.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.h5game.H5GameActivity;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsOrderDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.seller.GoodsDetailSellerActivity;
import live.eyo.app.ui.home.transaction.seller.GoodsInformationActivity;
import live.eyo.app.ui.home.transaction.seller.GoodsManagerDetailActivity;
import live.eyo.app.ui.home.transaction.seller.SaleSelectGameActivity;
import live.eyo.app.ui.home.transaction.seller.SaleSmallAccountListActivity;
import live.eyo.app.ui.home.transaction.seller.SalerOrderDetailActivity;
import live.eyo.app.ui.home.transaction.seller.SelectBuyerActivity;
import live.eyo.app.ui.home.transaction.seller.SubmissionAuditorSuccessActivity;
import live.eyo.app.ui.home.transaction.seller.VerifyPhoneActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.BaseListFragment;
import live.game.CallbackDispatcher;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.R;
import live.game.SellerCenterFragment;
import live.game.TradeTabFragment;

/**
 * The seller side of the account market: the Trade tab's 卖号 page (the seller center) and the
 * screens it leads to. A tall screen, so that the lists show all their rows; pictures are real
 * bitmaps, as the screenshots are compressed and uploaded.
 */
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellerMarketTest extends AppTestBase {

    /**
     * Logged out, the center only offers a login; after login it counts the seeded goods and
     * orders, opens the lists they lead to, and reloads its counts when the unpaid order expires.
     */
    @Test
    public void theSellerCenterAsksForALoginThenCountsTheGoodsAndOrdersOpensThemAndReloadsWhenAnOrderCloses() throws Exception {
        SellerCenterFragment seller = openSellerCenter();
        View page = seller.getView();
        assertTrue(textView(page, "登录后才可查看订单和发布商品").isShown());
        textView(page, "登录/注册").performClick();
        started(LoginActivity.class);

        // Four goods are seeded: one at status 0 and three at status 3, two of which get an order.
        // The counts below follow from that: 4 in all, 2 orders, 1 of them unpaid.
        UserInfo user = registerAndLogIn();
        goods(user, "修仙号 待审核", 0);
        goods(user, "修仙号 在售中", 3);
        TestState.sold(server, goods(user, "修仙号 已卖出", 3), "90001");
        JSONObject unpaid = TestState.ordered(server, goods(user, "修仙号 交易中", 3), "90002");
        CallbackDispatcher.getInstance().registerKeyed("updateLoginState", true); // what the login screen tells
        // The total count is the last field to arrive, so the other counts are read only once it
        // shows 4.
        waitFor(() -> "4".equals(text(page, R.id.allGoods_number_view)));
        assertEquals(user.nickname, text(page, R.id.user_info_nickname));
        assertEquals("余额： 0 元", text(page, R.id.user_info_money));
        assertEquals("1", text(page, R.id.goods_offer_view));
        assertEquals("1", text(page, R.id.up_selling_number_view));
        assertEquals("1", text(page, R.id.sold_number_view));
        assertEquals("2", text(page, R.id.full_order_number_view));
        assertEquals("1", text(page, R.id.waitingPayment_number_view));
        assertEquals("1", text(page, R.id.success_number_view));
        // A TreeMap sorts the cached fee map by key, so its string does not depend on the map's
        // own order. The values appear to be in fen: 600 matches the 6 元 minimum price and 300
        // matches the 3 元 minimum fee asserted elsewhere.
        assertEquals("{factorge=5, minSalePrice=600, minimumConsumption=300}",
                new TreeMap<>((Map<?, ?>) DataCache.getInstance().get(SellerCenterFragment.SALE_FEES_KEY)).toString());

        tap(page.findViewById(R.id.apply_window_account));
        assertEquals("提现功能即将开放，敬请期待", ShadowToast.getTextOfLatestToast());
        tap(page.findViewById(R.id.not_shelf_layout));
        assertEquals("1", started(GoodsManagerDetailActivity.class).getStringExtra("titleStyle"));
        tap(page.findViewById(R.id.waiting_payment_layout));
        assertEquals("1", started(SalerOrderDetailActivity.class).getStringExtra("titleStyle"));
        // The service contact must be cached before the header image is tapped, otherwise the
        // confirm dialog has no link to open.
        waitFor(() -> DataCache.getInstance().get("serviceModel") != null);
        tap(page.findViewById(R.id.apply_header_image_view));
        clickDialog("确定");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The unpaid order's time runs out, on the server and on the device: the counts reload.
        unpaid.put("orderOffTime", System.currentTimeMillis());
        // Advancing the main looper's clock lets the app's delayed tasks run, and the expired
        // orderOffTime set just above is what they then find on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        waitFor(() -> "0".equals(text(page, R.id.waitingPayment_number_view)));
        // The expired order's goods is counted on sale again, which raises this count from 1 to 2.
        assertEquals("2", text(page, R.id.up_selling_number_view));
    }

    /**
     * Full publishing path: phone check, sale rules, game, sub-account, buyer, fields, pictures,
     * then review and the sale going live.
     */
    @Test
    public void publishingASubAccountPassesThePhoneCheckAndTheRulesAndSubmitsTheFormToReview() throws Exception {
        UserInfo user = registerAndLogIn();
        bindPhone();
        // The user plays the H5 game: the SDK gives the user a sub-account there, and a purchase on it.
        ActivityController<H5GameActivity> game = openH5Game();
        // Logging in to the H5 game under this nickname is what gives the user the sub-account
        // that the form lists later.
        logInToH5Game(game.get(), "闪电小号");
        game.pause().stop().destroy();
        JSONObject row = new JSONObject();
        row.put("nickname", "闪电小号");
        // The seeded purchase of 600 is shown below as 已充值6.00元, which matches the amounts being
        // kept in fen.
        TestState.addGamePurchase(server, user.uid, "g9", "钻石礼包", 600, row);

        SellerCenterFragment seller = openSellerCenter();
        GoodsInformationActivity form = agreeToSaleRules(seller, verifyPhone(seller));
        assertEquals("请选择", text(form, R.id.tv_buyerName));
        pickGame(form, "消消乐园");
        SaleSmallAccountListActivity subs = pickSubAccount(form);
        assertEquals("（已充值6.00元）", text(row(subs, "闪电小号"), R.id.money_text));
        row(subs, "闪电小号").performClick();
        returnResult(form, subs);
        assertEquals("闪电小号", text(form, R.id.tv_sonName));
        // 10090001 is looked up as a buyer ID, and the server resolves it to the account shown as
        // 官方小编.
        SelectBuyerActivity buyer = searchBuyer(form, "10090001");
        waitFor(() -> buyer.findViewById(R.id.buyer_result_layout).isShown());
        assertEquals("官方小编", text(buyer, R.id.buyer_nickname));
        tap(buyer, R.id.rl_select_buyer);
        returnResult(form, buyer);
        assertEquals("官方小编 (ID：10090001)", text(form, R.id.tv_buyerName));

        fill(form, "一区", "100", "满级消除号 道具很多", "通关到三百关，道具囤了很多。");
        ((EditText) form.findViewById(R.id.iet_goodsPassword)).setText("pw-1234");
        // With price 100, the fee is 5%, which is 5, above the 3 元 minimum; so the seller gets 100
        // − 5 = 95, as the next line shows.
        assertEquals("手续费5%(最低手续费3元)，售出可得", text(form, R.id.tv_factorage_money));
        assertEquals("95元", text(form, R.id.tv_self_money));
        addPictures(form, 3);
        submit(form);
        SubmissionAuditorSuccessActivity done = open(SubmissionAuditorSuccessActivity.class);
        assertTrue(form.isFinishing());
        assertEquals("¥100", text(done, R.id.audit_price));
        assertEquals("¥95", text(done, R.id.audit_self_price));
        assertEquals("官方小编 (ID：10090001)", text(done, R.id.audit_buyer_name));
        JSONObject goods = TestState.lastGoods(server, user.uid);
        // The server stores the price in fen: the form's 100 becomes 10000. The buyer's outUserId
        // 10090001 is stored as buyerId 90001.
        assertEquals("[满级消除号 道具很多, 10000, 90001, pw-1234, 0, 600]", Arrays.asList(goods.getString("goodsTitle"),
                goods.get("goodsPrice"), goods.get("buyerId"), goods.get("password"), goods.get("status"), goods.get("totalRechargeMoney")).toString());
        assertEquals(3, goods.getJSONArray("pics").size());
        // The sub-account is frozen in the SDK while its goods is listed.
        assertEquals(2, TestState.subAccounts(server, user.uid).get(0).getIntValue("status"));

        tap(done, R.id.audit_submit);
        // Closing the success screen brings the seller center back up, and it counts the new goods
        // awaiting review.
        waitFor(() -> "1".equals(text(seller.getView(), R.id.goods_offer_view)));

        // Once its review time has passed, buyers see it on sale.
        goods.put("updateTime", System.currentTimeMillis() - 30 * 24 * 3600 * 1000L);
        GoodsInfo handed = new GoodsInfo();
        handed.goodsId = goods.getString("goodsId");
        // GoodsDetailActivity reads the goods to show from the cache key goodsInfo, so only
        // goodsId needs to be set.
        DataCache.getInstance().put("goodsInfo", handed);
        GoodsDetailActivity onSale = Robolectric.buildActivity(GoodsDetailActivity.class).setup().get();
        waitFor(() -> text(onSale, R.id.buy_text).equals("立即购买"));
        assertEquals(4, TestState.subAccounts(server, user.uid).get(0).getIntValue("status"));
    }

    /**
     * Without a bound phone, 发布商品 asks for a binding. With one, it asks for an SMS code, and a
     * passed check is remembered for thirty minutes.
     */
    @Test
    public void publishingAsksForABoundPhoneAndACorrectCodeWhichLastsHalfAnHour() throws Exception {
        registerAndLogIn();
        SellerCenterFragment seller = openSellerCenter();
        tap(seller.getView().findViewById(R.id.goods_publish_view));
        clickDialog("立即绑定");
        // The binding screen is started for a result with the type extra 21.
        assertEquals(21, shadowOf(seller.getActivity()).getNextStartedActivityForResult().intent.getIntExtra("type", 0));

        String phone = bindPhone();
        tap(seller.getView().findViewById(R.id.goods_publish_view));
        ShadowActivity.IntentForResult request = shadowOf(seller.getActivity()).getNextStartedActivityForResult();
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, request.intent).setup().get();
        assertEquals(phone, text(verify, R.id.phoneText));
        tap(verify.findViewById(R.id.resendButton));
        popup(R.id.btn_0);
        String code = smsCode(phone, "7");
        // Builds a different six-digit code by adding one and keeping six digits with a leading 1
        // that substring(1) drops: for example 123456 becomes "1123457", then "123457", and 999999
        // becomes "1000000", then "000000".
        enterCode(String.valueOf((Integer.parseInt(code) + 1) % 1000000 + 1000000).substring(1));
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code clears the boxes and keeps the screen open, so a second code can be typed.
        assertEquals("", text(verify, R.id.codeBox1));
        assertFalse(verify.isFinishing());
        tap(verify, R.id.backbuttonLayout); // the keypad again
        enterCode(code);
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Within half an hour the check isn't asked again; after it, it is.
        tap(seller.getView().findViewById(R.id.goods_publish_view));
        // Idling lets the rules popup appear. No new screen is requested, because the check passed
        // less than thirty minutes ago.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(seller.getActivity()).getNextStartedActivityForResult());
        assertTrue(seller.getActivity().getSupportFragmentManager().findFragmentByTag("TransactionSalePopup") != null);
        // Moving the stored check time 31 minutes back goes past the thirty-minute window, so the
        // next tap starts VerifyPhoneActivity again.
        DataCache.getInstance().put("VerifyTime", System.currentTimeMillis() - 31 * 60 * 1000L);
        tap(seller.getView().findViewById(R.id.goods_publish_view));
        assertEquals(VerifyPhoneActivity.class.getName(),
                shadowOf(seller.getActivity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Each form check is tripped in turn, fixing one field at a time, and nothing reaches the
     * server.
     */
    @Test
    public void theFormRefusesAShortTitleTooFewScreenshotsALowPriceAndOnlyOffersFreeSubAccounts() throws Exception {
        UserInfo user = registerAndLogIn();
        bindPhone();
        JSONObject sub = subAccount(user, "g6", "修仙小号");
        // Status 2 marks this sub-account as already listed. The list shows it as 待审核 and will not
        // let it be picked.
        subAccount(user, "g6", "出售中小号").put("status", 2);
        SellerCenterFragment seller = openSellerCenter();
        GoodsInformationActivity form = agreeToSaleRules(seller, verifyPhone(seller));
        tap(form, R.id.rl_goods_selectSonOneOneToNine);
        assertEquals("请先选择游戏，再选择要卖出的小号", ShadowToast.getTextOfLatestToast());
        pickGame(form, "挂机修仙");
        SaleSmallAccountListActivity subs = pickSubAccount(form);
        assertEquals("待审核", text(row(subs, "出售中小号"), R.id.account_status_text));
        row(subs, "出售中小号").performClick();
        assertFalse(subs.isFinishing());
        row(subs, "修仙小号").performClick();
        returnResult(form, subs);

        // The designated buyer can't be the seller, nor an unknown ID.
        SelectBuyerActivity buyer = searchBuyer(form, user.outUserId);
        waitFor(() -> buyer.findViewById(R.id.buyer_result_layout).isShown());
        tap(buyer, R.id.rl_select_buyer);
        assertEquals("指定买家不能选自己哦！", text(buyer, R.id.buyer_error));
        EditText search = buyer.findViewById(R.id.buyer_search_input);
        search.setText("999");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> "用户不存在，请重新输入正确的ID".equals(text(buyer, R.id.buyer_error)));

        // The title 修仙号出售 has 5 characters, one short of the 6 required. The description has 8,
        // under the 10 required. The price 5 is below the 6 元 minimum. The failing checks fire in
        // that order.
        fill(form, "一区", "5", "修仙号出售", "全角色都已解锁了");
        assertEquals("出售金额范围：6~99999 元", text(form, R.id.tv_self_money));
        // The first two checks fail before pictures matter, so the plain submit tap is used
        // instead of submit, which would wait on the picture grid.
        tap(form, R.id.tv_goods_submitGoodsInfoThirdStep);
        assertEquals("标题字数为6-20个", ShadowToast.getTextOfLatestToast());
        // A sixth character fixes the title, so the next refusal is about the description.
        fill(form, "一区", "5", "修仙号出售中", "全角色都已解锁了");
        tap(form, R.id.tv_goods_submitGoodsInfoThirdStep);
        assertEquals("商品描述字数为10-200个", ShadowToast.getTextOfLatestToast());
        // The description now has 13 characters, so the picture count is checked next. Two
        // pictures are below the three required.
        fill(form, "一区", "5", "修仙号出售中", "全角色都已解锁了，皮肤也齐");
        addPictures(form, 2);
        submit(form);
        assertEquals("游戏截图为3~9张", ShadowToast.getTextOfLatestToast());
        // Three more make five pictures, which passes; only the price of 5 is left to refuse.
        addPictures(form, 3);
        submit(form);
        assertEquals("售价格式不正确", ShadowToast.getTextOfLatestToast());
        // No goods was stored, and the sub-account keeps status 1.
        assertNull(TestState.lastGoods(server, user.uid));
        assertEquals(1, sub.getIntValue("status"));
    }

    /**
     * The seller's orders pager shows every order on page 0, unpaid ones on page 1 and sold ones
     * on page 2. An expiry reloads the list.
     */
    @Test
    public void sellerOrdersListAllAwaitingPaymentAndSoldAndReloadWhenAnOrderCloses() throws Exception {
        UserInfo user = registerAndLogIn();
        // The sold order is dated an hour before the unpaid one, which is ordered now; the all
        // list shows the unpaid one first.
        TestState.sold(server, goods(user, "修仙号 已卖出", 3), "90001").put("orderTime", System.currentTimeMillis() - 3600 * 1000L);
        JSONObject unpaid = TestState.ordered(server, goods(user, "修仙号 交易中", 3), "90002");
        tap(openSellerCenter().getView().findViewById(R.id.full_order_layout));
        SalerOrderDetailActivity orders = open(SalerOrderDetailActivity.class);
        RecyclerView all = page(orders, 0);
        waitFor(() -> titles(all).equals("修仙号 交易中|修仙号 已卖出|"));
        View waiting = row(all, "修仙号 交易中");
        assertEquals("待买家支付", text(waiting, R.id.status_text));
        // The closing time shown is orderOffTime formatted as HH:mm:ss, in the device's time zone.
        assertEquals(" (将于" + new SimpleDateFormat("HH:mm:ss").format(unpaid.getLongValue("orderOffTime")) + "关闭)",
                text(waiting, R.id.status_detail));
        ViewPager pager = orders.findViewById(R.id.view_pager);
        // Each tab is selected before its list is read, so that its page is set up and loads.
        pager.setCurrentItem(2);
        RecyclerView sold = page(orders, 2);
        waitFor(() -> titles(sold).equals("修仙号 已卖出|"));
        pager.setCurrentItem(1);
        RecyclerView awaiting = page(orders, 1);
        waitFor(() -> titles(awaiting).equals("修仙号 交易中|"));

        // The order's time runs out: the list reloads and shows it closed.
        unpaid.put("orderOffTime", System.currentTimeMillis());
        // The same clock jump as in the seller center test, applied here to the open order list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        waitFor(() -> "交易关闭".equals(text(row(all, "修仙号 交易中"), R.id.status_text)));

        tap(row(all, "修仙号 已卖出"));
        // Opening an order from the seller's list passes role 1 to the order detail.
        assertEquals(1, started(GoodsOrderDetailActivity.class).getIntExtra("role", -1));
    }

    /**
     * Managing goods: editing one in review, cancelling one on sale, and deleting one from its
     * detail.
     */
    @Test
    public void managingGoodsEditsOneToReviewCancelsOneOnSaleAndDeletesFromItsDetail() throws Exception {
        UserInfo user = registerAndLogIn();
        JSONObject sub = subAccount(user, "g6", "修仙小号");
        String toReview = goods(user, "洞府号 待审核", 0);
        // Tying the goods to the sub-account lets the edit form show it, and lets the delete free
        // it.
        TestState.goods(server, toReview).put("sonId", sub.getString("id"));
        TestState.goods(server, toReview).put("sonNickname", "修仙小号");
        String onSale = goods(user, "洞府号 在售中", 3);
        tap(openSellerCenter().getView().findViewById(R.id.all_goods_layout));
        GoodsManagerDetailActivity manager = open(GoodsManagerDetailActivity.class);
        RecyclerView all = page(manager, 0);
        waitFor(() -> titles(all).equals("洞府号 在售中|洞府号 待审核|"));
        ((ViewPager) manager.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView notOnSale = page(manager, 1);
        waitFor(() -> titles(notOnSale).equals("洞府号 待审核|"));

        // 修改: the form, filled from the server, sends the new price; the list reloads.
        View row = row(all, "洞府号 待审核");
        assertEquals("待审核", text(row, R.id.status_text));
        row.findViewById(R.id.right_button).performClick();
        GoodsInformationActivity form = open(GoodsInformationActivity.class);
        waitFor(() -> text(form, R.id.iet_goodsTitle).equals("洞府号 待审核"));
        assertEquals("修仙小号", text(form, R.id.tv_sonName));
        // The price comes from the seeded goods that this one copies.
        assertEquals("258", text(form, R.id.iet_goodsPrice));
        ((EditText) form.findViewById(R.id.iet_goodsPrice)).setText("300");
        submit(form);
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "300".equals(text(row(all, "洞府号 待审核"), R.id.price_value)));
        // The new price of 300 is stored in fen, as 30000.
        assertEquals(30000, TestState.goods(server, toReview).getIntValue("goodsPrice"));

        // 取消出售, confirmed: the goods leaves the list and the market.
        View selling = row(all, "洞府号 在售中");
        assertEquals("已上架", text(selling, R.id.status_text));
        // A goods on sale offers only the left button, 取消出售. The right button, 修改, is hidden.
        assertFalse(selling.findViewById(R.id.right_button).isShown());
        selling.findViewById(R.id.left_button).performClick();
        clickDialog("确定");
        waitFor(() -> titles(all).equals("洞府号 待审核|"));
        // The cancelled goods is left on the server with status 4 instead of being removed.
        assertEquals(4, TestState.goods(server, onSale).getIntValue("status"));

        // The seller's detail with its screenshots; 删除 there reaches the list.
        tap(row(all, "洞府号 待审核"));
        GoodsDetailSellerActivity detail = open(GoodsDetailSellerActivity.class);
        waitFor(() -> text(detail, R.id.tv_status).equals("待审核"));
        assertEquals("¥300", text(detail, R.id.tv_price));
        // The detail lays out one child per screenshot of the seeded goods: three here.
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.ll_pic_container)).getChildCount());
        tap(detail.findViewById(R.id.tv_delete));
        clickDialog("确定");
        // Once its last goods is deleted, the manager shows the empty-list text.
        waitFor(() -> textView(manager.getWindow().getDecorView(), "您还没有发布相关的商品") != null);
        assertTrue(detail.isFinishing());
        assertEquals(1, sub.getIntValue("status")); // free to sell again
    }

    // ---------- helpers ----------

    /** Home, switched to the Trade tab and its 卖号 page: the seller center, once it has loaded. */
    private static SellerCenterFragment openSellerCenter() {
        // Index 2 is used both for the bottom bar's item and for the home pager's page, and both
        // refer to the Trade tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(2).performClick();
        ViewPager tabs = home.findViewById(R.id.id_vp);
        TradeTabFragment trade = (TradeTabFragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(2);
        ViewPager pages = trade.getView().findViewById(R.id.viewPager);
        // The Trade tab sets its inner pager's adapter asynchronously, so the 卖号 page cannot be
        // reached before then.
        waitFor(() -> pages.getAdapter() != null);
        ((ViewGroup) ((ViewGroup) trade.getView().findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1).performClick();
        SellerCenterFragment seller = (SellerCenterFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(1);
        // Either the counts or the login prompt means that the page has finished loading, so this
        // works both logged in and logged out.
        waitFor(() -> seller.getView() != null && (!text(seller.getView(), R.id.allGoods_number_view).isEmpty()
                || textView(seller.getView(), "登录/注册") != null));
        return seller;
    }

    /** 发布商品 while the phone check is due: the check's screen, as the seller center starts it. */
    private static ShadowActivity.IntentForResult verifyPhone(SellerCenterFragment seller) {
        // Returns the recorded request rather than a result, because agreeToSaleRules delivers
        // RESULT_OK to the seller center itself.
        tap(seller.getView().findViewById(R.id.goods_publish_view));
        ShadowActivity.IntentForResult request = shadowOf(seller.getActivity()).getNextStartedActivityForResult();
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, request.intent).setup().get();
        tap(verify.findViewById(R.id.resendButton));
        popup(R.id.btn_0);
        // The code is asked for the phone of the user cached under UserInfo, which is the one
        // registered and bound by the test.
        enterCode(smsCode(((UserInfo) DataCache.getInstance().get("UserInfo")).phone, "7"));
        waitFor(verify::isFinishing);
        return request;
    }

    /** Types the code on the check's keypad. */
    private static void enterCode(String code) {
        // Each digit's numeric value indexes the key array: for example '7' − '0' = 7 selects
        // btn_7.
        View keypad = popup(R.id.btn_0);
        int[] keys = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char digit : code.toCharArray()) {
            keypad.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** The passed check back at the seller center, whose sale rules are agreed to: the form they open. */
    private static GoodsInformationActivity agreeToSaleRules(SellerCenterFragment seller, ShadowActivity.IntentForResult verified) {
        // Handing RESULT_OK back to the seller center stands for the check screen returning, and
        // leads the center to show its rules popup.
        shadowOf(seller.getActivity()).receiveResult(verified.intent, Activity.RESULT_OK, null);
        // The popup is added as a fragment, which exists only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rules = (DialogFragment) seller.getActivity().getSupportFragmentManager().findFragmentByTag("TransactionSalePopup");
        rules.getView().findViewById(R.id.dialog_agree).performClick();
        return open(GoodsInformationActivity.class);
    }

    /** The form's sub-account list, once it shows the sub-accounts. */
    private static SaleSmallAccountListActivity pickSubAccount(GoodsInformationActivity form) {
        // Peeking, rather than taking, leaves the request queued, so returnResult can take it
        // later and reply to it.
        tap(form, R.id.rl_goods_selectSonOneOneToNine);
        SaleSmallAccountListActivity subs = Robolectric.buildActivity(SaleSmallAccountListActivity.class,
                shadowOf(form).peekNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> textView(subs.getWindow().getDecorView(), "选择小号") != null);
        return subs;
    }

    /** The designated-buyer screen of the form, searching for the user ID. */
    private static SelectBuyerActivity searchBuyer(GoodsInformationActivity form, String outUserId) {
        // Like pickSubAccount, this peeks so that returnResult can later take the same request.
        // The search runs at once, through the keyboard's search action.
        tap(form, R.id.rl_goods_selectBuyerButton);
        SelectBuyerActivity buyer = Robolectric.buildActivity(SelectBuyerActivity.class,
                shadowOf(form).peekNextStartedActivityForResult().intent).setup().get();
        EditText search = buyer.findViewById(R.id.buyer_search_input);
        search.setText(outUserId);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return buyer;
    }

    /** Hands the result the picking screen finished with to the form that started it. */
    private static void returnResult(GoodsInformationActivity form, Activity picker) {
        // The picker must have finished; its result code and intent are then delivered against the
        // form's oldest pending request, so any earlier requests must already have been taken.
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Sets the four text fields in one step. Callers pass the price as yuan text, which the form
     * converts.
     */
    private static void fill(GoodsInformationActivity form, String server, String price, String title, String description) {
        ((EditText) form.findViewById(R.id.iet_goodsService)).setText(server);
        ((EditText) form.findViewById(R.id.iet_goodsPrice)).setText(price);
        ((EditText) form.findViewById(R.id.iet_goodsTitle)).setText(title);
        ((EditText) form.findViewById(R.id.iet_goodsDes)).setText(description);
    }

    /** Adds pictures from the picker through the grid's add cell. */
    private static void addPictures(GoodsInformationActivity form, int count) throws Exception {
        // The last cell of the grid is the add cell. After each picture, the adapter's count is
        // read again.
        RecyclerView grid = form.findViewById(R.id.rv_imageGrid);
        for (int i = 0; i < count; i++) {
            int cells = grid.getAdapter().getItemCount();
            // The clicked cell must be laid out first, so the loop waits until the number of
            // children matches the adapter's count.
            waitFor(() -> grid.getChildCount() == cells);
            grid.getChildAt(cells - 1).performClick();
            Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // The name and colour follow the cell count at that moment: for example, one cell
            // gives shot1.png in rgb(40,120,200).
            shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture("shot" + cells + ".png", Color.rgb(40 * cells, 120, 200)))));
        }
    }

    /** Picks the game in the form's game picker. */
    private static void pickGame(GoodsInformationActivity form, String name) {
        tap(form, R.id.rl_goods_selectGameFirstStep);
        SaleSelectGameActivity games = open(SaleSelectGameActivity.class);
        // The game list loads asynchronously. The row that is clicked is the parent of the name
        // text.
        waitFor(() -> textView(games.getWindow().getDecorView(), name) != null);
        ((View) textView(games.getWindow().getDecorView(), name).getParent()).performClick();
        assertTrue(games.isFinishing());
        assertEquals(name, text(form, R.id.tv_gameName));
    }

    /** A sub-account of the user in the game, as the game SDK keeps it (free to sell). */
    @SuppressWarnings("unchecked")
    private static JSONObject subAccount(UserInfo user, String gameId, String nickname) throws Exception {
        JSONObject sub = new JSONObject();
        // System.nanoTime() in the ID keeps two sub-accounts with the same nickname apart.
        sub.put("id", "s-" + nickname + System.nanoTime());
        sub.put("gameId", gameId);
        sub.put("nickname", nickname);
        sub.put("status", 1);
        ((List<JSONObject>) TestState.get(server, user.uid, "subAccounts")).add(sub);
        return sub;
    }

    /**
     * Goods of the seller in this state, a copy of a seeded one in a game no seeded goods is of,
     * put on sale a month ago (so that the buyer's lists stay as seeded); its goodsId.
     */
    private static String goods(UserInfo seller, String title, int status) {
        JSONObject fields = new JSONObject();
        fields.put("sellerId", seller.uid);
        fields.put("gameId", "g6");
        fields.put("goodsTitle", title);
        // onSaleTime is a month back, while updateTime is now. The review test pushes updateTime
        // back in the same way to end the review.
        long monthAgo = System.currentTimeMillis() - 30 * 24 * 3600 * 1000L;
        fields.put("onSaleTime", monthAgo);
        fields.put("updateTime", System.currentTimeMillis());
        // putOnSale copies the seeded goods gd4 with these fields, and returns the new goodsId.
        // The status is set after the copy.
        String goodsId = TestState.putOnSale(server, "gd4", fields);
        TestState.goods(server, goodsId).put("status", status);
        return goodsId;
    }

    /** A picture file on the device, of one colour. */
    private static File picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 40 by 30 bitmap in one colour. For PNG, the quality argument 100 has no
            // effect, since PNG is lossless.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Submits the form once its pictures show and are compressed (till then it asks to wait). */
    private static void submit(GoodsInformationActivity form) {
        RecyclerView grid = form.findViewById(R.id.rv_imageGrid);
        // The first wait passes once every cell is laid out and no cell shows its delete icon as
        // hidden. A hidden icon marks a picture that is still being processed. The add cell has no
        // icon, so it passes.
        waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                View cell = grid.getChildAt(i);
                if (cell == null || cell.findViewById(R.id.info_iv_delete) != null && !cell.findViewById(R.id.info_iv_delete).isShown()) {
                    return false;
                }
            }
            return true;
        });
        waitFor(() -> {
            // The toast is reset before each tap so that an earlier wait toast cannot be mistaken
            // for a new one. The tap repeats until the form stops answering that pictures are
            // still processing.
            ShadowToast.reset();
            tap(form.findViewById(R.id.tv_goods_submitGoodsInfoThirdStep));
            return !"您有图片正在处理，请稍后".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private static void clickDialog(String button) {
        // Clicks the button with this text in the most recent dialog. Any other dialog open at the
        // time is ignored.
        textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    /** The list of the pager's page at position. */
    private static RecyclerView page(Activity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // getItem on the pager's adapter returns the list fragment for that position. Its recycler
        // is set once the view is created, so the loop waits for it.
        BaseListFragment fragment = (BaseListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        waitFor(() -> fragment.recycler != null);
        return fragment.recycler;
    }

    /** A tap a moment after the last one (the app drops taps less than a second apart). */
    private static void tap(View view) {
        // Resetting the throttle's last click time before clicking keeps a quick series of taps
        // from being dropped.
        ClickThrottle.resetClickTime();
        view.performClick();
    }

    /** The list's row that shows this text. */
    private static View row(RecyclerView list, String text) {
        // The loop climbs from the matching text up to the view that is a direct child of the
        // list, which is the whole row.
        View view = textView(list, text);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The goods titles the list shows, each followed by "|". */
    private static String titles(RecyclerView recycler) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Rows without a title, or with a hidden one, add nothing. So an empty list gives "",
            // and two rows give "A|B|".
            View title = recycler.getChildAt(i).findViewById(R.id.title_text);
            if (title != null && title.isShown()) {
                out.append(text(recycler.getChildAt(i), R.id.title_text)).append('|');
            }
        }
        return out.toString();
    }
}
