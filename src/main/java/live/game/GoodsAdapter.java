/*
 * Binds goods listings into item_goods rows of a BaseListAdapter and opens the goods detail screen
 * on a tap. One image request with rounded top corners of radius 6 is built in the constructor and
 * reused by every holder for covers. Each bind sets the cover, the title, the server label built
 * from txService, and the price formatted by NumberFormatter.formatMoneyWhole.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;

public class GoodsAdapter extends BaseListAdapter<GoodsInfo> {

    private ImageRequest<Drawable> imageLoader;

    public GoodsAdapter(Context context, List<GoodsInfo> list) {
        super(context, list);
        imageLoader = ImageLoader.loadRoundedTopWithRadius(context, 6);
    }

    @NonNull
    @Override
    public BaseListAdapter<GoodsInfo>.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false);
        return new GoodsViewHolder(view);
    }

    public class GoodsViewHolder extends BaseListAdapter<GoodsInfo>.BaseItemHolder {

        @ViewInject(R.id.coverImage)
        private ImageView coverImage;
        @ViewInject(R.id.goodsTitleText)
        private TextView titleText;
        @ViewInject(R.id.severText)
        private TextView serviceText;
        @ViewInject(R.id.priceText)
        private TextView priceText;

        public GoodsViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindData(GoodsInfo goodsInfo){
            super.bindData(goodsInfo);
            imageLoader.load(goodsInfo.goodsPic).into(coverImage);
            titleText.setText(goodsInfo.goodsTitle);
            // The server label is a fixed prefix followed by txService, so a null txService shows
            // as the text null.
            serviceText.setText("区服：" + goodsInfo.txService);
            priceText.setText(NumberFormatter.formatMoneyWhole(goodsInfo.goodsPrice));
        }

        @Override
        protected void onItemClick(GoodsInfo model) {
            Intent intent = new Intent(context, GoodsDetailActivity.class);
            // The model reaches the detail screen only through DataCache under goodsInfo; the
            // intent carries no extras.
            DataCache.getInstance().put("goodsInfo", model);
            context.startActivity(intent);
        }
    }




}
