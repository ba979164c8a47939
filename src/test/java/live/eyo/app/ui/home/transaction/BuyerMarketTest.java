/*
 * Robolectric tests walk the buyer side of the account market, from Home's Trade tab to game
 * pickers, goods detail, the order confirm page, order lists, favourites, history and a seller's
 * shop. They check what the screens show, and they read the server's state back through TestState
 * with the inherited server field. Many tests log a new user in and put fresh goods on sale
 * through onSale before acting. Screens hand data to each other through DataCache keys such as
 * "goodsInfo" and "goodsOrderInfo": tests put these before building an activity, as the app's
 * entries do, and read them after a click to see what was handed over. titles and shownTexts
 * flatten rows into "|"-joined strings, so one startsWith or equals checks both content and order.
 */
package live.eyo.app.ui.home.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.TestState;
import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.transaction.buyer.BuyerOrderPagerActivity;
import live.eyo.app.ui.home.transaction.buyer.CollectAndHistoryActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsOrderDetailActivity;
import live.eyo.app.ui.home.transaction.buyer.SelectGameActivity;
import live.eyo.app.ui.home.transaction.buyer.SellerTransPageActivity;
import live.eyo.app.ui.home.transaction.buyer.TransDynamicActivity;
import live.eyo.app.ui.home.transaction.buyer.TransMyPlayedActivity;
import live.eyo.app.ui.home.transaction.buyer.TransSureOrderActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.game.BaseListFragment;
import live.game.ClickThrottle;
import live.game.DataCache;
import live.game.R;
import live.game.TradeTabFragment;
import live.game.TransactionBuyFragment;

/**
 * The buyer side of the account market: the Trade tab's 买号 page and the screens it leads to.
 * A tall screen, so that the lists show all their rows.
 */
@Config(qualifiers = "h2000dp")
public class BuyerMarketTest extends AppTestBase {

    /**
     * This field is set by openTradeTab or by the quick-jump test. buyPage and later assertions
     * read it, so buyPage runs only after one of those has set it.
     */
    private HomeActivity home;

    @Test
    public void tradeTabListsTheGoodsOnSaleNewestFirstAndSortsThemByPrice() {
        TransactionBuyFragment buy = openTradeTab();
        View list = buy.getView();
        // Newest first: 豪华小镇 was put on sale after 满级舰队.
        assertTrue(titles(buy.recycler).startsWith("豪华小镇 装饰全收集|满级舰队 多艘传说战舰|"));
        // A row shows each value once: game, title, server, price, sale time.
        assertTrue(shownTexts(row(home, "满级舰队 多艘传说战舰")).startsWith("星海远征|满级舰队 多艘传说战舰|区服：一区 曙光|688|上架时间：|"));
        // Logged out, the header offers the login instead of the user's orders.
        textView(list, "登录查看我的交易").performClick();
        started(LoginActivity.class);

        assertEquals("最新发布", text(list, R.id.sort_label));
        // The switcher opens the sort menu, which is found through its option's id, rl_my_rent.
        // Picking it changes the label to 价格最低.
        list.findViewById(R.id.btn_grid_switcher).performClick();
        popup(R.id.rl_my_rent).findViewById(R.id.rl_my_rent).performClick();
        // Lowest price first, so 新手号 leads.
        waitFor(() -> titles(buy.recycler).startsWith("新手号 首充礼包已领|豪华小镇 装饰全收集|"));
        assertEquals("价格最低", text(list, R.id.sort_label));
        list.findViewById(R.id.btn_grid_switcher).performClick();
        // The rl_my_sell option sorts from the highest price down: 五星武将齐全 at 1,288 comes before
        // 满级舰队 at 688.
        popup(R.id.rl_my_sell).findViewById(R.id.rl_my_sell).performClick();
        waitFor(() -> titles(buy.recycler).startsWith("五星武将齐全 国战主力|满级舰队 多艘传说战舰|"));
    }

    @Test
    public void aMessageJumpOpensTheTradeTabWhoseNoticeAndServiceButtonOpenTheirPages() {
        // The quickJump extra 32 leads straight to the Trade tab, which buyPage then checks is
        // item 2.
        Intent jump = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("quickJump", 32);
        home = Robolectric.buildActivity(HomeActivity.class, jump).setup().get();
        // This runs main-looper tasks due within the next 100 ms before buyPage looks at the
        // selected tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TransactionBuyFragment buy = buyPage();
        home.findViewById(R.id.notice).performClick();
        // The notice opens an H5 page with its title passed as the "title" extra.
        assertEquals("交易须知", started(ShowH5Activity.class).getStringExtra("title"));

        // The service button relies on "serviceModel" being cached, so the click waits for Home to
        // put it there.
        waitFor(() -> DataCache.getInstance().get("serviceModel") != null);
        buy.getView().findViewById(R.id.header_service_btn).performClick();
        clickDialog("确定");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBuyerHeaderCountsTheOrdersFiltersByAFeaturedGameAndRefreshesWhenAnOrderCloses() {
        UserInfo user = registerAndLogIn();
        String goodsId = onSale("挂机满级号 灵根满值");
        // Finishing the confirm page leaves the order open and unpaid, which the header counts as
        // 1.
        buy(openGoods(goodsId)).finish();
        TransactionBuyFragment buy = openTradeTab();
        View list = buy.getView();
        // The count and the shown panel are awaited together, because the panel is drawn for a
        // logged-in user only.
        waitFor(() -> "1".equals(text(list, R.id.trans_mine_unpaid)) && list.findViewById(R.id.order_mine_panel).isShown());
        assertEquals("1", text(list, R.id.trans_mine_all));
        assertEquals("星海远征", text(list, R.id.first_game_name));
        // The featured game has two goods on sale, and its filter below lists exactly those two.
        assertEquals("2个账号在售", text(list, R.id.first_game_count));

        list.findViewById(R.id.first_game_item).performClick();
        waitFor(() -> titles(buy.recycler).equals("满级舰队 多艘传说战舰|新手号 首充礼包已领|"));
        assertEquals("星海远征", text(list, R.id.game_filter_label));
        // Cancelling the filter brings back every game, newest first.
        list.findViewById(R.id.game_filter_cancel).performClick();
        waitFor(() -> titles(buy.recycler).startsWith("豪华小镇 装饰全收集|"));
        assertEquals("全部游戏", text(list, R.id.game_filter_label));

        // The order's time runs out, on the server and on the device: it closes unpaid.
        JSONObject order = TestState.lastOrder(server, user.uid);
        // Setting orderOffTime to now makes the order due on the server. Advancing 16 minutes runs
        // past the device's countdown, which starts below 16 minutes (see the 1[45]分 pattern in
        // the buying test).
        order.put("orderOffTime", System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        waitFor(() -> "0".equals(text(list, R.id.trans_mine_unpaid)));
        // Status 3 is what both the closed order and its released goods carry, here and after a
        // deleted order below.
        assertEquals(3, order.getIntValue("orderStatus"));
        assertEquals(3, TestState.goods(server, goodsId).getIntValue("status"));

        list.findViewById(R.id.header_trans_order_unpaid).performClick();
        // The unpaid header opens the order pager on page 1, the 待付款 tab.
        assertEquals(1, started(BuyerOrderPagerActivity.class).getIntExtra("page", -1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickingAGameFromTheIndexOrThePlayedGamesFiltersTheMarket() throws Exception {
        UserInfo user = registerAndLogIn();
        TransactionBuyFragment buy = openTradeTab();
        View list = buy.getView();
        list.findViewById(R.id.select_game_area).performClick();
        SelectGameActivity select = open(SelectGameActivity.class);
        View index = select.getWindow().getDecorView();
        waitFor(() -> textView(index, "铁骑三国") != null);
        // tapped climbs to the clickable parent, since the picker's listener is on the row.
        tapped(textView(index, "铁骑三国"));
        // Picking a game finishes the picker, and the market filters to that game.
        assertTrue(select.isFinishing());
        waitFor(() -> titles(buy.recycler).equals("五星武将齐全 国战主力|"));
        assertEquals("铁骑三国", text(list, R.id.game_filter_label));

        // The user played two games: the SDK gave the user a sub-account in each.
        for (String gameId : new String[] {"g5", "g9"}) {
            // Each record ties a sub-account id built as "s-" + gameId + "-" + uid, e.g. "s-g5-"
            // followed by the uid, to a game, with status 1.
            JSONObject played = new JSONObject();
            played.put("id", "s-" + gameId + "-" + user.uid);
            played.put("gameId", gameId);
            played.put("status", 1);
            ((List<JSONObject>) TestState.get(server, user.uid, "subAccounts")).add(played);
        }
        // 消消乐园 has nothing on sale: the list empties.
        list.findViewById(R.id.trans_my_played).performClick();
        View nothing = open(TransMyPlayedActivity.class).getWindow().getDecorView();
        waitFor(() -> textView(nothing, "消消乐园") != null);
        tapped(textView(nothing, "消消乐园"));
        // Both the empty text and zero titles are required; the list alone could be empty before
        // its answer comes.
        waitFor(() -> textView(buy.recycler, "暂无账号出售") != null && titles(buy.recycler).isEmpty());
        assertFalse(buy.recycler.isCanLoadMore()); // no further page is asked for

        list.findViewById(R.id.trans_my_played).performClick();
        TransMyPlayedActivity playedGames = open(TransMyPlayedActivity.class);
        View games = playedGames.getWindow().getDecorView();
        // Waiting for the count text ensures each played game's on-sale count has loaded before
        // the tap.
        waitFor(() -> textView(games, "1个账号在售") != null);
        tapped(textView(games, "幻灵卡牌"));
        assertTrue(playedGames.isFinishing());
        waitFor(() -> titles(buy.recycler).equals("稀有卡组 全图鉴过半|"));
    }

    @Test
    public void searchingTheGamePickerFiltersTheMarketAndKeepsTheWordToSearchAgain() {
        TransactionBuyFragment buy = openTradeTab();
        buy.getView().findViewById(R.id.select_game_area).performClick();
        SelectGameActivity select = open(SelectGameActivity.class);
        View page = select.getWindow().getDecorView();
        ((TextView) page.findViewById(R.id.et_search)).setText("铁骑");
        waitFor(() -> select.findViewById(R.id.rv_suggest).isShown() && textView(select.findViewById(R.id.rv_suggest), "铁骑三国") != null);
        ClickThrottle.resetClickTime();
        // The suggestion fills the result list, and tapping the result picks the game.
        tapped(textView(select.findViewById(R.id.rv_suggest), "铁骑三国"));
        waitFor(() -> textView(select.findViewById(R.id.recycler), "铁骑三国") != null);
        tapped(textView(select.findViewById(R.id.recycler), "铁骑三国"));
        assertTrue(select.isFinishing());
        waitFor(() -> titles(buy.recycler).equals("五星武将齐全 国战主力|"));

        // The picker keeps the word: a tap on it searches again.
        SelectGameActivity again = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        // The word is tapped once the list of all games has come (its later answer would hide the results).
        waitFor(() -> again.findViewById(R.id.history) != null && textView(again.findViewById(R.id.rv_result), "星海远征") != null);
        TextView word = again.findViewById(R.id.history);
        assertEquals("铁骑三国", word.getText().toString());
        ClickThrottle.resetClickTime();
        word.performClick();
        // Tapping the kept word puts it back in the search field before searching.
        assertEquals("铁骑三国", ((TextView) again.findViewById(R.id.et_search)).getText().toString());
        waitFor(() -> textView(again.findViewById(R.id.recycler), "铁骑三国") != null);
    }

    @Test
    public void goodsDetailShowsTheGoodsAndReadsBackCollectAndLike() throws Exception {
        UserInfo user = registerAndLogIn();
        TransactionBuyFragment buy = openTradeTab();
        // A row of the market opens the goods detail.
        tapped(textView(buy.recycler, "满级舰队 多艘传说战舰"));
        GoodsDetailActivity detail = open(GoodsDetailActivity.class);
        View page = detail.getWindow().getDecorView();
        waitFor(() -> text(page, R.id.goods_title).equals("满级舰队 多艘传说战舰"));
        assertEquals("688", text(page, R.id.goods_price));
        assertEquals("区服：一区 曙光", text(page, R.id.server_content));
        assertEquals("阿明", text(page, R.id.seller_name));
        // The seeded goods has three screenshots, one child each in screenshot_layout.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.screenshot_layout)).getChildCount());
        assertEquals("星海远征的其他商品", text(page, R.id.activity_goods_detail_related_title));
        assertEquals("立即购买", text(page, R.id.buy_text));
        // A screenshot opens the viewer once its picture has come; a related goods its own detail.
        View screenshot = ((ViewGroup) page.findViewById(R.id.screenshot_layout)).getChildAt(1);
        waitFor(screenshot::hasOnClickListeners);
        screenshot.performClick();
        started(ScreenShotsActivity.class);
        assertEquals(1, DataCache.getInstance().get("screenShotPosition"));
        // A related goods opens another detail, handing over gd2 in "goodsInfo".
        tapped(textView(page, "新手号 首充礼包已领"));
        started(GoodsDetailActivity.class);
        assertEquals("gd2", ((GoodsInfo) DataCache.getInstance().get("goodsInfo")).goodsId);

        tap(page.findViewById(R.id.collect_layout));
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        tap(page.findViewById(R.id.like_layout));
        waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        // Read back: the detail as the server now gives it.
        View again = openGoods("gd1").getWindow().getDecorView();
        assertEquals("点赞1", text(again, R.id.like_text));
        assertTrue(again.findViewById(R.id.like_image1).isShown());
        // The collect is checked in the server's set of collected goods, not only on screen.
        assertTrue(((Set<?>) TestState.get(server, user.uid, "collectedGoods")).contains("gd1"));

        // The seller's card, and "more of this game" back on the Trade tab.
        page.findViewById(R.id.seller_layout).performClick();
        // The seller's card opens the personal page with the seller's uid as the "uid" extra.
        assertEquals("90002", started(PersonalPageActivity.class).getStringExtra("uid"));
        page.findViewById(R.id.activity_goods_detail_related_more).performClick();
        // "More" returns to Home and filters the market to this goods' game, giving the same two
        // titles as the featured-game filter.
        started(HomeActivity.class);
        waitFor(() -> titles(buy.recycler).equals("满级舰队 多艘传说战舰|新手号 首充礼包已领|"));

        // Home's notice of the goods hands only its id over.
        tapped(textView(home.getWindow().getDecorView(), "星海远征 高级账号正在出售"));
        started(GoodsDetailActivity.class);
        assertEquals("gd1", ((GoodsInfo) DataCache.getInstance().get("goodsInfo")).goodsId);

        // gd7 is seeded as sold, so its buy button reads 商品已卖出 and is disabled.
        View sold = openGoods("gd7").getWindow().getDecorView();
        assertEquals("商品已卖出", text(sold, R.id.buy_text));
        assertFalse(sold.findViewById(R.id.buy_text).isEnabled());
    }

    @Test
    public void buyingPlacesAnOrderThatAnUnpaidPaymentLeavesInTrade() {
        UserInfo user = registerAndLogIn();
        String goodsId = onSale("挂机满级号 法宝齐全");
        TransSureOrderActivity confirm = buy(openGoods(goodsId));
        View page = confirm.getWindow().getDecorView();
        waitFor(() -> text(page, R.id.statusText).equals("等待付款"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the countdown reads 14 or 15 minutes, e.g. "14分59秒后订单取消".
        assertTrue(text(page, R.id.countdownText).matches("1[45]分\\d\\d秒后订单取消"));
        JSONObject order = TestState.lastOrder(server, user.uid);
        assertEquals(goodsId, order.getString("goodsId"));
        // Placing the order moves its goods to status 5 on the server while the order is open.
        assertEquals(5, TestState.goods(server, goodsId).getIntValue("status"));

        // Alipay's stand-in answers that the user left its cashier; WeChat isn't installed.
        page.findViewById(R.id.secondPayLayout).performClick();
        tap(page.findViewById(R.id.orderConfirmButton));
        waitFor(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the attempt as unpaid; its whole text form is compared.
        assertEquals("[25800 by 2, unpaid]", TestState.payments(server, user.uid).toString());
        page.findViewById(R.id.fistPayLayout).performClick();
        tap(page.findViewById(R.id.orderConfirmButton));
        waitFor(() -> "没有安装微信".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed payment changes the order: it stays at status 0.
        assertEquals(0, order.getIntValue("orderStatus"));

        // Back does not leave the page at once. It asks for confirmation, and only 确定 finishes it.
        confirm.onBackPressed();
        assertFalse(confirm.isFinishing());
        clickDialog("确定");
        assertTrue(confirm.isFinishing());
        // While the order is open, the goods detail shows 商品交易中 with its button disabled.
        View goods = openGoods(goodsId).getWindow().getDecorView();
        assertEquals("商品交易中", text(goods, R.id.buy_text));
        assertFalse(goods.findViewById(R.id.buy_text).isEnabled());
    }

    @Test
    public void aWeChatPaymentPaidAtTheProviderEndsInThePurchaseResultAndTheGoodsSold() throws Exception {
        UserInfo user = registerAndLogIn();
        JSONObject fields = new JSONObject();
        // The goods carries the account's password, which only its buyer sees later.
        fields.put("password", "pw-8848");
        String goodsId = onSale("挂机满级号 仙宠满阶", fields);
        TransSureOrderActivity confirm = buy(openGoods(goodsId));
        View page = confirm.getWindow().getDecorView();
        waitFor(() -> text(page, R.id.statusText).equals("等待付款"));
        payWithWeChat(user.uid, () -> {
            page.findViewById(R.id.fistPayLayout).performClick();
            tap(page.findViewById(R.id.orderConfirmButton));
        });
        View result = popup(R.id.tv_result_title);
        assertEquals("小号购买成功", text(result, R.id.tv_result_title));
        JSONObject order = TestState.lastOrder(server, user.uid);
        // A paid order is status 1, and its goods moves on to status 6, sold.
        assertEquals(1, order.getIntValue("orderStatus"));
        assertEquals(6, TestState.goods(server, goodsId).getIntValue("status"));
        result.findViewById(R.id.tv_ok).performClick();
        started(HomeActivity.class);

        // The bought order shows the account's password to its buyer.
        GoodsInfo handed = new GoodsInfo();
        // Only the orderId is handed over, as the order lists do.
        handed.orderId = order.getString("orderId");
        DataCache.getInstance().put("goodsOrderInfo", handed);
        View detail = Robolectric.buildActivity(GoodsOrderDetailActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> text(detail, R.id.tv_order_status).equals("交易成功"));
        assertEquals("pw-8848", text(detail, R.id.tv_password));
        assertTrue(detail.findViewById(R.id.ll_password).isShown());
    }

    @Test
    public void theLoginAndTheDesignatedBuyerComeBeforeTheBuyNotice() {
        // gd6 is seeded with a designated buyer.
        GoodsDetailActivity detail = openGoods("gd6");
        tap(detail.findViewById(R.id.buy_text));
        // Logged out, the buy tap first shows a dialog whose 确定 leads to login, ahead of any
        // notice.
        clickDialog("确定");
        started(LoginActivity.class);

        registerAndLogIn();
        detail = openGoods("gd6");
        tap(detail.findViewById(R.id.buy_text));
        assertEquals("该商品已设置指定买家，您暂无权限购买哦！", ShadowToast.getTextOfLatestToast());
        // Logged in but not the designated buyer, the user gets a toast, and the buy notice
        // fragment is never added.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("TransactionBuyPopup"));
    }

    @Test
    public void goodsAnotherBuyerOrderedMeanwhileIsNotOrderedAgain() {
        UserInfo user = registerAndLogIn();
        String goodsId = onSale("挂机满级号 剑修满级");
        GoodsDetailActivity detail = openGoods(goodsId);
        // Someone else orders it while this page shows it on sale.
        TestState.goods(server, goodsId).put("status", 5);
        tap(detail.findViewById(R.id.buy_text));
        agreeToBuyNotice(detail);
        waitFor(() -> "商品交易中".equals(ShadowToast.getTextOfLatestToast()));
        // The server refuses the order, and no order exists for the user.
        assertNull(TestState.lastOrder(server, user.uid));
    }

    @Test
    public void buyerOrdersListDeletesAnOrderAndTheDetailCopiesItsNumber() {
        UserInfo user = registerAndLogIn();
        String goodsId = onSale("挂机满级号 洞府全开");
        buy(openGoods(goodsId)).finish();
        JSONObject order = TestState.lastOrder(server, user.uid);
        // 全部订单, then its 待付款 tab.
        BuyerOrderPagerActivity orders = Robolectric.buildActivity(BuyerOrderPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BuyerOrderPagerActivity.class)).setup().get();
        ViewPager tabs = orders.findViewById(R.id.viewPager);
        View all = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        waitFor(() -> textView(all, "挂机满级号 洞府全开") != null);
        tabs.setCurrentItem(1);
        View pages = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView();
        waitFor(() -> textView(pages, "挂机满级号 洞府全开") != null);
        // The row shows the closing time as HH:mm:ss in the default time zone, with a leading
        // space, e.g. " (将于14:05:09关闭)" for an orderOffTime at that time.
        assertNotNull(textView(pages, " (将于" + new java.text.SimpleDateFormat("HH:mm:ss").format(order.getLongValue("orderOffTime")) + "关闭)"));

        textView(pages, "支付").performClick();
        started(TransSureOrderActivity.class);
        tapped(textView(pages, "挂机满级号 洞府全开"));
        Intent opened = started(GoodsOrderDetailActivity.class);
        // Role 0 marks the buyer's view; the seller test below opens the detail with role 1.
        assertEquals(0, opened.getIntExtra("role", -1));
        GoodsOrderDetailActivity detail = Robolectric.buildActivity(GoodsOrderDetailActivity.class, opened).setup().get();
        View page = detail.getWindow().getDecorView();
        waitFor(() -> text(page, R.id.tv_order_form_number).equals(order.getString("orderNumber")));
        assertEquals("待买家支付", text(page, R.id.tv_order_status));
        // tlt_copy puts the order number on the clipboard, and the clipboard's first item is
        // compared with the server's number.
        tap(page.findViewById(R.id.tlt_copy));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(order.getString("orderNumber"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.findViewById(R.id.tv_sure_order).performClick();
        started(TransSureOrderActivity.class);
        page.findViewById(R.id.ll_game).performClick();
        started(GoodsDetailActivity.class);

        textView(pages, "删除").performClick();
        clickDialog("确定");
        // Both tabs must show their empty text; the 待付款 tab's text starts with a space.
        waitFor(() -> textView(pages, " 您还没有相关订单") != null && textView(all, "您还没有相关订单") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the emptied lists are drawn
        // Deleting an unpaid order flags it as deleted by the buyer, closes it with status 3 and
        // releases its goods to status 3.
        assertTrue(order.getBooleanValue("buyerDeleted"));
        assertEquals(3, order.getIntValue("orderStatus"));
        assertEquals(3, TestState.goods(server, goodsId).getIntValue("status"));
    }

    @Test
    public void theSellerSeesTheSoldOrderWithItsFeeAndIncome() {
        UserInfo user = registerAndLogIn();
        JSONObject fields = new JSONObject();
        fields.put("sellerId", user.uid);
        // The new goods is sold to buyer 90001 while the logged-in user is its seller.
        JSONObject order = TestState.sold(server, onSale("挂机满级号 宗门长老", fields), "90001");
        GoodsInfo handed = new GoodsInfo();
        handed.orderId = order.getString("orderId");
        DataCache.getInstance().put("goodsOrderInfo", handed);
        Intent sellerRole = new Intent(RuntimeEnvironment.getApplication(), GoodsOrderDetailActivity.class).putExtra("role", 1);
        View page = Robolectric.buildActivity(GoodsOrderDetailActivity.class, sellerRole).setup().get().getWindow().getDecorView();
        waitFor(() -> text(page, R.id.tv_order_status).equals("交易成功"));
        assertEquals("小号：幻灵收藏家 | 区服：三区", text(page, R.id.tv_game_service));
        assertEquals("官方小编", text(page, R.id.tv_buyer));
        // Fee and income add up to the price: 12.90 + 245.10 = 258.00.
        assertEquals("¥12.90", text(page, R.id.tv_charge));
        assertEquals("¥245.10", text(page, R.id.tv_sk));
        // The seller's view hides the password row that the buyer's view shows.
        assertFalse(page.findViewById(R.id.ll_password).isShown());
    }

    @Test
    public void favouritesAndHistoryAreEditedAndDeletedAndTradesListed() throws Exception {
        UserInfo user = registerAndLogIn();
        openGoods("gd1");
        // Opening gd1 and gd3 records both as viewed, and gd3 is also collected.
        tap(openGoods("gd3").findViewById(R.id.collect_layout));
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        // Type 0 lists the viewed goods and type 1 the collected ones, as the server sets checked
        // after each delete show.
        CollectAndHistoryActivity history = Robolectric.buildActivity(CollectAndHistoryActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        View page = history.getWindow().getDecorView();
        // The most recently viewed goods comes first: gd3, then gd1.
        waitFor(() -> titles(history.findViewById(R.id.recycler)).equals("五星武将齐全 国战主力|满级舰队 多艘传说战舰|"));
        tap(textView(page, "编辑"));
        tapped(textView(page, "满级舰队 多艘传说战舰"));
        // In edit mode a tapped row is selected rather than opened, and the delete button counts
        // the selection.
        assertEquals("删除(1)", text(page, R.id.deleteButton));
        page.findViewById(R.id.deleteButton).performClick();
        waitFor(() -> titles(history.findViewById(R.id.recycler)).equals("五星武将齐全 国战主力|"));
        assertEquals("[gd3]", TestState.get(server, user.uid, "viewedGoods").toString());

        CollectAndHistoryActivity favourites = Robolectric.buildActivity(CollectAndHistoryActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        View favouritesPage = favourites.getWindow().getDecorView();
        waitFor(() -> textView(favouritesPage, "五星武将齐全 国战主力") != null);
        // A favourite is no order: its row shows the goods without the order's status and buttons.
        View favourite = row(favourites, "五星武将齐全 国战主力");
        assertFalse(favourite.findViewById(R.id.subscribe_content_layout).isShown());
        assertEquals("五星武将齐全 国战主力|区服：七区 赤壁|1,288|", shownTexts(favourite));
        tap(textView(favouritesPage, "编辑"));
        // Select-all followed by delete empties the favourites both on screen and in the server
        // set.
        favouritesPage.findViewById(R.id.selectAllLayout).performClick();
        favouritesPage.findViewById(R.id.deleteButton).performClick();
        waitFor(() -> textView(favouritesPage, "暂无商品") != null);
        assertEquals("[]", TestState.get(server, user.uid, "collectedGoods").toString());

        TransDynamicActivity trades = Robolectric.buildActivity(TransDynamicActivity.class).setup().get();
        // The seeded trades, after any a test paid since.
        waitFor(() -> titles(trades.findViewById(R.id.recycler)).endsWith("旗舰齐全 排名前百|名将满星 城池十座|"));
        assertNotNull(textView(trades.getWindow().getDecorView(), "交易完成时间："));
    }

    @Test
    public void aSellersShopListsItsGoodsOnSaleAndSold() {
        GoodsDetailActivity detail = openGoods("gd1");
        // The officer link on the detail opens the seller's shop with its two pages.
        detail.findViewById(R.id.activity_goods_detail_officer).performClick();
        SellerTransPageActivity shop = open(SellerTransPageActivity.class);
        ViewPager pager = shop.findViewById(R.id.pager);
        // Page 0 lists the goods on sale and page 1 the goods sold.
        RecyclerView onSale = page(pager, 0);
        waitFor(() -> titles(onSale).equals("豪华小镇 装饰全收集|满级舰队 多艘传说战舰|五星武将齐全 国战主力|"));
        pager.setCurrentItem(1);
        RecyclerView sold = page(pager, 1);
        waitFor(() -> titles(sold).equals("旗舰齐全 排名前百|"));
    }

    // ---------- helpers ----------

    /** Home, switched to the Trade tab; its 买号 page once the goods have loaded. */
    private TransactionBuyFragment openTradeTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(2).performClick();
        return buyPage();
    }

    /** The Trade tab's 买号 page of Home, once the goods have loaded. */
    private TransactionBuyFragment buyPage() {
        ViewPager tabs = home.findViewById(R.id.id_vp);
        assertEquals(2, tabs.getCurrentItem());
        TradeTabFragment trade = (TradeTabFragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(2);
        ViewPager pages = trade.getView().findViewById(R.id.viewPager);
        // The Trade fragment gives its inner pager an adapter only after its view exists, so the
        // wait comes before getItem.
        waitFor(() -> pages.getAdapter() != null);
        TransactionBuyFragment buy = (TransactionBuyFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0);
        // A non-empty titles string shows that the first page of goods has been drawn.
        waitFor(() -> buy.recycler != null && titles(buy.recycler).length() > 0);
        return buy;
    }

    /** The goods detail as an entry hands it over (a notice, a deep link: only the goodsId), once loaded. */
    private static GoodsDetailActivity openGoods(String goodsId) {
        GoodsInfo handed = new GoodsInfo();
        handed.goodsId = goodsId;
        // The detail reads the goods from "goodsInfo" with only its goodsId set, as a notice or
        // deep link does.
        DataCache.getInstance().put("goodsInfo", handed);
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class).setup().get();
        // A non-empty title shows that the detail has loaded from the server.
        waitFor(() -> !text(detail.getWindow().getDecorView(), R.id.goods_title).isEmpty());
        return detail;
    }

    /** 立即购买, agreed in the buy notice: the confirm page of the order placed. */
    private static TransSureOrderActivity buy(GoodsDetailActivity detail) {
        tap(detail.findViewById(R.id.buy_text));
        agreeToBuyNotice(detail);
        return open(TransSureOrderActivity.class);
    }

    private static void agreeToBuyNotice(GoodsDetailActivity detail) {
        // A one-element array lets the lambda keep the fragment it finds for use after the wait.
        DialogFragment[] notice = new DialogFragment[1];
        // The dialog fragment is added before its view is created, so both must exist before agree
        // is clicked.
        waitFor(() -> (notice[0] = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("TransactionBuyPopup")) != null
                && notice[0].getView() != null);
        notice[0].getView().findViewById(R.id.dialog_agree).performClick();
    }

    private static String onSale(String title) {
        return onSale(title, new JSONObject());
    }

    /**
     * New goods on sale, of a game no seeded goods is of and put on sale a month ago, so that the
     * market's lists stay as seeded whatever the tests do with it.
     */
    private static String onSale(String title, JSONObject fields) {
        fields.put("gameId", "g6");
        fields.put("goodsTitle", title);
        // 30 * 24 * 3600 fits in an int (2,592,000), and the 1000L that follows turns the product
        // into a long. This keeps 2,592,000,000 ms from overflowing.
        fields.put("onSaleTime", System.currentTimeMillis() - 30 * 24 * 3600 * 1000L);
        // Returns the new goods' id, which tests then open and look up on the server.
        return TestState.putOnSale(server, "gd4", fields);
    }

    /**
     * A tap a moment after the last one (the app drops taps less than a second apart), on a view
     * shown with a width, as a finger needs it.
     */
    private static void tap(View view) {
        // Failing here shows at once that the view is hidden or not yet laid out, since a user
        // could not tap it.
        assertTrue(view.isShown() && view.getWidth() > 0);
        ClickThrottle.resetClickTime();
        view.performClick();
    }

    /** The goods titles the list shows, each followed by "|". */
    private static String titles(RecyclerView recycler) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // A row's title uses either id. Only shown ones are added, so two rows give "A|B|".
            for (int id : new int[] {R.id.title_text, R.id.title_small}) {
                TextView title = recycler.getChildAt(i).findViewById(id);
                if (title != null && title.isShown()) {
                    out.append(title.getText()).append('|');
                }
            }
        }
        return out.toString();
    }

    /** The texts shown under view, in order, each followed by "|". */
    private static String shownTexts(View view) {
        // A hidden view adds nothing, and neither does any view under it.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        // The instanceof test in the loop condition makes a view that is neither text nor group
        // add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the view where it takes taps: itself or the nearest parent that does. */
    private static void tapped(View view) {
        // The first view up the tree with a listener gets the click, as a finger's tap would reach
        // it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The list of the pager's page at position. */
    private static RecyclerView page(ViewPager pager, int position) {
        BaseListFragment fragment = (BaseListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        // The fragment creates its list with its view, so the wait makes sure it exists before
        // returning it.
        waitFor(() -> fragment.recycler != null);
        return fragment.recycler;
    }

    private static void clickDialog(String button) {
        // Clicks the button of the latest dialog by its text, such as "确定".
        textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }
}
