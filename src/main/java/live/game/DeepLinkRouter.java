/*
 * Turns a deep-link Uri into a screen launch. The query parameter type picks the target: 0 an
 * information article, 1 a goods item, 2 a game and 3 a posted video. Any other value launches
 * nothing. For types 0 to 2 the id from mainId is put into a new model, which is stored in the
 * DataCache singleton under a key that differs per type. For posts the id travels as an Intent
 * extra.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import live.eyo.app.ui.home.find.video.PostVideoDetailActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.transaction.buyer.GoodsDetailActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;

public class DeepLinkRouter {

    public static void route(Context context, Uri uri){
        String mainId = uri.getQueryParameter("mainId");
        String remarkId = uri.getQueryParameter("remarkId");
        String type = uri.getQueryParameter("type");
        // Without a mainId nothing is opened, whatever the type.
        if (TextUtils.isEmpty(mainId)) return;

        if ("0".equals(type)) {
            InformationModel model = new InformationModel() ;
            model.informId = mainId ;
            DataCache.getInstance().put("InformationDetail", model);
            // For information links remarkId chooses the screen: exactly "0" opens the video
            // detail, and any other value or none opens the article detail. The same cached model
            // is stored for both.
            if ("0".equals(remarkId)) {
                Intent detailVideo = new Intent(context, InformationVideoDetailActivity.class);
                context.startActivity(detailVideo);
            } else {

                Intent informIntent = new Intent(context, InformationDetailActivity.class);
                context.startActivity(informIntent);
            }

        } else if ("1".equals(type)){
            GoodsInfo goodsInfo = new GoodsInfo();
            goodsInfo.goodsId = mainId ;
            DataCache.getInstance().put("goodsInfo", goodsInfo);
            Intent intent = new Intent(context, GoodsDetailActivity.class);
            context.startActivity(intent);
        }else if ("2".equals(type)){
            GameInfo gameInfo = new GameInfo();
            gameInfo.gameId = mainId ;
            DataCache.getInstance().put("DetailGameInfo", gameInfo);
            Intent intent = new Intent(context, GameDetailActivity.class);
            context.startActivity(intent);
        } else if ("3".equals(type)){
            Intent intent = new Intent(context, PostVideoDetailActivity.class);
            // Unlike types 0 to 2, the post id goes in the Intent rather than through DataCache.
            intent.putExtra("postId", mainId);
            context.startActivity(intent);

        }
    }
}
