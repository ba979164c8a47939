/*
 * Binds one section of GoodsInfo records into recycled list rows for trading screens, with
 * listMode bits deciding which bars show and role deciding how order status and buttons read.
 * bindChild drives each row: it fills the shared goods fields, then the role-specific status, then
 * mode visibility, and finally overrides the divider and the select-mode overlay. Selection state
 * is shared between the adapter and its items: selectMode exposes checkboxes, row taps toggle
 * GoodsInfo.isSelect, and applySelection applies any select-all or clear-all request before it
 * notifies the listener and refreshes. Row and button taps either open other activities, passing
 * goods through DataCache keys, or report to GoodsActionListener.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.buyer.GoodsOrderDetailActivity;
import live.eyo.app.ui.home.transaction.buyer.TransSureOrderActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.seller.GoodsInformationActivity;

public class GoodsAdapter2 extends SectionedRecyclerAdapter {

    /**
     * Mode values are distinct bits (1, 4, 8), so a mode can be a combination; applyModeVisibility
     * and the row click test each bit with a mask.
     */
    public static final int MODE_SELLER_LIST = 1;
    public static final int MODE_ORDER_LIST = 1 << 2;
    public static final int MODE_ORDER_DETAIL = 1 << 3;

    /**
     * The constructor builds exactly one section, and applySelection reads only section 0.
     */
    protected List<Section<GoodsInfo>> goodsGroups;
    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Both loaders are created once per adapter: the goods picture loads plain and the game icon
     * loads rounded.
     */
    protected ImageRequest<Drawable> goodsPicLoader;
    protected ImageRequest<Drawable> gameIconLoader;

    protected int listMode;
    /**
     * Defaults to BUYER. It chooses the status binder, the nickname prefix, the role extra sent to
     * the order detail screen and what the left button reports.
     */
    protected Role role = Role.BUYER;

    private GoodsSelectionListener selectionListener;
    private GoodsActionListener actionListener;
    /**
     * selectAllState 1 marks every item selected and 2 clears every item; any other value leaves
     * each item's flag alone when applySelection runs. A row tap resets it to 0.
     */
    private boolean selectMode;
    private int selectAllState;
    /**
     * When true the seller panel is hidden and the buyer panel shown, and when false the reverse.
     */
    protected boolean hideActions;

    /**
     * mode is tested bitwise, so it can be one MODE_ constant or a bitwise OR of them.
     */
    public GoodsAdapter2(Context context, CustomRecycler recyclerView, List<GoodsInfo> goods, int mode) {
        super(recyclerView);
        this.context = context;
        goodsGroups = new ArrayList<>();
        listMode = mode;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        goodsGroups.add(new Section<>(goods));
        gameIconLoader = ImageLoader.loadRounded(context);
        goodsPicLoader = ImageLoader.loadPlain(context);
    }

    public void setSelectionListener(GoodsSelectionListener listener) {
        selectionListener = listener;
    }

    public void setActionListener(GoodsActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only stored; rows pick it up when they are next bound.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Only stored; item flags change when applySelection is next called.
     */
    public void setSelectAllState(int selectAllState) {
        this.selectAllState = selectAllState;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public int getSectionCount() {
        return goodsGroups.size();
    }

    @Override
    public int getChildCount(int section) {
        return goodsGroups.get(section).size();
    }

    /**
     * Example: with three items and selectAllState 1, all three become selected. With state 0, set
     * by a row tap, only that tap's toggle stands. The listener is notified before refresh()
     * rebinds the rows, so checkboxes show the new flags.
     */
    public void applySelection() {
        if (goodsGroups != null) {
            if (selectAllState == 1) {
                for (GoodsInfo goods : goodsGroups.get(0).getItems()) {
                    goods.isSelect = true;
                }
            } else if (selectAllState == 2) {
                for (GoodsInfo goods : goodsGroups.get(0).getItems()) {
                    goods.isSelect = false;
                }
            }

            if (selectionListener != null)
                selectionListener.onSelectionChanged();
            refresh();
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        // Headers get an empty View, so a section header shows no content.
        View placeholder = new View(recycler.getContext());
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(placeholder) {};
        return holder;
    }

    @Override
    public void bindChild(final RecyclerView.ViewHolder holder, IndexSection idx) {
        // The cast holds because createChildViewHolder returns a GoodsViewHolder.
        GoodsViewHolder itemHolder = (GoodsViewHolder)holder;
        final GoodsInfo goods = goodsGroups.get(idx.section).getItem(idx.row);
        itemHolder.bindGoods(goods);
        itemHolder.bindRoleInfo(goods);
        // applyModeVisibility sets the divider per mode, but the row-based divider rule further
        // down overrides it.
        itemHolder.applyModeVisibility();
        // Buttons carry the bound goods as their tag, so onActionClick can recover the item that
        // was tapped on a recycled holder.
        itemHolder.rightButton.setTag(goods);
        itemHolder.leftButton.setTag(goods);

        // Both branches set the overlay and the scroll because holders are recycled. Scrolling to
        // -35dp shifts the row content 35dp right to uncover the check overlay, and 0 puts it
        // back.
        if (selectMode) {
            itemHolder.checkOverlay.setVisibility(View.VISIBLE);
            itemHolder.swipeContent.scrollTo(-DensityUtils.dipToPx(context, 35.0F), 0);
        } else {
            itemHolder.checkOverlay.setVisibility(View.GONE);
            itemHolder.swipeContent.scrollTo(0, 0);
        }
        // Mirrors the item's isSelect flag, which applySelection may have just changed.
        itemHolder.checkBox.setChecked(goods.isSelect);

        // The first row of a section has no divider and each later row shows one, whatever the
        // mode set.
        itemHolder.divider.setVisibility(idx.row == 0 ? View.GONE : View.VISIBLE);
        itemHolder.itemView.setTag(goods);
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the goods from the view's tag, so the listener acts on the item the view
                // currently shows.
                GoodsInfo goods = (GoodsInfo)v.getTag();
                if (selectMode) {
                    // Resetting to 0 stops applySelection from overwriting this single toggle with
                    // a select-all or clear-all.
                    selectAllState = 0;
                    goods.isSelect = !goods.isSelect;
                    applySelection();
                } else if ((listMode & MODE_ORDER_DETAIL) == MODE_ORDER_DETAIL) {
                    Intent intent = new Intent(context, GoodsOrderDetailActivity.class);
                    if (role == Role.BUYER)
                        intent.putExtra("role", 0);
                    else
                        intent.putExtra("role", 1);
                    DataCache.getInstance().put("goodsOrderInfo", goods);
                    context.startActivity(intent);
                } else {
                    // Every other mode opens the goods detail screen, with the goods in DataCache
                    // under "goodsInfo".
                    Intent intent = new Intent(context, GoodsDetailActivity.class);
                    DataCache.getInstance().put("goodsInfo", goods);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout root's own layout params are not applied.
        View itemView = inflater.inflate(R.layout.item_my_game_account2, null);
        return new GoodsViewHolder(itemView);
    }

    public enum Role{
        SELLER,
        BUYER
    }

    public class GoodsViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.main_panel)
        public View swipeContent;
        @ViewInject(R.id.subscribe_content_layout)
        protected LinearLayout orderBar;
        @ViewInject(R.id.seller_bar)
        protected LinearLayout sellerBar;
        @ViewInject(R.id.buyer_bar)
        protected LinearLayout buyerBar;
        @ViewInject(R.id.footer_bar)
        protected LinearLayout footer;
        @ViewInject(R.id.role_icon)
        private ImageView roleIcon;
        @ViewInject(R.id.game_icon)
        protected ImageView gameIcon;
        @ViewInject(R.id.game_name)
        protected TextView gameName;
        @ViewInject(R.id.account_text)
        protected TextView accountText;
        @ViewInject(R.id.title_text)
        protected TextView titleText;
        @ViewInject(R.id.buyer_label)
        private TextView buyerLabel;
        @ViewInject(R.id.buyer_info)
        private TextView buyerInfo;
        @ViewInject(R.id.price_value)
        protected TextView priceValue;
        @ViewInject(R.id.on_sale_time_label)
        protected TextView onSaleTimeLabel;
        @ViewInject(R.id.on_sale_time_text)
        protected TextView onSaleTimeText;
        @ViewInject(R.id.price_text)
        protected TextView priceText;
        @ViewInject(R.id.status_text)
        protected TextView statusText;
        @ViewInject(R.id.status_detail)
        protected TextView statusDetail;
        @ViewInject(R.id.left_button)
        protected TextView leftButton;
        @ViewInject(R.id.right_button)
        protected TextView rightButton;
        @ViewInject(R.id.icon2)
        protected ImageView goodsPicImage;
        @ViewInject(R.id.title_small)
        protected TextView titleSmall;
        @ViewInject(R.id.server_text)
        protected TextView serverText;
        @ViewInject(R.id.list_divider)
        protected View divider;
        @ViewInject(R.id.check_overlay)
        public FrameLayout checkOverlay;
        @ViewInject(R.id.check_box)
        public CheckBox checkBox;
        @ViewInject(R.id.seller_panel)
        protected RelativeLayout sellerPanel;
        @ViewInject(R.id.buy_panel)
        protected RelativeLayout buyerPanel;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        @ViewClick(values={R.id.left_button, R.id.right_button})
        public void onActionClick(View v) {
            GoodsInfo goods = (GoodsInfo)v.getTag();

            // The branch is chosen by the button's current text, which bindBuyerStatus sets. A
            // text that matches none of the cases does nothing.
            switch (v.getId()) {
                case R.id.left_button:
                    // "How to log in" reports method 0. "Delete" or "cancel sale" reports method 1
                    // for a buyer but goes to onRemove for a seller. With no listener set, nothing
                    // happens.
                    if ("如何登录".equals(leftButton.getText())) {
                        if (actionListener != null)
                            actionListener.onAction(goods, 0);
                    } else if ("删除".equals(leftButton.getText()) || "取消出售".equals(leftButton.getText())){
                        if (role == Role.BUYER) {
                            if (actionListener != null)
                                actionListener.onAction(goods, 1);
                        } else {
                            if (actionListener != null)
                                actionListener.onRemove(goods);
                        }
                    }
                    break;
                case R.id.right_button:
                    // "Modify" opens the goods form in edit mode with the goods id. "Pay" opens
                    // order confirmation with the goods in DataCache under "sureOrder".
                    if ("修改".equals(rightButton.getText())) {
                        Intent intent = new Intent(context, GoodsInformationActivity.class);
                        intent.putExtra("action", "1");
                        intent.putExtra("goodsId", goods.goodsId);
                        intent.putExtra("modify", true);
                        context.startActivity(intent);
                    } else if ("支付".equals(rightButton.getText())) {
                        // 跳到确认购买
                        Intent intent = new Intent(context, TransSureOrderActivity.class);
                        DataCache.getInstance().put("sureOrder", goods);
                        context.startActivity(intent);
                    }
                    break;
            }
        }

        public final void bindGoods(GoodsInfo goods) {
            gameIconLoader.load(goods.gameIcon).into(gameIcon);
            gameName.setText(goods.gameName);

            // 区服、昵称、标题
            String accNick = role == Role.SELLER ? "小号：" + goods.sonNickname + " | " : "";
            // Seller rows get the sub-account nickname as a prefix: nickname A on server S1 gives
            // 小号：A | 区服：S1, while buyer rows show only 区服：S1.
            accountText.setText(accNick + "区服：" + goods.txService);
            titleText.setText(goods.goodsTitle);
            // The price is cast to double and formatted as a whole amount; bindSaleTime writes the
            // same value to priceText.
            priceValue.setText(NumberFormatter.formatMoneyWhole((double)goods.goodsPrice));

            goodsPicLoader.load(goods.goodsPic).into(goodsPicImage);
            titleSmall.setText(goods.goodsTitle);
            serverText.setText("区服：" + goods.txService);

            // TextUtils.isEmpty treats null and "" alike, so both hide the buyer label and info.
            buyerLabel.setVisibility(TextUtils.isEmpty(goods.buyerId) ? View.GONE : View.VISIBLE);
            buyerInfo.setVisibility(TextUtils.isEmpty(goods.buyerId) ? View.GONE : View.VISIBLE);

            // The role icon appears only for status 6. roleState 1 and 2 pick its image, and any
            // other roleState leaves whatever image the recycled holder last showed.
            if (goods.status == 6) {
                roleIcon.setVisibility(View.VISIBLE);

                if (goods.roleState == 1)
                    roleIcon.setImageResource(R.mipmap.icon_payfor);
                else if (goods.roleState == 2)
                    roleIcon.setImageResource(R.mipmap.icon_paied);

            } else {
                roleIcon.setVisibility(View.GONE);
            }

            // Exactly one of the two panels is visible for either hideActions value.
            sellerPanel.setVisibility(hideActions ? View.GONE : View.VISIBLE);
            buyerPanel.setVisibility(hideActions ? View.VISIBLE : View.GONE);
        }

        public final void bindRoleInfo(GoodsInfo goods) {
            // The sale time is bound for both roles before the role-specific status.
            bindSaleTime(goods);
            if (role == Role.BUYER)
                bindBuyerStatus(goods);
            else if (role == Role.SELLER)
                bindSellerStatus(goods);
        }

        public void bindSaleTime(GoodsInfo goods) {
            onSaleTimeLabel.setText("上架时间：");
            onSaleTimeText.setText(DateUtils.formatSlashDayTime(goods.onSaleTime));
            priceText.setText(NumberFormatter.formatMoneyWhole((double)goods.goodsPrice));
        }

        public void bindBuyerStatus(GoodsInfo goods) {
            // Both buttons start hidden on each bind, so a recycled row never keeps buttons from
            // an earlier status; only cases 0 and 3 show any. An orderStatus outside 0 to 3 leaves
            // the status texts as an earlier bind set them.
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            switch (goods.orderStatus) {
                case 0:
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setVisibility(View.VISIBLE);
                    statusText.setText("待支付");
                    String offTime = DateUtils.formatTimeOfDay(goods.orderOffTime);
                    statusDetail.setText(" (将于" + offTime + "关闭)");
                    leftButton.setText("删除");
                    rightButton.setText("支付");
                    break;

                case 1:
                    statusText.setText("交易成功");
                    statusDetail.setText(" (" + DateUtils.formatSlashDayTime(goods.payTime) + ")");
                    break;

                case 2:
                    statusText.setText("交易失败");
                    statusDetail.setText("");
                    break;

                case 3:
                    leftButton.setVisibility(View.VISIBLE);

                    statusText.setText("交易关闭");
                    statusDetail.setText("");
                    leftButton.setText("删除");
                    break;
            }
        }

        public void bindSellerStatus(GoodsInfo goods) {
            // This binder never shows action buttons for seller rows. Its status texts match the
            // buyer's, except that case 0 reads as waiting for the buyer's payment.
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            switch (goods.orderStatus) {
                case 0:
                    statusText.setText("待买家支付");
                    String offTime = DateUtils.formatTimeOfDay(goods.orderOffTime);
                    statusDetail.setText(" (将于" + offTime + "关闭)");
                    break;

                case 1:
                    statusText.setText("交易成功");
                    statusDetail.setText(" (" + DateUtils.formatSlashDayTime(goods.payTime) + ")");
                    break;

                case 2:
                    statusText.setText("交易失败");
                    statusDetail.setText("");
                    break;

                case 3:
                    statusText.setText("交易关闭");
                    statusDetail.setText("");
                    break;
            }
        }

        /**
         * Each matching bit's block runs in order, so in a combined mode the later block wins:
         * mode 1|8 first hides buyerBar and the divider, then the detail block shows both again.
         * With no matching bit nothing changes and the row keeps its recycled visibility. The
         * seller-list block leaves sellerBar and orderBar untouched.
         */
        public final void applyModeVisibility(){
            // 此页面复用，因此根据mode来确定是否显示哪部分内容
            if ((listMode & MODE_SELLER_LIST) == MODE_SELLER_LIST) {
                buyerBar.setVisibility(View.GONE);
                footer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            }

            if ((listMode & MODE_ORDER_LIST) == MODE_ORDER_LIST) {
                buyerBar.setVisibility(View.VISIBLE);
                sellerBar.setVisibility(View.VISIBLE);
                orderBar.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }

            if ((listMode & MODE_ORDER_DETAIL) == MODE_ORDER_DETAIL) {
                buyerBar.setVisibility(View.VISIBLE);
                sellerBar.setVisibility(View.GONE);
                orderBar.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fired after every applySelection, including those a row tap triggers.
     */
    public interface GoodsSelectionListener {
        void onSelectionChanged();
    }

    public interface GoodsActionListener {
        // 操作方式，0 - 如何登录，1 - 删除
        void onAction(GoodsInfo goods, int method);

        /**
         * Called instead of onAction when a seller taps "delete" or "cancel sale".
         */
        void onRemove(GoodsInfo goods);
    }
}
