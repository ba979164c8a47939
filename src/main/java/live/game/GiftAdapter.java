/*
 * Lists a game's gifts as sectioned RecyclerView rows, each with a claim button, a copyable code
 * and a received state. setGameInfo supplies the data: it keeps the game, takes its gifts list and
 * rebuilds the sections, and until it is called every section has no children. A row tap puts the
 * game and gift in DataCache and opens the gift detail screen. The claim and copy buttons go
 * through onGiftClick, which reads the gift from the tapped view's tag.
 */
package live.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.detail.GiftDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;

public class GiftAdapter extends SectionedRecyclerAdapter {

    /**
     * The activity serves as the context for inflation, clipboard access, toasts and starting
     * screens, and is passed to GiftUtils.
     */
    private BaseActivity activity;
    private List<GiftModel> gifts;
    private GameInfo gameInfo;

    public GiftAdapter(BaseActivity activity, CustomRecycler recyclerView){
        super(recyclerView);
        this.activity = activity;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        this.gifts = gameInfo.gifts;
        // Called after gifts is replaced, so the sections are built from the new list.
        rebuildSections();
    }

    @Override
    public int getChildCount(int section) {

        if(gifts == null) return 0;

        return gifts.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_gift, parent, false);
        return new GiftViewHolder(view);
    }

    @Override
    public void bindChild(final RecyclerView.ViewHolder holder, IndexSection sectionIndex) {
        // row indexes gifts directly, and the final gift is captured by this row's click listener.
        final GiftModel gift = gifts.get(sectionIndex.row);
        GiftViewHolder viewHolder = (GiftViewHolder)holder;
        viewHolder.bind(gift);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen's inputs go into DataCache under GIFT_GAMEINFO and GIFT before
                // it starts; the intent carries no extras.
                DataCache.getInstance().put("GIFT_GAMEINFO", gameInfo);
                DataCache.getInstance().put("GIFT", gift);
                Intent intent = new Intent(activity, GiftDetailActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    public class GiftViewHolder extends RecyclerView.ViewHolder{

        @ViewInject(R.id.receiveMask)
        private RelativeLayout receivedMask;

        @ViewInject(R.id.giftNameText)
        private TextView giftNameText;
        @ViewInject(R.id.detailText)
        private TextView giftDetailText;

        @ViewInject(R.id.giftIcon)
        private TextView giftIcon;

        @ViewInject(R.id.codeText)
        private TextView codeText;
        @ViewInject(R.id.container)
        private LinearLayout container;

        public GiftViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bind(GiftModel giftModel){
            giftNameText.setText(giftModel.giftName);
            giftDetailText.setText(giftModel.giftDetail);

            // The tag lets onGiftClick find the gift when the claim button is tapped.
            giftIcon.setTag(giftModel);
            GiftUtils.bindGiftButton(activity, giftIcon, giftModel);

            // The copy button finds the gift in its tag.
            itemView.findViewById(R.id.copyText).setTag(giftModel);
            codeText.setText("激活码：" + giftModel.giftCode);

            // The mask and background both follow isReceive and are set on each bind, so a
            // recycled row never shows another gift's state.
            receivedMask.setVisibility(giftModel.isReceive ? View.VISIBLE : View.GONE);
            container.setBackgroundResource(giftModel.isReceive ? R.drawable.gift_bg2 : R.drawable.gift_bg1);
        }

        @ViewClick(values = { R.id.giftIcon, R.id.copyText })
        private void onGiftClick(View view){
            GiftModel giftModel = (GiftModel) view.getTag();
            switch (view.getId()){
                case R.id.copyText:
                    // The gift code goes on the clipboard with a fixed label, then a toast
                    // confirms the copy.
                    ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("礼包", giftModel.giftCode);
                    clipboardManager.setPrimaryClip(clipData);
                    activity.showToast("复制成功");
                    break;
                case R.id.giftIcon:
                    // Claiming uses the gameInfo set by setGameInfo together with the tapped gift.
                    GiftUtils.receiveGift(activity, gameInfo, giftModel);
                    break;
            }
        }


    }


}
